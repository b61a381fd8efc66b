/*
 * Hosts the SDL native program in an Android activity and wraps it with platform services. At
 * creation it fills the layout with an `M2Yuzey` surface, posts the full-screen window setup,
 * installs cutout padding and forwards the back gesture as a key press. The surface turns the view
 * size into a UI scale and logical size, sets the buffer size from them, and passes both to
 * `nativeOlcek` before the base `surfaceChanged` runs. `mOnde` is flipped by `onResume`/`onPause`
 * and gates the foreground service, the inset padding and `hazirlikBitti`. Public entry points
 * cover battery stats, free space, refresh rate, resumable downloads whose progress drives a
 * lazily built update overlay, and icon picking whose result is polled through static volatile
 * state.
 */
package com.talnedor.metin2;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.libsdl.app.M2Klavye;
import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

public class Metin2Activity extends SDLActivity {

    static final boolean ARAYUZ_DUSUK_NETLIK = false;
    /**
     * Minimum logical width: `olcekHesapla` divides the long screen side by it, so it caps the
     * scale on wide screens.
     */
    static final int ASGARI_EN = 800;
    static final int ASGARI_BOY = 720;   // --arayuzboyu ile ayarlanir

    // lonca simgesi: secilen resim olceklenip upload/m2_lonca_simge.png olarak yazilir
    static final int RESIM_SEC_ISTEK = 4242;
    /**
     * Written under `files/upload` by `onActivityResult`; it replaces any earlier pick.
     */
    static final String RESIM_DOSYA = "m2_lonca_simge.png";
    /**
     * Volatile because `onActivityResult` writes it on the UI thread while callers poll it through
     * `resimDurum` from other threads.
     */
    static volatile int sResimDurum = 0; // 0 bekleniyor, 1 seciliyor, 2 kaydedildi, 3 iptal/hata
    /**
     * Target pixel size for the scaled bitmap. `resimSec` overwrites it before each pick, so 16x12
     * applies only if a result arrives without that call.
     */
    static volatile int sResimEn = 16, sResimBoy = 12;

    /**
     * Keeps the release-build warning to one log line per activity, since `asgariBoy`, `yaziYerel`
     * and `getArguments` each call `m2Args`, often repeatedly.
     */
    private boolean mArgYokSayildi; // "argumanlar yok sayildi" tek satir notu

    private View mGunKarart;
    private ProgressBar mGunCubuk;
    private LinearLayout mGunKart;
    private TextView mGunMetin, mGunAyrinti, mGunYuzde, mGunMagaza;
    private FrameLayout mGunPanel;
    /**
     * True only between `onResume` and `onPause`; volatile because the insets listener, `ondeMi`
     * and `hazirlikBitti` read it.
     */
    private volatile boolean mOnde = false;

    // arayuz olcegi: en az 1, en cok dpi/160; kisa kenar asgari boya, uzun kenar asgari ene gore
    static float olcekHesapla(int en, int boy, int dpi, int asgari) {
        // Worked example: 2400x1080 at 440 dpi with asgari 720 gives min(2.75, min(1080/720=1.5,
        // 2400/800=3.0)) = 1.5, so the logical size is 1600x720. On 1280x720 at 320 dpi, min(2.0,
        // min(1.0, 1.6)) = 1.0, and the floor of 1 means the logical size never exceeds the pixel
        // size.
        return Math.max(1.0f, Math.min(dpi / (float) DisplayMetrics.DENSITY_DEFAULT,
                Math.min((float) Math.min(en, boy) / asgari, Math.max(en, boy) / (float) ASGARI_EN)));
    }

