/*
 * Connects an invisible Android text field to the game's text input, and tests that connection.
 * The game's raw text uses '|' codes: an escaped pipe, colour prefixes, item links and hidden
 * '|E'…'|e' spans. coz splits raw text into the text the keyboard shows, plus ordered pieces that
 * map raw ranges to visible ranges. gor2ham, ham2gor and yasla move cursor positions through those
 * pieces. Edits leave through duzenle, and game state arrives through oyunDurumu on the main
 * thread. sina turns on recording, drives a fresh connection with scripted input, and after each
 * step checks the result with dogrula.
 */
package org.libsdl.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Selection;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class M2Klavye
{
    /**
     * Raw item link used by the test. It is built from a 10-character '|c' prefix, the '|H' data,
     * a '|h' pair around the name, and a closing '|r', 36 raw characters in all. coz turns it into
     * one special piece that shows as the 7 characters "[Kilic]".
     */
    static final String BAG = "|cffffc700|Hitem:19:0:0|h[Kilic]|h|r";
    /**
     * Bound to the main looper, so oyunDurumu may be called from any thread while the field is
     * only touched on the UI thread.
     */
    static final Handler sUi = new Handler(Looper.getMainLooper());
    /**
     * Field owned by this class; kur replaces it whenever SDLActivity.mTextEdit no longer points
     * at it.
     */
    static M2MetinKutusu sKutu;

    /* Metin kutusunu bir kez kurar ve SDL'nin yerlesimine sifir boyutla ekler. */
    public static void kur() {
        // Without an SDL layout nothing is created. Otherwise a new field is added only when none
        // exists or SDL's text edit is some other view, so repeated calls do not stack views.
        if (SDLActivity.mLayout != null
                && (sKutu == null || SDLActivity.mTextEdit != sKutu)) {
            sKutu = new M2MetinKutusu(SDL.getContext());
            SDLActivity.mTextEdit = sKutu;
            SDLActivity.mLayout.addView(sKutu, new RelativeLayout.LayoutParams(0, 0));
        }
    }

    /* Oyunun bildirdigi metin ve imleci arayuz is parcaciginda kutuya iletir. */
    public static void oyunDurumu(final String metin, final int imlec, final int sira) {
        sUi.post(new Runnable() {
            // If no field exists when the posted task runs, the game's update is dropped.
            public void run() { if (sKutu != null) sKutu.oyunDurumu(metin, imlec, sira); }
        });
    }

    static native void nativeDuzenle(int baslangic, int uzunluk, String metin, int imlec, int sira, boolean ozel);

    /* Sinama sirasinda duzenlemeler oyuna gitmek yerine burada toplanir; aksi halde null. */
    static ArrayList<Object[]> sKayit = null;

    /**
     * Every outgoing edit passes here. The entry replaces sil raw characters at ilk with metin.
     * The array order is the one dogrula reads back: start, length, text, cursor, sira, flag.
     */
    static void duzenle(int ilk, int sil, String metin, int imlec, int sira, boolean ozel) {
        // Read once into a local, so the null test and the add use the same list.
        ArrayList<Object[]> k = sKayit;
        if (k != null) k.add(new Object[]{ilk, sil, metin, imlec, sira, ozel});
        else nativeDuzenle(ilk, sil, metin, imlec, sira, ozel);
    }

    /* Parca: [hamIlk, hamSon, gorunenIlk, gorunenSon, ozel dizi mi (1/0)] */
    static void ekle(ArrayList<int[]> p, StringBuilder gorunen, int ilk, int son, String g, boolean ozel) {
        // The visible start is the builder length before the append, so pieces stay contiguous in
        // both texts. Example: an escaped "||" at raw 4, with 3 visible characters so far, gives
        // {4, 6, 3, 4, 1}.
        p.add(new int[]{ilk, son, gorunen.length(), gorunen.length() + g.length(), ozel ? 1 : 0});
        gorunen.append(g);
    }

    static final class Cozum {
        /**
         * parca covers the raw text end to end in raw order. hamBoy answers positions past the
         * last piece.
         */
        final String gorunen; final ArrayList<int[]> parca; final int hamBoy;
        Cozum(String g, ArrayList<int[]> p, int h) { gorunen = g; parca = p; hamBoy = h; }
    }

    /* Oyunun '|' kodlu ham metnini klavyede gorunen metne ve parcalara ayirir. */
    static Cozum coz(String h) {
        StringBuilder g = new StringBuilder();
        ArrayList<int[]> p = new ArrayList<int[]>();
        int len = h.length(), i = 0;
        // Each pass consumes at least one raw character and adds exactly one piece.
        while (i < len) {
            char c = h.charAt(i);
            // A '|' that is the last character is not a code and falls through as a plain
            // character.
            if (c == '|' && i + 1 < len) {
                char b = h.charAt(i + 1);
                if (b == '|') { //kacisli '|': gorunende tek '|'
                    ekle(p, g, i, i + 2, "|", true);
                    i += 2; continue;
                }
                // If a 10-character colour prefix is present, a link is looked for right after it,
                // so a coloured link becomes one piece that includes its colour code.
                int og = (b == 'c' && i + 10 <= len) ? i + 10 : i; //varsa renk kodunun ardi
                if (og + 1 < len && h.charAt(og) == '|' && h.charAt(og+1) == 'H') {
                    // The first '|h' ends the hidden link data and the second ends the shown name.
                    // Only the name between them becomes visible text.
                    int bir = h.indexOf("|h", og + 2);
                    int iki = bir >= 0 ? h.indexOf("|h", bir + 2) : -1;
                    // Trace for "ab " + BAG: i=3, og=13, bir=26, iki=35, and son=37 becomes 39
                    // with '|r'. The result is piece {3, 39, 3, 10, 1}. Without both '|h' markers
                    // the code is handled as a colour code or plain text below.
                    if (bir >= 0 && iki >= 0) {
                        int son = iki + 2;
                        if (son + 1 < len && h.charAt(son) == '|' && h.charAt(son+1) == 'r') son += 2; //kapanis '|r' de parcaya dahil
                        ekle(p, g, i, son, h.substring(bir + 2, iki), true); //esya baglantisi: hepsi tek parca
                        i = son; continue;
                    }
                }
                // A '|c' with fewer than 10 characters left is not a colour code and ends up as a
                // literal '|'.
                if (b == 'c' && i + 10 <= len) { ekle(p, g, i, i + 10, "", true); i += 10; continue; } //renk kodu
                if (b == 'r' || b == 'h' || b == 'H') { ekle(p, g, i, i + 2, "", true); i += 2; continue; }
                // With no closing '|e', the rest of the raw text becomes invisible.
                if (b == 'E') { int bit = h.indexOf("|e", i + 2); int son = bit >= 0 ? bit + 2 : len; ekle(p, g, i, son, "", true); i = son; continue; } //'|E' ... '|e' arasi gorunmez
            }
            // Also reached for '|' followed by an unknown letter, which then shows as a literal
            // '|'.
            ekle(p, g, i, i + 1, String.valueOf(c), false);
            ++i;
        }
        return new Cozum(g.toString(), p, h.length());
    }

    /* Gorunen konumu ham konuma cevirir; sonda ise bos parcalar atlanir. */
    static int gor2ham(Cozum c, int gor, boolean sonda) {
        // This returns the raw start of the first piece beginning at or after gor. Example raw
        // "a|cXXXXXXXXb": for gor=1 it gives 1, before the colour code. With sonda the zero-width
        // piece is skipped, giving 11, after the code.
        for (int[] x : c.parca)
            if (gor <= x[2] && !(sonda && x[2] == x[3])) return x[0];
        return c.hamBoy;
    }
    /* Ham konumu gorunen konuma cevirir; ozel parcanin icindeyse yakin uca gider. */
    static int ham2gor(Cozum c, int ham) {
        for (int[] x : c.parca) {
            // At or before a piece's raw start, the position maps to that piece's visible start.
            if (ham <= x[0]) return x[2];
            // A special piece maps to whichever end is nearer, with ties going to the start.
            // Example: an escaped pipe at raw 4–6 and visible 3–4 sends raw 5 to visible 3.
            if (ham < x[1])
                return x[4] == 0 ? x[2] + (ham - x[0]) : (ham - x[0] <= x[1] - ham ? x[2] : x[3]); //basi mi sonu mu
        }
        return c.gorunen.length();
    }
    /* Ozel bir parcanin icine dusen imleci yone gore (<0 bas, >0 son, 0 en yakin) yaslar. */
    static int yasla(Cozum c, int imlec, int yon) {
        // The strict comparisons mean only special pieces at least two visible characters wide can
        // catch the cursor. Example: a link shown at 3–10 with cursor 5 goes to 3 for yon<0, to 10
        // for yon>0, and to 3 for yon 0.
        for (int[] x : c.parca) if (x[4] != 0 && x[2] < imlec && imlec < x[3])
            return yon < 0 ? x[2] : (yon > 0 ? x[3] : (imlec - x[2] <= x[3] - imlec ? x[2] : x[3]));
        return imlec;
    }

    /* Kayittaki duzenlemeleri oyunun kopyasina uygular ve kopyayi kutuyla
       karsilastirir; uyusmazlik yoksa null dondurur. */
    static String dogrula(String ne, M2MetinKutusu bak, StringBuilder oyun, int[] don) {
        for (Object[] e : sKayit) {
            int il = (Integer) e[0], sil = (Integer) e[1];
            // The bounds check runs before replace, so a bad edit is reported as text rather than
            // thrown.
            if (il < 0 || sil < 0 || il + sil > oyun.length())
                return ne + ": gecersiz duzenleme " + il + "/" + sil + " (oyun " + oyun.length() + ")";
            oyun.replace(il, il + sil, (String) e[2]);
            // The cursor of the last edit in the step is the game's cursor. Entries with the flag
            // set are counted in don[1] as Enter presses.
            don[0] = (Integer) e[3];
            if ((Boolean) e[5]) ++don[1];
        }
        don[2] += sKayit.size();
        // Clearing the list makes the next call see only the edits of its own step.
        sKayit.clear();
        Cozum c = coz(oyun.toString());
        String gor = bak.mMetin.toString();
        if (!c.gorunen.equals(gor))
            return ne + ": oyun gorunen '" + c.gorunen + "' != klavye '" + gor + "'";
        // The field's mHam must equal the replayed raw copy exactly, not just show the same text.
        if (!oyun.toString().equals(bak.mHam))
            return ne + ": oyun ham '" + oyun + "' != ayna ham '" + bak.mHam + "'";
        // The game's raw cursor is converted with ham2gor before being compared with the field's
        // selection start.
        if (ham2gor(c, don[0]) != Selection.getSelectionStart(bak.mMetin))
            return ne + ": imlec oyun " + don[0] + " (gorunen " + ham2gor(c, don[0]) + ") != klavye " + Selection.getSelectionStart(bak.mMetin);
        return null;
    }

    /**
     * Most steps send only the down event.
     */
    static KeyEvent tus(int tusKodu) { return new KeyEvent(KeyEvent.ACTION_DOWN, tusKodu); }

    /* Oyundan gelen bir durum bildirimini taklit eder ve oyunun kopyasini esitler. */
    static void bildir(M2MetinKutusu bak, StringBuilder oyun, int[] don, String metin, int imlec) {
        bak.oyunDurumu(metin, imlec, bak.mSira);
        oyun.setLength(0);
        oyun.append(metin);
        don[0] = imlec;
    }

    /* Klavye baglantisini adim adim sinar; sonucu ya da ilk hatayi metin olarak dondurur. */
    public static String sina(Context ctx) {
        // Recording is set before anything is created, so every edit in this run is captured
        // instead of reaching the native side.
        sKayit = new ArrayList<Object[]>();
        try {
            // A new field and connection are used rather than sKutu, so the live field is left
            // untouched.
            M2MetinKutusu k = new M2MetinKutusu(ctx);
            M2Baglanti c = new M2Baglanti(k);
            StringBuilder oyun = new StringBuilder();
            int[] don = new int[]{0, 0, 0}; //imlec, Enter sayisi, duzenleme sayaci
            String d;

            c.commitText("merhaba", 1);
            if ((d = dogrula("yazma", k, oyun, don)) != null) return d;
            c.setSelection(3, 3);
            if ((d = dogrula("imlec kaydirma (bosluk tusu)", k, oyun, don)) != null) return d;
            if (don[0] != 3) return "imlec kaydirma: oyunun imleci " + don[0];
            c.commitText("X", 1);
            if ((d = dogrula("ortaya yazma", k, oyun, don)) != null) return d;
            // "merhaba" with the cursor moved to 3, then "X", should give "merXhaba" with cursor
            // 4.
            if (!oyun.toString().equals("merXhaba") || don[0] != 4) return "ortaya yazma: '" + oyun + "' imlec " + don[0];
            // Both down and up events are sent. The result, "merhaba" with cursor 3, is checked
            // only through dogrula.
            c.sendKeyEvent(tus(KeyEvent.KEYCODE_DEL));
            c.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            if ((d = dogrula("geri sil (tus)", k, oyun, don)) != null) return d;
            c.sendKeyEvent(tus(KeyEvent.KEYCODE_DPAD_RIGHT));
            c.sendKeyEvent(tus(KeyEvent.KEYCODE_DPAD_RIGHT));
            if ((d = dogrula("sag ok", k, oyun, don)) != null) return d;
            if (don[0] != 5) return "sag ok: oyunun imleci " + don[0];
            // Cursor at the end (7). The composing text is replaced twice, then committed as
            // different text, "dünya ".
            c.setSelection(7, 7);
            c.setComposingText("dun", 1);
            c.setComposingText("dunya", 1);
            if ((d = dogrula("yazim araligi", k, oyun, don)) != null) return d;
            c.commitText("dünya ", 1);
            if ((d = dogrula("oneri secimi", k, oyun, don)) != null) return d;
            if (!oyun.toString().equals("merhabadünya ")) return "oneri secimi: '" + oyun + "'";
            // Marks the committed "dünya" (7..12) as composing again and replaces it, so the
            // result is "merhabadünyalar ".
            c.setComposingRegion(7, 12);
            c.setComposingText("dünyalar", 1);
            c.finishComposingText();
            if ((d = dogrula("kelimeye geri donup oneri", k, oyun, don)) != null) return d;
            c.deleteSurroundingText(3, 0);
            if ((d = dogrula("cevre silme", k, oyun, don)) != null) return d;
            /* Toplu duzenleme tek bir duzenleme olarak gitmeli. */
            int once = don[2];
            c.beginBatchEdit();
            c.commitText("a", 1);
            c.commitText("b", 1);
            c.endBatchEdit();
            if ((d = dogrula("toplu duzenleme", k, oyun, don)) != null) return d;
            if (don[2] - once != 1) return "toplu duzenleme: " + (don[2] - once) + " duzenleme (beklenen 1)";
            /* Enter metne satir sonu olarak girmemeli, bir kez sayilmali. */
            c.commitText("\n", 1);
            if ((d = dogrula("Enter", k, oyun, don)) != null) return d;
            if (don[1] != 1 || oyun.indexOf("\n") >= 0) return "Enter: sayi " + don[1] + ", metinde satir sonu " + (oyun.indexOf("\n") >= 0);
            c.commitText("a|b", 1);
            if ((d = dogrula("'|' kacisi", k, oyun, don)) != null) return d;
            if (oyun.indexOf("a||b") < 0 || k.mMetin.toString().indexOf("a|b") < 0)
                return "'|' kacisi: oyun '" + oyun + "' klavye '" + k.mMetin + "'";
            // The first DEL removes 'b', and the second removes both raw characters of the escaped
            // '|' in a single edit.
            c.sendKeyEvent(tus(KeyEvent.KEYCODE_DEL));
            c.sendKeyEvent(tus(KeyEvent.KEYCODE_DEL));
            if ((d = dogrula("kacisli '|' tek silme", k, oyun, don)) != null) return d;
            if (!oyun.toString().endsWith("aba ") || oyun.indexOf("|") >= 0)
                return "kacisli '|' silme: '" + oyun + "' (beklenen ...'aba ', '|' yok)";
            /* Esya baglantisi klavyede tek parca gorunmeli. */
            bildir(k, oyun, don, "ab " + BAG, 3 + BAG.length());
            if (!sKayit.isEmpty() || !k.mMetin.toString().equals("ab [Kilic]") || Selection.getSelectionStart(k.mMetin) != 10)
                return "baglanti bildirimi: klavye '" + k.mMetin + "' imlec " + Selection.getSelectionStart(k.mMetin);
            // Visible 5 is inside the link (3..10), and the nearer end is 3, which in raw is also
            // 3.
            c.setSelection(5, 5);
            if ((d = dogrula("baglantinin icine kaydirma", k, oyun, don)) != null) return d;
            if (Selection.getSelectionStart(k.mMetin) != 3 || don[0] != 3)
                return "baglantinin icine kaydirma yaslanmadi: imlec " + Selection.getSelectionStart(k.mMetin) + " / ham " + don[0];
            // From 3, one right arrow crosses the whole link to 10, and the left arrow below
            // returns to 3.
            c.sendKeyEvent(tus(KeyEvent.KEYCODE_DPAD_RIGHT));
            if ((d = dogrula("sag ok baglantiyi atlar", k, oyun, don)) != null) return d;
            if (Selection.getSelectionStart(k.mMetin) != 10) return "sag ok baglantiyi atlamadi: " + Selection.getSelectionStart(k.mMetin);
            c.sendKeyEvent(tus(KeyEvent.KEYCODE_DPAD_LEFT));
            if ((d = dogrula("sol ok baglantiyi atlar", k, oyun, don)) != null) return d;
            if (Selection.getSelectionStart(k.mMetin) != 3) return "sol ok baglantiyi atlamadi: " + Selection.getSelectionStart(k.mMetin);
            c.sendKeyEvent(tus(KeyEvent.KEYCODE_MOVE_END));
            // At the end, a single DEL must remove all 36 raw characters of the link, leaving "ab
            // ".
            c.sendKeyEvent(tus(KeyEvent.KEYCODE_DEL));
            if ((d = dogrula("baglanti tek silme (tus)", k, oyun, don)) != null) return d;
            if (!oyun.toString().equals("ab ")) return "baglanti tek silmede gitmedi: '" + oyun + "'";
            // The link is put back through a notice because the previous step deleted it.
            bildir(k, oyun, don, "ab " + BAG, 3 + BAG.length());
            c.deleteSurroundingText(1, 0);
            if ((d = dogrula("baglanti tek silme (klavye)", k, oyun, don)) != null) return d;
            if (!oyun.toString().equals("ab ")) return "klavyenin silmesi baglantiyi tek seferde silmedi: '" + oyun + "'";
            bildir(k, oyun, don, "ab " + BAG, 3 + BAG.length());
            c.setSelection(3, 3);
            // Visible 3 maps to raw 3, which is before the link, so the link itself is left
            // unchanged.
            c.commitText("x", 1);
            if ((d = dogrula("baglantinin onune yazma", k, oyun, don)) != null) return d;
            if (!oyun.toString().equals("ab x" + BAG)) return "baglantinin onune yazma: '" + oyun + "'";
            c.sendKeyEvent(tus(KeyEvent.KEYCODE_MOVE_END));
            c.commitText(" 100m", 1);
            if ((d = dogrula("baglantinin arkasina yazma", k, oyun, don)) != null) return d;
            if (!oyun.toString().equals("ab x" + BAG + " 100m")) return "baglantinin arkasina yazma: '" + oyun + "'";
            /* Baglantiyi kesen bir secim baglantiyi butunuyle degistirir. */
            c.setSelection(5, 12);
            c.commitText("Y", 1);
            if ((d = dogrula("baglantiyi kesen secim", k, oyun, don)) != null) return d;
            if (!oyun.toString().equals("ab xY100m")) return "baglantiyi kesen secim: '" + oyun + "' (beklenen 'ab xY100m')";
            /* Eski sira numarali bildirim yok sayilmali. */
            bildir(k, oyun, don, "yeni metin", 4);
            if (!sKayit.isEmpty() || !k.mMetin.toString().equals("yeni metin") || Selection.getSelectionStart(k.mMetin) != 4)
                return "oyunun bildirimi: klavye '" + k.mMetin + "' imlec " + Selection.getSelectionStart(k.mMetin);
            k.oyunDurumu("bayat", 0, k.mSira - 1);
            if (!k.mMetin.toString().equals("yeni metin"))
                return "eski bildirim atlanmadi: '" + k.mMetin + "'";
            // The notice left the cursor at 4, right after "yeni", so "Z" goes there.
            c.commitText("Z", 1);
            if ((d = dogrula("bildirimden sonra yazma", k, oyun, don)) != null) return d;
            if (!oyun.toString().equals("yeniZ metin")) return "bildirimden sonra yazma: '" + oyun + "'";
            c.sendKeyEvent(tus(KeyEvent.KEYCODE_MOVE_HOME));
            if ((d = dogrula("basa", k, oyun, don)) != null) return d;
            c.sendKeyEvent(tus(KeyEvent.KEYCODE_MOVE_END));
            if ((d = dogrula("sona", k, oyun, don)) != null) return d;
            // Selects "yeni" and then changes it to "ESKI" to test the replace.
            c.setSelection(0, 4);
            c.commitText("ESKI", 1);
            if ((d = dogrula("secili araligi degistirme", k, oyun, don)) != null) return d;
            if (!oyun.toString().equals("ESKIZ metin")) return "secili aralik: '" + oyun + "'";
            return "TAMAM: 27 adim, " + don[2] + " duzenleme - oyunun ham kopyasinin gorunen hali her adimda klavyeyle ayni (metin + imlec), esya baglantisi tek parca (silme / ok / yaslama / kesen secim), Enter 1, eski bildirim atlandi";
        }
        catch (Exception e) { return "HATA: " + e; }
        finally { sKayit = null; }
    }
}
