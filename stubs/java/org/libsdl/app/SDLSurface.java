// Stand-in for SDL's SDLSurface (outside code): the SurfaceView that SDL renders into. It listens
// to its own holder, keeps the default display in mDisplay and the surface size in mWidth/mHeight.
// SDL's renderer and input handling are not stood in.
package org.libsdl.app;

import android.content.Context;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

public class SDLSurface extends SurfaceView implements SurfaceHolder.Callback {
    protected Display mDisplay;
    protected int mWidth, mHeight;

    public SDLSurface(Context context) {
        super(context);
        getHolder().addCallback(this);
        mDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only records the size, unlike SDL's SDLSurface, which also passes it to native code and
        // marks the surface ready.
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}
}
