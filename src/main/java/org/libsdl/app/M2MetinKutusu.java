package org.libsdl.app;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

/**
 * Oyunun ham metni ile sistem klavyesi arasındaki köprü. Klavyeye hamın
 * çözülmüş (görünen) hali gösterilir; klavyenin yaptığı değişiklik hama
 * çevrilip oyuna geri bildirilir.
 */
class M2MetinKutusu extends DummyEdit {
    final Editable mMetin = Editable.Factory.getInstance().newEditable("");

    /** Oyunun bildirdiği ham metin. */
    String mHam = "";
    /** mHam'ın çözümü. */
    M2Klavye.Cozum mCozum = M2Klavye.coz("");
    /** Klavyeye son gösterilen metin; gelen fark buna göre hesaplanır. */
    String mAyna = "";
    /** Ham metindeki imleç konumu. */
    int mHamImlec = 0;
    /** Oyuna gönderilen son düzenlemenin sıra numarası. */
    int mSira = 0;

    M2MetinKutusu(Context context) {
        super(context);
        Selection.setSelection(mMetin, 0);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        ic = new M2Baglanti(this);
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
            | EditorInfo.IME_FLAG_NO_FULLSCREEN;

        // Klavye başlangıç seçimini mevcut seçimden alır.
        outAttrs.initialSelStart = Selection.getSelectionStart(mMetin);
        outAttrs.initialSelEnd = Selection.getSelectionEnd(mMetin);
        return ic;
    }

    InputMethodManager imm() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /** Geçerli seçimi ve oluşturma aralığını klavyeye bildirir. */
    void secimBildir() {
        imm().updateSelection(this,
                Selection.getSelectionStart(mMetin),
                Selection.getSelectionEnd(mMetin),
                BaseInputConnection.getComposingSpanStart(mMetin),
                BaseInputConnection.getComposingSpanEnd(mMetin));
    }

    void klavyeyiYenile() {
        if (hasFocus())
            imm().restartInput(this);
    }

