/*
 * Connects the soft keyboard to M2MetinKutusu by letting the base class edit the box's own
 * Editable and then pushing the new state to the box through esitle. Each editing override calls
 * the base method first and then degisti, which syncs at once unless a batch edit is open. mToplu
 * counts nested batches, and the outermost endBatchEdit does the single deferred sync. Enter,
 * arrow, delete, Home and End keys are applied to the Editable directly, then synced with a
 * cursor-direction value.
 */
package org.libsdl.app;

import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

/**
 * Giriş bağlantısı: metin kutusunu toplu düzenleme bitince bir kez eşitler;
 * toplu düzenleme dışındaki değişiklikler ve tuş olayları hemen eşitlenir.
 */
class M2Baglanti extends BaseInputConnection {
    final M2MetinKutusu mKutu;
    /**
     * Depth of open batch edits; zero means edits sync immediately.
     */
    int mToplu = 0;

    M2Baglanti(M2MetinKutusu kutu) {
        super(kutu, true);
        mKutu = kutu;
    }

    @Override
    public Editable getEditable() {
        // Returning the box's own text makes every base-class edit change it directly.
        return mKutu.mMetin;
    }

    void degisti() { if (mToplu == 0) mKutu.esitle(false, 0); }

    @Override
    public boolean beginBatchEdit() { mToplu++; return true; }

    @Override
    public boolean endBatchEdit() {
        // The guard keeps an unmatched end from going negative. Two begins then two ends go 2→1
        // (no sync) and 1→0 (one sync).
        if (mToplu > 0 && --mToplu == 0) mKutu.esitle(false, 0);
        // True while an outer batch is still open, false once all are closed.
        return mToplu > 0;
    }

    @Override
    public boolean commitText(CharSequence metin, int konum) {
        boolean sn = super.commitText(metin, konum);
        degisti();
        return sn;
    }

    @Override
    public boolean setComposingText(CharSequence metin, int konum) {
        boolean sn = super.setComposingText(metin, konum);
        degisti();
        return sn;
    }

    @Override
    public boolean setComposingRegion(int bas, int son) {
        boolean sn = super.setComposingRegion(bas, son);
        degisti();
        return sn;
    }

    @Override
    public boolean finishComposingText() {
        boolean sn = super.finishComposingText();
        degisti();
        return sn;
    }

    @Override
    public boolean deleteSurroundingText(int sol, int sag) {
        boolean sn = super.deleteSurroundingText(sol, sag);
        degisti();
        return sn;
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int sol, int sag) {
        boolean sn = super.deleteSurroundingTextInCodePoints(sol, sag);
        degisti();
        return sn;
    }

    @Override
    public boolean setSelection(int bas, int son) {
        boolean sn = super.setSelection(bas, son);
        degisti();
        return sn;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent olay) {
        int tus = olay.getKeyCode();
        // Only key-down acts; key-up of these keys is still consumed by returning true.
        boolean bas = olay.getAction() == KeyEvent.ACTION_DOWN;
        Editable ed = getEditable();
        switch (tus) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // Yerel taraf Enter'ı işlemediyse metin gönderilerek eşitlenir.
                if (bas && !SDLActivity.onNativeSoftReturnKey())
                    mKutu.esitle(true, 0);
                // Enter is consumed on both down and up, so the base class never inserts a
                // newline.
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_FORWARD_DEL:
            case KeyEvent.KEYCODE_MOVE_HOME:
            case KeyEvent.KEYCODE_MOVE_END:
                if (bas) {
                    int a = Selection.getSelectionStart(ed);
                    int b = Selection.getSelectionEnd(ed);
                    // Normalised because the selection anchor may lie after the cursor.
                    int lo = Math.min(a, b), hi = Math.max(a, b);
                    // Composing spans are dropped so a key edit does not leave a composition over
                    // changed text.
                    removeComposingSpans(ed);
                    int dlt = 0;
                    if (tus == KeyEvent.KEYCODE_DEL) {
                        // Backspace removes the selection or the character before the cursor, and
                        // nothing at position 0; for "abc" with the cursor at 3 the result is
                        // "ab".
                        if (lo != hi) ed.delete(lo, hi);
                        else if (lo > 0) ed.delete(lo - 1, lo);
                    } else if (tus == KeyEvent.KEYCODE_FORWARD_DEL) {
                        // Forward delete removes the selection or the character after the cursor,
                        // and nothing at the end.
                        if (lo != hi) ed.delete(lo, hi);
                        else if (lo < ed.length()) ed.delete(lo, lo + 1);
                    } else if (tus == KeyEvent.KEYCODE_DPAD_LEFT) {
                        // Left collapses a selection to its start, otherwise steps back one,
                        // clamped at 0; dlt stays -1 even when clamped.
                        Selection.setSelection(ed, lo == hi ? Math.max(0, lo - 1) : lo);
                        dlt = -1;
                    } else if (tus == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        // Right mirrors Left: collapse to the end, or step forward one, clamped at
                        // the length.
                        Selection.setSelection(ed, lo == hi ? Math.min(ed.length(), hi + 1) : hi);
                        dlt = 1;
                    } else {
                        // Home başa, End sona.
                        Selection.setSelection(ed, tus == KeyEvent.KEYCODE_MOVE_HOME
                                                 ? 0 : ed.length());
                    }
                    // dlt is 0 for deletes, Home and End.
                    mKutu.esitle(false, dlt);
                }
                return true;
            default:
                return super.sendKeyEvent(olay);
        }
    }
}
