// Stand-in for SDL's SDLActivity (outside code). It does what the app relies on: loads the
// libraries of getLibraries() in order, builds the surface from createSDLSurface in a
// RelativeLayout that becomes the content view, and on the first resume runs the game's main
// function (getMainFunction) with getArguments() on its own thread through SDL's native
// nativeRunMain. SDL's finishing the activity when main returns is not stood in.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
    public static SDLActivity mSingleton;
    protected static ViewGroup mLayout;
    protected static SDLSurface mSurface;
    protected static View mTextEdit;

    private Thread mAnaIs;

    protected SDLSurface createSDLSurface(Context context) { return new SDLSurface(context); }

    protected String[] getLibraries() { return new String[] { "SDL2", "main" }; }

    protected String getMainFunction() { return "SDL_main"; }

    protected String[] getArguments() { return new String[0]; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        mTextEdit = null;
        SDL.setContext(this);
        for (String kitaplik : getLibraries()) System.loadLibrary(kitaplik);
        mSurface = createSDLSurface(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts main on the first resume without waiting for the surface or window focus, unlike
        // SDL's SDLActivity, which starts its SDLThread only once the surface is ready and the
        // window is focused.
        if (mAnaIs != null) return;
        String[] kitapliklar = getLibraries();
        final String kitaplik = "lib" + kitapliklar[kitapliklar.length - 1] + ".so";
        final String islev = getMainFunction();
        final String[] argumanlar = getArguments();
        mAnaIs = new Thread(() -> nativeRunMain(kitaplik, islev, argumanlar), "SDLThread");
        mAnaIs.start();
    }

    static native int nativeRunMain(String library, String function, Object arguments);

    public static native void onNativeKeyDown(int keycode);

    public static native void onNativeKeyUp(int keycode);

    public static native boolean onNativeSoftReturnKey();
}