    /**
     * Returns the raw `m2args` intent extra, or null when there is no intent, no extra, or the
     * build is not debuggable; every argument-driven option depends on this gate.
     */
    String m2Args() {
        String args = null;
        Intent intent = getIntent();
        if (intent != null) args = intent.getStringExtra("m2args");
        if (args == null) return null;
        // intent argumanlari yalniz hata ayiklanabilir derlemede kullanilir
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            if (!mArgYokSayildi) {
                mArgYokSayildi = true;
                Log.w("M2GIRIS", "m2args yok sayildi (surum yapisi)");
            }
            return null;
        }
        return args;
    }

    // --arayuzboyu=N: 240-2160 arasi kabul edilir, digeri varsayilana duser
    int asgariBoy() {
        String d = m2Args();
        // Tokens are split on runs of spaces after trimming, so "  --arayuzboyu=900   --yazieski "
        // yields two tokens.
        if (d != null) for (String t : d.trim().split(" +")) {
            // A non-numeric or out-of-range value falls through to later tokens. "--arayuzboyu=100
            // --arayuzboyu=600" gives 600; if no token is valid, the result is 720.
            if (t.startsWith("--arayuzboyu=")) try {
                int n = Integer.parseInt(t.substring("--arayuzboyu=".length()));
                if (n >= 240 && n <= 2160) return n;
            } catch (NumberFormatException e) {}
        }
        return ASGARI_BOY;
    }

    boolean yaziYerel() {
        // varsayilan yazi yerel; --yazieski kapatir, --yaziyerel acar (ilk gelen gecerli)
        String d = m2Args();
        // Reparsed on every call; `olcuyuUygula` and `surfaceChanged` both consult it, so it must
        // return the same answer each time.
        if (d != null) for (String t : d.trim().split(" +")) {
            if (t.equals("--yazieski")) return false;
            if (t.equals("--yaziyerel")) return true;
        }
        return true;
    }

    @Override
    protected SDLSurface createSDLSurface(Context context) {
        // SDL builds its surface through this factory; returning `M2Yuzey` is what puts the
        // scaling and buffer-size logic in place.
        return new M2Yuzey(context, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below touches `mLayout` or `mSurface`; if the base setup leaves either null,
        // none of the custom setup runs.
        if (mLayout == null || mSurface == null) return;

        M2Klavye.kur();
        String args = m2Args();
        // Reaches here only in debuggable builds, because `m2Args` returns null otherwise.
        if (args != null && args.contains("--klavyesina"))
            Log.i("M2KLAVYE", "klavye sinamasi: " + M2Klavye.sina(this));

        // Makes the surface fill the RelativeLayout so its size equals the padded layout area that
        // `kararliOlcu` computes.
        mSurface.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mLayout.setBackgroundColor(0xFF000000);

        // Posted rather than called directly, so the window flags are applied on a later main-loop
        // turn after `onCreate` has returned.
        new Handler(Looper.getMainLooper()).post(this::tamEkranKur);

        // The listener ignores insets until `onResume` sets `mOnde`, so insets delivered during
        // creation do not change padding.
        guvenliAlanKur();

        geriTusuKur();
    }

    // geri tusu oyuna tus olayi olarak iletilir
    void geriTusuKur() {
        // `OnBackInvokedDispatcher` exists from API 33; below that nothing is registered here.
        if (Build.VERSION.SDK_INT < 33) return;
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> {
                // Down and up are sent back to back, so the native side always sees a complete
                // press for one back gesture.
                onNativeKeyDown(KeyEvent.KEYCODE_BACK);
                onNativeKeyUp(KeyEvent.KEYCODE_BACK);
            });
    }

    void tamEkranKur() {
        // tam ekran: sistem cubuklarini gizle, kesim bolgesinin kisa kenarlarina tas
        if (getWindow() == null) return;
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Clearing the force-not-fullscreen flag before adding `FLAG_FULLSCREEN` keeps the two
        // flags from contradicting each other.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Short-edge mode lets the window extend into the cutout; `guvenliAlanKur` then pads the
        // layout back to the safe area.
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);
    }

    @Override
    protected void onResume() { mOnde = true; arkaPlanHizmeti(false); super.onResume(); }

    @Override
    protected void onPause() { mOnde = false; arkaPlanHizmeti(true); super.onPause(); }

    // "yuzde akim voltaj sicaklik takili termal sayac" bicimiyle doner; okunamayan deger -1
    public String pilDurumu() {
        int yuzde = -1, sarj = -1, termal = -1, voltaj = -1, sicaklik = -1;
        long akimUa = -1, kapUah = -1;
        try {
            // A null receiver returns the sticky battery broadcast without registering anything.
            Intent b = registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (b != null) {
                int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Integer percent; a missing level or a scale of 0 leaves it at -1 and avoids the
                // division.
                if (level >= 0 && scale > 0) yuzde = level * 100 / scale;
                voltaj = b.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
                sicaklik = b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                // A missing plugged extra (-1) maps to 0, so `sarj` stays -1 only when the sticky
                // intent itself is null.
                sarj = b.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) > 0 ? 1 : 0;
            }
            BatteryManager bm =
                (BatteryManager) getSystemService(BATTERY_SERVICE);
            if (bm != null) {
                int akim = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW);
                // `Integer.MIN_VALUE` is BatteryManager's result for an unsupported property and
                // is kept as -1.
                if (akim != Integer.MIN_VALUE) akimUa = akim;
                int cap = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
                // A zero or negative counter is also treated as unknown.
                if (cap != Integer.MIN_VALUE && cap > 0) kapUah = cap;
            }
            if (Build.VERSION.SDK_INT >= 29) {
                PowerManager pm =
                    (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) termal = pm.getCurrentThermalStatus();
            }
        } catch (Throwable t) {
            Log.w("M2PERF", "pil durumu okunamadi: " + t);
        }
        return yuzde + " " + akimUa + " " + voltaj + " " + sicaklik + " " + sarj + " "
                + termal + " " + kapUah;
    }

    /**
     * Opens the app's own store page: the `market:` scheme first and, if no activity handles it,
     * the web page. Failure of both is only logged.
     */
    private void magazayiAc() {
        String paket = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + paket)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable googleYok) {
            // magaza uygulamasi yoksa web adresine dus
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + paket))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable web) {
                Log.w("M2GUNCELLEME", "magaza acilamadi: " + web);
            }
        }
    }

    /**
     * Returns usable bytes at the path, or -1 on an exception. `File.getUsableSpace` itself
     * returns 0 for a path that names no partition.
     */
    public long bosAlan(String yol) {
        try {
            return new File(yol).getUsableSpace();
        } catch (Throwable t) {
            return -1L;
        }
    }

    /**
     * Receives view pixel size, logical size, UI scale and density (dpi / 160); called only from
     * `M2Yuzey.surfaceChanged`.
     */
    static native void nativeOlcek(int gorunumEn, int gorunumBoy,
                                   int mantiksalEn, int mantiksalBoy,
                                   float olcek, float yogunluk);

    static native boolean nativeArkaPlandaSur();

    // arka plana gecerken oyun isterse on plan hizmeti baslatilir, one gelince durdurulur
    void arkaPlanHizmeti(boolean baslat) {
        try {
            Intent hizmet = new Intent(this, M2ArkaPlanHizmeti.class);
            // Stopping is requested unconditionally; it is harmless when the service was never
            // started.
            if (!baslat) { stopService(hizmet); return; }
            boolean arkadaSur;
            try {
                // A native link failure counts as "do not keep running", so pausing never throws
                // from here.
                arkadaSur = nativeArkaPlandaSur();
            } catch (Throwable t) {
                Log.w("M2YASAM", "nativeArkaPlandaSur: " + t);
                arkadaSur = false;
            }
            if (!arkadaSur) return;
            // The outer catch covers a refused start; the failure is only logged.
            startForegroundService(hizmet);
        } catch (Throwable t) {
            Log.w("M2YASAM", "on plan hizmeti: " + t);
        }
    }

    // on plandayken ekran kesiminin guvenli alani kok yerlesime dolgu olarak verilir
    void guvenliAlanKur() {
        // Applies the cutout's safe insets as padding on the root layout while in the foreground;
        // insets are always returned unconsumed.
        mLayout.setOnApplyWindowInsetsListener((v, ins) -> {
            if (!mOnde) return ins;
            int sol = 0, ust = 0, sag = 0, alt = 0;
            DisplayCutout kes = ins.getDisplayCutout();
            if (kes != null) {
                sol = kes.getSafeInsetLeft(); ust = kes.getSafeInsetTop();
                sag = kes.getSafeInsetRight(); alt = kes.getSafeInsetBottom();
            }
            // Skipping when padding already matches avoids a redundant `setPadding` and the
            // relayout and inset pass it triggers.
            if (v.getPaddingLeft() == sol && v.getPaddingTop() == ust
                    && v.getPaddingRight() == sag && v.getPaddingBottom() == alt) return ins;
            Log.v("M2OLCEK", "guvenli alan (cikinti): sol " + sol + " ust " + ust
                + " sag " + sag + " alt " + alt);
            // This padding is also what `kararliOlcu` subtracts from the real display size.
            v.setPadding(sol, ust, sag, alt);
            return ins;
        });
    }

    @Override
    protected String[] getLibraries() { return new String[] { "SDL2", "main" }; }
    @Override
    protected String getMainFunction() { return "SDL_main"; }

    @Override
    protected String[] getArguments() {
        String d = m2Args();
        // The same debug-only tokens become the native main's argv; release builds and blank
        // strings give an empty array.
        return (d == null || d.trim().isEmpty()) ? new String[0] : d.trim().split(" +");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only when the activity is really finishing, not on a configuration change, the whole
        // process with its loaded native libraries is ended.
        if (isFinishing()) {
            Log.v("M2YASAM", "etkinlik bitti - surec kapatiliyor");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    // ayni cozunurlukteki modlardan istenen hiza (en az 60) esit ya da ustundeki en yakini secer
    public void kareHiziIste(int kip) {
        // Display modes and window attributes are handled on the UI thread, so callers on any
        // thread can request a rate.
        runOnUiThread(() -> {
            try {
                Display ekran = getWindowManager().getDefaultDisplay();
                Display.Mode simdiki = ekran.getMode();
                // Requests below 60 are raised to 60.
                float hedef = Math.max(kip, 60);
                float enIyiFark = Float.MAX_VALUE;
                Display.Mode enIyi = null;
                for (Display.Mode m : ekran.getSupportedModes()) {
                    // Only modes with the current physical resolution are considered, so a rate
                    // change never switches resolution.
                    if (m.getPhysicalWidth() != simdiki.getPhysicalWidth()
                            || m.getPhysicalHeight() != simdiki.getPhysicalHeight()) continue;
                    float h = m.getRefreshRate();
                    // Cost: modes at or above the target cost h - hedef; modes below cost 1000
                    // more. For target 60 with modes 48, 60, 90 and 120 the costs are 1012, 0, 30
                    // and 60, so 60 Hz wins. The 0.5 slack lets 59.94 Hz count as reaching 60, at
                    // cost -0.06. If every mode is below target, the highest one wins.
                    float fark = (h + 0.5f >= hedef) ? h - hedef : hedef + 1000 - h;
                    if (fark < enIyiFark) { enIyiFark = fark; enIyi = m; }
                }
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                if (enIyi != null) {
                    lp.preferredDisplayModeId = enIyi.getModeId();
                    lp.preferredRefreshRate = enIyi.getRefreshRate();
                }
                // Attributes are written back even when no mode matched; they are then unchanged.
                getWindow().setAttributes(lp);
                Log.i("M2PERF", "ekran tazeleme istegi: kip " + kip + " kare/sn -> "
                    + (enIyi != null ? enIyi.getRefreshRate() + " Hz (mod " + enIyi.getModeId() + ")"
                                     : "uygun mod yok")
                    + " | simdiki " + simdiki.getRefreshRate() + " Hz");
            } catch (Throwable t) {
                Log.w("M2PERF", "ekran tazeleme istegi basarisiz: " + t);
            }
        });
    }

    // Dosyayi indirir, yarim kalani surdurur. Donus: 0 tamam, -1 hata ya da eksik,
    // -2 yazma hatasi, -3 gecersiz adres, -4 beklenenden fazla veri, diger: HTTP kodu.
    public int indir(String url, String hedefYol, long beklenen, long taban,
                     long toplam, int sira, int adet) {
        HttpURLConnection bag = null;
        OutputStream yaz = null;
        InputStream akis = null;
        try {
            // Network I/O here cannot run on the main thread; progress goes through
            // `guncellemeDurumu`, which posts to the UI thread.
            File hedef = new File(hedefYol);

            // Resume decision. Example: `beklenen` 1000 with 400 bytes on disk requests
            // "bytes=400-". An unknown size (<= 0) or a file longer than expected restarts from
            // zero, and an exact match returns 0 without touching the network.
            long mevcut = hedef.exists() ? hedef.length() : 0;
            if (beklenen <= 0 || mevcut > beklenen) {
                hedef.delete();
                mevcut = 0;
            }
            if (beklenen > 0 && mevcut == beklenen) return 0;

            URL adres;
            try { adres = new URL(url); } catch (MalformedURLException e) { return -3; }

            bag = (HttpURLConnection) adres.openConnection();
            bag.setConnectTimeout(8000);
            bag.setReadTimeout(20000);
            bag.setInstanceFollowRedirects(true);
            bag.setUseCaches(false);
            // Identity encoding keeps byte counts equal to file bytes, so Range offsets and the
            // size checks refer to the same numbers.
            bag.setRequestProperty("Accept-Encoding", "identity");
            if (mevcut > 0) bag.setRequestProperty("Range", "bytes=" + mevcut + "-");

            int kod = bag.getResponseCode();
            // Range not satisfiable: the partial file is deleted, so the next call restarts from
            // zero.
            if (kod == 416) {
                hedef.delete();
                return -1;
            }
            // Any other status, including unfollowed redirects, is returned as is; positive
            // results are thus HTTP codes and never clash with the negative error codes.
            if (kod != 200 && kod != 206) {
                Log.w("M2GUNCELLEME", "indir " + url + " -> HTTP " + kod);
                return kod;
            }
            // yalniz 206 ile surdurulur; 200 gelirse dosya bastan yazilir
            boolean surdur = kod == 206 && mevcut > 0;
            if (!surdur) mevcut = 0;
            akis = bag.getInputStream();

            try {
                // Append mode only when resuming; otherwise the file is truncated and rewritten.
                yaz = new FileOutputStream(hedef, surdur);
            } catch (IOException e) {
                Log.w("M2GUNCELLEME", "indir: hedef acilamadi " + hedefYol + " -> " + e);
                return -2;
            }

            byte[] tampon = new byte[256 * 1024];
            int okunan;
            long sonRapor = 0;
            while ((okunan = akis.read(tampon)) >= 0) {
                try { yaz.write(tampon, 0, okunan); } catch (IOException e) {
                    Log.w("M2GUNCELLEME", "indir: yazilamadi " + hedefYol + " -> " + e);
                    return -2;
                }
                mevcut += okunan;
                // Example: `beklenen` 1000, resumed at 400, one 700-byte read gives 1100 > 1000,
                // so the file is closed, deleted and -4 is returned.
                if (beklenen > 0 && mevcut > beklenen) {
                    yaz.close();
                    yaz = null;
                    hedef.delete();
                    return -4;
                }
                // ilerleme en cok 250 ms'de bir bildirilir
                if (adet > 0) {
                    long simdi = SystemClock.uptimeMillis();
                    if (simdi - sonRapor >= 250) {
                        // Reports `taban + mevcut` out of `toplam`, so `taban` carries the bytes
                        // of earlier files in the batch. Because `sonRapor` starts at 0, the first
                        // chunk reports at once.
                        guncellemeDurumu(2, sira, adet, taban + mevcut, toplam, "");
                        sonRapor = simdi;
                    }
                }
            }

            // Flush and close are checked, so a disk error at the end still yields -2 instead of a
            // false success.
            try { yaz.flush(); yaz.close(); yaz = null; } catch (IOException e) { return -2; }

            // A short body keeps the partial file, so a later call resumes it through Range.
            if (beklenen > 0 && mevcut < beklenen) return -1;
            return 0;
        } catch (Throwable e) {
            Log.w("M2GUNCELLEME", "indir " + url + " -> " + e);
            return -1;
        } finally {
            if (akis != null) try { akis.close(); } catch (Throwable ignored) {}
            if (yaz != null) try { yaz.close(); } catch (Throwable ignored) {}
            if (bag != null) bag.disconnect();
        }
    }

    /**
     * Loads a font from the `m2yazitipi` asset folder; a missing or unreadable asset falls back to
     * the default bold typeface.
     */
    private Typeface gunYaziTipi(String ad) {
        try {
            return Typeface.createFromAsset(getAssets(), "m2yazitipi/" + ad);
        } catch (Throwable t) {
            return Typeface.DEFAULT_BOLD;
        }
    }

    // guncelleme ekrani: kapak resmi, karartma ve ortada durum karti
    private void gunPanelKur() {
        final float f = getResources().getDisplayMetrics().density;
        final Typeface baslik = gunYaziTipi("baslik-bold.ttf");
        final Typeface govde = gunYaziTipi("govde-regular.ttf");

        mGunPanel = new FrameLayout(this);
        mGunPanel.setBackgroundColor(0xFF000000);
        mGunPanel.setClickable(true); // dokunuslar oyuna gecmesin

        ImageView arkaplan = new ImageView(this);
        arkaplan.setScaleType(ImageView.ScaleType.CENTER_CROP);
        try {
            arkaplan.setImageResource(R.drawable.m2_guncelleme_arkaplan);
        } catch (Throwable t) {
            Log.w("M2GUNCELLEME", "kapak resmi: " + t);
        }
        mGunPanel.addView(arkaplan, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mGunKarart = new View(this);
        mGunKarart.setBackgroundColor(0x8C000000);
        mGunPanel.addView(mGunKarart, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mGunKart = new LinearLayout(this);
        mGunKart.setOrientation(LinearLayout.VERTICAL);
        mGunKart.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable kutu = new GradientDrawable();
        kutu.setColor(0xE6302010);
        kutu.setCornerRadius(18 * f);
        // Stroke width is rounded to whole pixels: at density 2.75, 1.5 * 2.75 + 0.5 = 4.625,
        // giving 4 px.
        kutu.setStroke((int) (1.5f * f + 0.5f), 0xFFC9996B);
        mGunKart.setBackground(kutu);
        int kenar = (int) (28 * f);
        mGunKart.setPadding(kenar, (int) (22 * f), kenar, (int) (20 * f));

        TextView ad = new TextView(this);
        ad.setText(R.string.app_name);
        ad.setTypeface(baslik);
        ad.setTextColor(0xFFF8B080);
        ad.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        ad.setLetterSpacing(0.04f);
        ad.setShadowLayer(14 * f, 0, 0, 0x99F8B080);
        ad.setGravity(Gravity.CENTER);
        mGunKart.addView(ad, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mGunMetin = new TextView(this);
        mGunMetin.setTypeface(govde);
        mGunMetin.setTextColor(0xFFC0A880);
        mGunMetin.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mGunMetin.setLetterSpacing(0.12f);
        mGunMetin.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (6 * f);
        mGunKart.addView(mGunMetin, lp);

        // ilerleme cubugu binde olarak (0..1000)
        mGunCubuk = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        mGunCubuk.setMax(1000);
        GradientDrawable zemin = new GradientDrawable();
        zemin.setColor(0xFF140E06);
        zemin.setCornerRadius(7 * f);
        zemin.setStroke((int) (f + 0.5f), 0xFF4F3E1F);
        GradientDrawable dolgu = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] { 0xFF815D18, 0xFFC9996B });
        dolgu.setCornerRadius(7 * f);
        // The fill is wrapped in a horizontal `ClipDrawable` from the start edge, so progress
        // reveals it left to right.
        LayerDrawable layer = new LayerDrawable(new Drawable[] {
            zemin, new ClipDrawable(dolgu, Gravity.START, ClipDrawable.HORIZONTAL) });
        // The background and progress ids let ProgressBar find which layer to clip by level.
        layer.setId(0, android.R.id.background);
        layer.setId(1, android.R.id.progress);
        mGunCubuk.setProgressDrawable(layer);
        // A fixed 330x14 dp bar; the card wraps its width around it.
        lp = new LinearLayout.LayoutParams((int) (330 * f), (int) (14 * f));
        lp.topMargin = (int) (18 * f);
        mGunKart.addView(mGunCubuk, lp);

        mGunYuzde = new TextView(this);
        mGunYuzde.setTypeface(baslik);
        mGunYuzde.setTextColor(0xFFFFFFFF);
        mGunYuzde.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (10 * f);
        mGunKart.addView(mGunYuzde, lp);

        mGunAyrinti = new TextView(this);
        mGunAyrinti.setTypeface(govde);
        mGunAyrinti.setTextColor(0xFF9C8868);
        mGunAyrinti.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mGunAyrinti.setGravity(Gravity.CENTER);
        lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (4 * f);
        mGunKart.addView(mGunAyrinti, lp);

        // magaza dugmesi yalniz magaza guncellemesi gerektiginde gorunur
        mGunMagaza = new TextView(this);
        mGunMagaza.setText(R.string.m2_gun_dugme_magaza);
        mGunMagaza.setTypeface(baslik);
        mGunMagaza.setTextColor(0xFFFFFFFF);
        mGunMagaza.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mGunMagaza.setLetterSpacing(0.08f);
        mGunMagaza.setGravity(Gravity.CENTER);
        GradientDrawable dugme = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[] { 0xFF815D18, 0xFFC9996B });
        dugme.setCornerRadius(10 * f);
        mGunMagaza.setBackground(dugme);
        mGunMagaza.setPadding((int) (36 * f), (int) (10 * f), (int) (36 * f), (int) (10 * f));
        mGunMagaza.setClickable(true);
        // Tapping the button opens the store page through `magazayiAc`.
        mGunMagaza.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { magazayiAc(); }
        });
        mGunMagaza.setVisibility(View.GONE);
        lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (16 * f);
        mGunKart.addView(mGunMagaza, lp);

        mGunPanel.addView(mGunKart, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Added over the SDL surface; `guncellemeDurumu` calls `bringToFront` to keep it on top.
        mLayout.addView(mGunPanel, new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // kod: 0 kapat, 1 denetleniyor, 2 indiriliyor, 3 hata, 5 magaza, 6 karti kaldir, diger kuruluyor
    public void guncellemeDurumu(int kod, int sira, int adet, long bayt, long toplam, String ayrinti) {
        // Posted to the UI thread, so any thread may call this; all failures are logged and
        // swallowed.
        runOnUiThread(new Runnable() { public void run() {
            try {
                // Code 0 only hides the panel and never builds one.
                if (kod == 0) {
                    if (mGunPanel != null) mGunPanel.setVisibility(View.GONE);
                    return;
                }
                if (kod == 6) {
                    // kart kalkar, kapak resmi oyunun ilk karesine dek kalir
                    if (mGunPanel != null) {
                        // Only the card and dimming layer go; the panel and its cover image stay
                        // visible.
                        mGunKart.setVisibility(View.GONE);
                        mGunKarart.setVisibility(View.GONE);
                    }
                    Log.i("M2GUNCELLEME", "ekran: kod 6 | kapak oyunun ilk dolu karesine dek kaliyor");
                    return;
                }
                // Every other code builds the panel on first use.
                if (mGunPanel == null) gunPanelKur();
                int renk, binde;
                String baslik, metin;
                switch (kod) {
                    case 1:
                        baslik = getString(R.string.m2_gun_alt_denetleniyor);
                        metin = getString(R.string.m2_gun_bekle);
                        renk = 0xFFC0A880; binde = -1;
                        break;
                    case 2:
                        baslik = getString(R.string.m2_gun_alt_indiriliyor);
                        metin = getString(R.string.m2_gun_ayrinti_indir, sira, adet,
                            (int) (bayt >> 20), (int) (toplam >> 20));
                        // Permille of bytes: 30 MiB of 120 MiB gives 250, shown as 25 %; an
                        // unknown total hides the bar.
                        binde = toplam > 0 ? (int) (bayt * 1000 / toplam) : -1;
                        renk = 0xFFC0A880;
                        break;
                    case 3:
                        baslik = getString(R.string.m2_gun_alt_hata);
                        metin = getString(R.string.m2_gun_hata, ayrinti == null ? "" : ayrinti);
                        renk = 0xFFFF9A9A; binde = -1;
                        break;
                    case 5:
                        baslik = getString(R.string.m2_gun_alt_magaza);
                        metin = getString(R.string.m2_gun_magaza);
                        renk = 0xFFFFD27A; binde = -1;
                        break;
                    default:
                        baslik = getString(R.string.m2_gun_alt_kuruluyor);
                        metin = getString(R.string.m2_gun_ayrinti_kur, sira, adet);
                        // Install progress by item count: sira 3 of adet 4 gives 750.
                        binde = adet > 0 ? sira * 1000 / adet : -1;
                        renk = 0xFFC0A880;
                        break;
                }
                mGunMetin.setText(baslik);
                mGunMetin.setTextColor(renk);
                mGunAyrinti.setText(metin);
                mGunMagaza.setVisibility(kod == 5 ? View.VISIBLE : View.GONE);
                // The bar is clamped to 1000 and the percent to 100, so overshooting counts never
                // overflow; -1 hides both.
                if (binde >= 0) {
                    mGunCubuk.setProgress(Math.min(1000, binde));
                    mGunCubuk.setVisibility(View.VISIBLE);
                    mGunYuzde.setText(getString(R.string.m2_gun_yuzde, Math.min(100, binde / 10)));
                    mGunYuzde.setVisibility(View.VISIBLE);
                } else {
                    mGunCubuk.setVisibility(View.GONE);
                    mGunYuzde.setVisibility(View.GONE);
                }
                mGunKart.setVisibility(View.VISIBLE);
                mGunKarart.setVisibility(View.VISIBLE);
                mGunPanel.setVisibility(View.VISIBLE);
                mGunPanel.bringToFront();
                Log.i("M2GUNCELLEME", "ekran: kod " + kod + " | " + baslik
                    + " | " + metin + (binde >= 0 ? " | binde " + binde : ""));
            } catch (Throwable t) {
                Log.w("M2GUNCELLEME", "durum katmani: " + t);
            }
        } });
    }

    /**
     * Starts an image pick sized w x h and sets the state to 1. The outcome arrives in
     * `onActivityResult`, and callers poll `resimDurum` until it becomes 2 or 3.
     */
    public static void resimSec(final int w, final int h) {
        sResimEn = w; sResimBoy = h;
        sResimDurum = 1;
        final SDLActivity act = mSingleton;
        // Without a current SDL activity, no picker can open, so the state fails to 3 at once.
        if (act == null) { sResimDurum = 3; return; }
        act.runOnUiThread(new Runnable() { public void run() {
            try {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("image/*");
                i.addCategory(Intent.CATEGORY_OPENABLE);
                act.startActivityForResult(Intent.createChooser(i, "Lonca simgesi"), RESIM_SEC_ISTEK);
            } catch (Throwable t) {
                Log.w("M2YASAM", "resim secici acilamadi: " + t);
                sResimDurum = 3;
            }
        } });
    }

    /**
     * Polling read of the pick state; see the state codes on `sResimDurum`.
     */
    public static int resimDurum() { return sResimDurum; }

    @Override
    protected void onActivityResult(int istek, int sonuc, Intent veri) {
        // Other request codes are passed to SDL's handler untouched.
        if (istek != RESIM_SEC_ISTEK) { super.onActivityResult(istek, sonuc, veri); return; }
        // Cancel or an empty result both end as state 3; no file is written.
        if (sonuc != RESULT_OK || veri == null || veri.getData() == null) {
            sResimDurum = 3;
            return;
        }
        try {
            Bitmap kaynak;
            // The input stream is closed right after decoding, even when decoding throws.
            try (InputStream giris = getContentResolver().openInputStream(veri.getData())) {
                kaynak = BitmapFactory.decodeStream(giris);
            }
            if (kaynak == null) throw new Exception("resim cozulemedi");
            // Scales to exactly the requested size with filtering, without keeping the aspect
            // ratio.
            Bitmap hedef = Bitmap.createScaledBitmap(kaynak, sResimEn, sResimBoy, true);
            File klasor = new File(getFilesDir(), "upload");
            // The result of `mkdirs` is not checked; a missing folder shows up as an exception
            // when the output stream opens.
            klasor.mkdirs();
            FileOutputStream cik = new FileOutputStream(
                new File(klasor, RESIM_DOSYA));
            // PNG is lossless, so the quality argument has no effect.
            hedef.compress(Bitmap.CompressFormat.PNG, 100, cik);
            cik.close();
            Log.i("M2YASAM", "lonca simgesi secildi: " + kaynak.getWidth() + "x" + kaynak.getHeight()
                + " -> " + sResimEn + "x" + sResimBoy);
            // State 2 is set only after the file has been written and closed, so a poller that
            // sees 2 can read the file.
            sResimDurum = 2;
        } catch (Throwable t) {
            Log.w("M2YASAM", "lonca simgesi: " + t);
            sResimDurum = 3;
        }
    }

    /**
     * When called in the background, this also stops the foreground service before reporting
     * false.
     */
    public boolean hazirlikBitti() {
        if (!mOnde) arkaPlanHizmeti(false);
        return mOnde;
    }

    public boolean ondeMi() {
        return mOnde;
    }

    static class M2Yuzey extends SDLSurface {
        /**
         * -1 until the first successful size computation; `onSizeChanged` uses this to tell
         * whether one has happened.
         */
        int mIstenenEn = -1, mIstenenBoy = -1;
        /**
         * View size used in the last computation; `surfaceChanged` passes it to `nativeOlcek` in
         * preference to the current view size.
         */
        int mHesapEn = 0, mHesapBoy = 0;
        int mMantiksalEn = 0, mMantiksalBoy = 0;
        float mOlcek = 1f;
        /**
         * Counts consecutive `surfaceChanged` calls whose size differs from the requested buffer.
         */
        int mUyusmazlik = 0;
        final Metin2Activity mEtkinlik;

        M2Yuzey(Context context, Metin2Activity etkinlik) {
            super(context);
            mEtkinlik = etkinlik;
        }

        // Kararli gorunum boyu: coklu pencerede gorunumun kendi olcusu, tam ekranda
        // gercek ekran olcusunden ust yerlesimin dolgulari dusulur.
        int[] kararliOlcu() {
            int w = getWidth(), h = getHeight();
            if (mEtkinlik.isInMultiWindowMode()) {
                return new int[] { w, h };
            }
            DisplayMetrics ekran = new DisplayMetrics();
            // Real metrics include the system bar areas; subtracting the parent's cutout padding
            // gives the usable area. Example: 2400x1080 with 80 px left padding gives 2320x1080.
            mDisplay.getRealMetrics(ekran);
            ViewParent p = getParent();
            // Falls back to the view's own size when the parent is not a View or the metrics are
            // empty.
            if (p instanceof View && ekran.widthPixels > 0) {
                View v = (View) p;
                return new int[] {
                    ekran.widthPixels - v.getPaddingLeft() - v.getPaddingRight(),
                    ekran.heightPixels - v.getPaddingTop() - v.getPaddingBottom() };
            }
            return new int[] { w, h };
        }

        // Olcegi ve mantiksal olcuyu hesaplar; degistiyse tampon olcusunu gunceller.
        boolean olcuyuUygula() {
            int[] u = kararliOlcu();
            int w = u[0], h = u[1];
            // Before layout the size is 0; nothing is computed and the previous state stays.
            if (w <= 0 || h <= 0) return false;
            final int dpi = getResources().getDisplayMetrics().densityDpi;
            float olcek = olcekHesapla(w, h, dpi, mEtkinlik.asgariBoy());
            int mEn = Math.round(w / olcek);
            int mBoy = Math.round(h / olcek);
            boolean yazi = mEtkinlik.yaziYerel();
            // With local text, the buffer stays at full pixel size; otherwise it is the logical
            // size, and the surface scales it up. Example: 2400x1080 at scale 1.5 gives 2400x1080
            // or 1600x720.
            int tamponEn = yazi ? w : mEn, tamponBoy = yazi ? h : mBoy;
            // An unchanged result returns early, skipping `setFixedSize` and the extra
            // `surfaceChanged` it would cause.
            if (tamponEn == mIstenenEn && tamponBoy == mIstenenBoy && mEn == mMantiksalEn && mBoy == mMantiksalBoy)
                return false;
            mIstenenEn = tamponEn; mIstenenBoy = tamponBoy;
            mMantiksalEn = mEn; mMantiksalBoy = mBoy; mOlcek = olcek;

            mHesapEn = w; mHesapBoy = h;
            Log.v("M2OLCEK", "gorunum " + w + "x" + h + " dpi " + dpi
                + " -> olcek " + olcek + " -> mantiksal " + mEn + "x" + mBoy
                + (yazi ? " (yazi=yerel: tampon " + tamponEn + "x" + tamponBoy + ")" : ""));
            // Resizing the holder's buffer leads to a later `surfaceChanged` with the new size,
            // which the mismatch check waits for.
            getHolder().setFixedSize(tamponEn, tamponBoy);
            return true;
        }

        @Override
        protected void onSizeChanged(int w, int h, int el, int eb) {
            super.onSizeChanged(w, h, el, eb);
            // After the first computation, the base class's size fields track the view size, not
            // the buffer size.
            if (mIstenenEn > 0) { mWidth = w; mHeight = h; }
            olcuyuUygula();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            // The view size is captured before recomputing, for the fallback and for restoring the
            // size fields at the end.
            final int gorunumEn = getWidth(), gorunumBoy = getHeight();
            olcuyuUygula();
            // istenen tampon olcusu gelene dek en cok uc kez beklenir
            if (mIstenenEn > 0 && (w != mIstenenEn || h != mIstenenBoy) && mUyusmazlik < 3) {
                mUyusmazlik++;
                Log.v("M2OLCEK", "yuzey " + w + "x" + h
                    + " - istenen " + mIstenenEn + "x" + mIstenenBoy + " bekleniyor (" + mUyusmazlik + ")");
                return;
            }
            mUyusmazlik = 0;

            final float yogunluk = getResources().getDisplayMetrics().densityDpi
                / (float) DisplayMetrics.DENSITY_DEFAULT;
            int hEn = (mHesapEn > 0) ? mHesapEn : gorunumEn;
            int hBoy = (mHesapBoy > 0) ? mHesapBoy : gorunumBoy;
            // With local text, native code gets the logical size and scale. Otherwise the buffer
            // size is the logical size and the scale is view height over buffer height, e.g. 1080
            // / 720 = 1.5.
            if (mEtkinlik.yaziYerel() && mMantiksalEn > 0 && mMantiksalBoy > 0)
                nativeOlcek(hEn, hBoy, mMantiksalEn, mMantiksalBoy, mOlcek, yogunluk);
            else
                nativeOlcek(hEn, hBoy, w, h, (float) hBoy / h, yogunluk);
            // `nativeOlcek` runs before the base `surfaceChanged`, so native code has the scale
            // before SDL handles the resize.
            super.surfaceChanged(holder, format, w, h);
            // After the base call, the size fields are reset to the view size instead of the
            // buffer size.
            mWidth = gorunumEn;
            mHeight = gorunumBoy;
        }
    }
}
