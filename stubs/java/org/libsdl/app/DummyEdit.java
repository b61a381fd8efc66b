// Stand-in for SDL's DummyEdit (outside code): the invisible view that the IME edits. Only what
// this app's keyboard box builds on: focusable, a text editor to the IME, the field ic.
package org.libsdl.app;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputConnection;

/**
 * Handles no keys and builds no input connection, unlike SDL's DummyEdit.
 */
class DummyEdit extends View {
    InputConnection ic;

    DummyEdit(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onCheckIsTextEditor() { return true; }
}