    /**
     * Klavyenin metinde yaptığı değişikliği hama çevirir, görünen metni ve
     * imleci yeni çözümle hizalar ve gerekirse düzenlemeyi oyuna bildirir.
     * force: değişiklik olmasa da düzenleme gönderilir (satır sonu da bunu açar).
     */
    void esitle(boolean force, int yon) {
        Editable g = mMetin;

        // Satır sonlarını ve vekil karakterleri ayıkla; satır sonu gönderimi zorlar.
        for (int i = g.length() - 1; i >= 0; i--) {
            char c = g.charAt(i);
            if (c == '\n' || c == '\r') {
                g.delete(i, i + 1);
                force = true;
            } else if (Character.isSurrogate(c)) {
                g.delete(i, i + 1);
            }
        }

        String eski = mAyna;
        String yeni = g.toString();

        // Ortak önek ve sonek dışında kalan kısım değişen dilimdir.
        int p = 0, q = 0;
        int enKisa = Math.min(eski.length(), yeni.length());
        while (p < enKisa && eski.charAt(p) == yeni.charAt(p)) p++;
        // The suffix may not reach into the prefix. For old "aa" and new "aaa", p=2 and q stays 0,
        // so ekle is "a" at 2..2.
        while (q < enKisa - p
                && eski.charAt(eski.length() - 1 - q) == yeni.charAt(yeni.length() - 1 - q))
            q++;
        int vs = p, ve = eski.length() - q;         // ayna diliminde
        String ekle = yeni.substring(p, yeni.length() - q);

        // Dilim bölünmez parçaları kısmen kesiyorsa parçayı tümüyle kapsayacak
        // şekilde genişletilir; imleç parçanın içindeyse parçanın sonuna taşınır.
        boolean saglam = false;
        // Repeats until no part changes the slice, because widening over one part can make the
        // slice cut into another.
        for (boolean degisti = true; degisti; ) {
            degisti = false;
            for (int[] parca : mCozum.parca) {
                // Only parts with a nonzero [4] and a non-empty [2,3) range count as indivisible.
                if (parca[4] == 0 || parca[2] == parca[3])
                    continue;
                if (vs < ve) {
                    if (parca[2] >= ve || vs >= parca[3])
                        continue;
                    if (parca[2] < vs || ve < parca[3]) {
                        degisti = true;
                        saglam = true;
                        vs = Math.min(vs, parca[2]);
                        ve = Math.max(ve, parca[3]);
                    }
                } else if (vs > parca[2] && vs < parca[3]) {
                    degisti = true;
                    saglam = true;
                    ve = parca[3];
                    vs = ve;
                }
            }
        }

        int hamIlk = M2Klavye.gor2ham(mCozum, vs, vs < ve), hamSon = vs < ve ? M2Klavye.gor2ham(mCozum, ve, false) : hamIlk;
        // Keeps the replaced raw range from having a negative length.
        if (hamSon < hamIlk)
            hamSon = hamIlk;

        // Each '|' from the keyboard goes into the raw text doubled, so "a|b" is spliced in as
        // "a||b". The same escaped string is sent to the game.
        String escaped = ekle.replace("|", "||");
        String yeniHam = mHam.substring(0, hamIlk) + escaped + mHam.substring(hamSon);
        M2Klavye.Cozum yeniCozum = M2Klavye.coz(yeniHam);

        int eskiSecim0 = Selection.getSelectionStart(mMetin);
        int eskiSecim1 = Selection.getSelectionEnd(mMetin);
        // The keyboard's own range selection is left alone unless the slice was widened or the
        // text is replaced.
        boolean aralikti = !saglam && eskiSecim0 != eskiSecim1;

        // İmleç: dilim genişletildiyse eklemenin sonunda, değilse eski seçimin
        // başında; görünen metnin sınırları içinde kalır.
        int aynaImlec = saglam ? vs + ekle.length()
                : Math.max(0, Math.min(Math.min(eskiSecim0, eskiSecim1), yeniCozum.gorunen.length()));
        int yaslanan = M2Klavye.yasla(yeniCozum, aynaImlec, yon);
        // If the cursor had to move, the keyboard is restarted to learn the new position, unless a
        // range selection is being kept.
        if (yaslanan != aynaImlec) {
            if (!aralikti)
                saglam = true;
            aynaImlec = yaslanan;
        }
        int yeniHamImlec = M2Klavye.gor2ham(yeniCozum, aynaImlec, false);
        // Ham değişmediyse ve imleç aynı görünen konumdaysa ham imleci korunur.
        if (yeniHam.equals(mHam) && aynaImlec == M2Klavye.ham2gor(yeniCozum, mHamImlec))
            yeniHamImlec = mHamImlec;

        // --- Aynayı yayımla ---
        if (!mMetin.toString().equals(yeniCozum.gorunen)) {
            BaseInputConnection.removeComposingSpans(g);
            g.replace(0, g.length(), yeniCozum.gorunen);
            saglam = true;
            aralikti = false; // metin değişti; seçim aşağıda sıfırlanır
        }
        if (!aralikti && (Selection.getSelectionStart(mMetin) != aynaImlec
                || Selection.getSelectionEnd(mMetin) != aynaImlec))
            Selection.setSelection(mMetin, aynaImlec);

        // This is computed before the fields below are overwritten.
        boolean hamDegisti = !yeniHam.equals(mHam) || yeniHamImlec != mHamImlec;
        mHam = yeniHam;
        mCozum = yeniCozum;
        mAyna = yeniCozum.gorunen;
        mHamImlec = yeniHamImlec;
        if (hamDegisti || force)
            M2Klavye.duzenle(hamIlk, hamSon - hamIlk, escaped, yeniHamImlec, ++mSira, force);

        // --- Klavyeye bildir ---
        if (saglam)
            klavyeyiYenile();
        else
            secimBildir();
    }

    /** Oyunun bildirdiği ham metni ve imleci klavyeye uygula. */
    void oyunDurumu(String ham, int imlec, int sira) {
        // Replies to older edits are dropped so they cannot undo newer typing.
        if (sira != mSira)
            return; // son gönderilen düzenlemeye ait değil
        if (ham.equals(mHam) && imlec == mHamImlec)
            return;

        mHam = ham;
        mCozum = M2Klavye.coz(ham);
        mAyna = mCozum.gorunen;
        // Clamps the cursor into 0..length, so a value of -3 becomes 0.
        mHamImlec = Math.max(0, Math.min(imlec, ham.length()));
        int gImlec = M2Klavye.ham2gor(mCozum, mHamImlec);

        BaseInputConnection.removeComposingSpans(mMetin);
        mMetin.replace(0, mMetin.length(), mAyna);
        Selection.setSelection(mMetin, gImlec);

        if (M2Klavye.sKayit == null)
            Log.i("M2KLAVYE", "oyun durumu -> klavye: " + mAyna.length() + " karakter (ham " + ham.length() + ")"
                + ", imlec " + gImlec);
        klavyeyiYenile();
    }
}
