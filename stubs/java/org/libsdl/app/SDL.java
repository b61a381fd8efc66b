// Stand-in for SDL's Java class org.libsdl.app.SDL (outside code): only the context holder that
// this app calls.
package org.libsdl.app;

import android.content.Context;

public class SDL {
    private static Context sContext;

    public static void setContext(Context context) { sContext = context; }

    public static Context getContext() { return sContext; }
}
