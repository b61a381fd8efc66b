/*
 * Checks that edits made in the keyboard box are mirrored to the game's copy, mMetin, and that the
 * game's replies come back. Commits and cursor moves update the copy, Enter sends the line and the
 * game then clears it, and a link the game inserts with nativeDuzenle is removed whole by one
 * delete. A reply tagged with an older sequence number than mSira is ignored. bosalt runs between
 * steps so queued replies are applied before each assertion.
 */
package org.libsdl.app;

import static com.talnedor.metin2.M2Deneme.bosalt;
import static org.junit.Assert.assertEquals;

import android.text.Selection;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.talnedor.metin2.M2Deneme;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class M2KlavyeTest {

    @Test
    public void klavyeDuzenlemeleriOyununKopyasinaGider() {
        M2Deneme.ac(null);
        M2MetinKutusu k = M2Klavye.sKutu;
        InputConnection ic = k.onCreateInputConnection(new EditorInfo());
        KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);

        ic.commitText("merhaba", 1);
        ic.setSelection(3, 3);
        ic.commitText("X", 1);
        bosalt();
        assertEquals("merXhaba", k.mMetin.toString());
        assertEquals(4, Selection.getSelectionStart(k.mMetin));
        ic.sendKeyEvent(enter);
        bosalt();
        assertEquals("", k.mMetin.toString()); // oyunun Enter sonrasi yaniti

        ic.commitText("a|b", 1);
        ic.sendKeyEvent(enter);

        // oyun satira esya baglantisi ekler; klavyenin silmesi onu tek parca kaldirir
        M2Klavye.nativeDuzenle(0, 0, "ab " + M2Klavye.BAG, 3 + M2Klavye.BAG.length(), k.mSira, false);
        bosalt();
        assertEquals("ab [Kilic]", k.mMetin.toString());
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        ic.sendKeyEvent(enter);

        // eski sira numarali yanit yok sayilir
        M2Klavye.oyunDurumu("bayat", 0, k.mSira - 1);
        List<String> l = M2Deneme.oyun();
        assertEquals("", k.mMetin.toString());
        // "a|b" reaches the game as "a||b", so a bar is doubled on sending; after the delete the
        // link is gone and only "ab " is sent.
        assertEquals(List.of("satir gonderildi: merXhaba", "satir gonderildi: a||b", "satir gonderildi: ab "),
            l.subList(l.size() - 3, l.size()));
    }
}
