/*
 * Robolectric tests of the activity as seen from outside: the root layout and full-screen window,
 * how m2args strings become game arguments and settings, the scale rule, surface-size handling,
 * the background service, the back key and process shutdown. Each test builds a fresh activity
 * through M2Deneme.ac. The game's side is read from the SDL and M2OYUN log lines that oyun
 * gathers. TELEFON pins a landscape screen whose pixel size and density the scale numbers below
 * depend on.
 */
package com.talnedor.metin2;

import static com.talnedor.metin2.M2Deneme.ac;
import static com.talnedor.metin2.M2Deneme.kok;
import static com.talnedor.metin2.M2Deneme.oyun;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.PowerManager;
import android.os.Process;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class Metin2ActivityTest {
    /**
     * 800x360 dp at xxhdpi (density 3.0) gives the 2400x1080 pixels that the size assertions use.
     */
    static final String TELEFON = "w800dp-h360dp-land-xxhdpi"; // 2400x1080, 480 dpi

    /**
     * Insets carrying only a display cutout, whose safe insets are the four given sides, so the
     * root's padding can be checked against them.
     */
    static WindowInsets cikinti(int sol, int ust, int sag, int alt) {
        return new WindowInsets.Builder().setDisplayCutout(
            new DisplayCutout(Insets.of(sol, ust, sag, alt), null, null, null, null)).build();
    }

    @Test
    public void acilisSiyahKokTamEkranVeGuvenliAlan() {
        ActivityController<Metin2Activity> d = ac(null);
        Metin2Activity a = d.get();
        ViewGroup kok = kok(a);
        assertEquals(0xFF000000, ((ColorDrawable) kok.getBackground()).getColor());
        assertTrue(kok.getChildAt(0) instanceof Metin2Activity.M2Yuzey);
        // The second child is the box the keyboard edits: it reports itself as a text editor yet
        // has a 0x0 layout size, so it takes no screen space.
        View kutu = kok.getChildAt(1);
        assertTrue(kutu.onCheckIsTextEditor());
        assertEquals(0, kutu.getLayoutParams().width);
        assertEquals(0, kutu.getLayoutParams().height);
        // Only these three bits are compared, so other system UI flags the activity may add don't
        // fail the test.
        int ui = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(ui, a.getWindow().getDecorView().getSystemUiVisibility() & ui);
        WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            lp.layoutInDisplayCutoutMode);

        // Cutout safe insets become the root's padding one to one: left 10, top 20, right 30,
        // bottom 40.
        kok.dispatchApplyWindowInsets(cikinti(10, 20, 30, 40));
        assertArrayEquals(new int[] { 10, 20, 30, 40 }, new int[] { kok.getPaddingLeft(),
            kok.getPaddingTop(), kok.getPaddingRight(), kok.getPaddingBottom() });
        // arkadayken dolgu degismez
        d.pause();
        kok.dispatchApplyWindowInsets(cikinti(0, 0, 0, 0));
        assertEquals(20, kok.getPaddingTop());
    }

    @Test
    public void argumanlarOyunaGiderVeAyarlar() {
        // Extra spaces around and between options are dropped: the game gets exactly four
        // arguments, with the duplicate option kept in order.
        Metin2Activity a = ac("  --arayuzboyu=100  --arayuzboyu=900 --yazieski --yaziyerel ").get();
        assertTrue(oyun().contains(
            "SDL_main: 4 arguman [--arayuzboyu=100] [--arayuzboyu=900] [--yazieski] [--yaziyerel]"));
        // With the option given twice, the later value, 900, is the one used.
        assertEquals(900, a.asgariBoy());
        assertFalse(a.yaziYerel());
        a.setIntent(new Intent().putExtra("m2args", "--yaziyerel --yazieski --arayuzboyu=2161 --arayuzboyu=x"));
        // A list ending in 2161 and then the unparsable x yields the default ASGARI_BOY rather
        // than either value.
        assertEquals(Metin2Activity.ASGARI_BOY, a.asgariBoy());
        assertTrue(a.yaziYerel());
        a.setIntent(new Intent().putExtra("m2args", "--arayuzboyu=240"));
        assertEquals(240, a.asgariBoy());
        a.setIntent(new Intent().putExtra("m2args", "   "));
        // A blank m2args string gives an empty argument array, not one empty argument.
        assertEquals(0, a.getArguments().length);
    }

    @Test
    public void surumYapisiArgumanlariBirUyariylaYokSayar() {
        // Without the debuggable flag set by ac, m2args is ignored: settings keep their defaults,
        // no arguments reach the game and exactly one M2GIRIS warning is logged.
        Metin2Activity a = ac(null).get();
        a.setIntent(new Intent().putExtra("m2args", "--arayuzboyu=900 --yazieski"));
        assertEquals(Metin2Activity.ASGARI_BOY, a.asgariBoy());
        assertTrue(a.yaziYerel());
        assertEquals(0, a.getArguments().length);
        assertEquals(1, ShadowLog.getLogsForTag("M2GIRIS").size());
    }

    @Test
    public void olcekKurallari() {
        // Expected scale is the shorter side over 720, in either orientation (1080 / 720 = 1.5),
        // never below 1 and never above dpi / 160.
        assertEquals(1.5f, Metin2Activity.olcekHesapla(2400, 1080, 480, 720), 0);
        assertEquals(1.5f, Metin2Activity.olcekHesapla(1080, 2400, 480, 720), 0);
        assertEquals(1.0f, Metin2Activity.olcekHesapla(320, 470, 160, 720), 0); // 1'in altina inmez
        // 2000 / 720 would give about 2.78, but 240 dpi caps it at 240 / 160 = 1.5.
        assertEquals(1.5f, Metin2Activity.olcekHesapla(4000, 2000, 240, 720), 0); // dpi/160 siniri
        // The short-side rule would give 1.5 here, but the result, 1.4, keeps the long edge at 800
        // logical pixels (1120 / 1.4).
        assertEquals(1.4f, Metin2Activity.olcekHesapla(1120, 1080, 480, 720), 1e-6f); // uzun kenar
    }

    @Test
    @Config(qualifiers = TELEFON)
    public void yuzeyDegisimiOyunaOlcekVerir() {
        Metin2Activity.M2Yuzey y = (Metin2Activity.M2Yuzey) kok(ac(null).get()).getChildAt(0);
        // yerel yazi: tampon tam cozunurlukte kalir
        assertArrayEquals(new int[] { 2400, 1080 }, new int[] { y.mIstenenEn, y.mIstenenBoy });
        // A 2400x1080 surface at scale 1.5 gives logical 1600x720 (2400 / 1.5, 1080 / 1.5), and
        // 480 dpi gives density 3.00.
        shadowOf(y).getFakeSurfaceHolder().emitSurfaceChanged(1, 2400, 1080);
        assertTrue(oyun().contains("olcek: gorunum 2400x1080 mantiksal 1600x720 olcek 1.500 yogunluk 3.00"));
    }

    @Test
    @Config(qualifiers = TELEFON)
    public void yaziEskiTamponuKucultur_FarkliYuzeyUcKezBeklenir() {
        Metin2Activity.M2Yuzey y = (Metin2Activity.M2Yuzey) kok(ac("--yazieski").get()).getChildAt(0);
        // With --yazieski the requested buffer shrinks to the logical size, 2400 / 1.5 by 1080 /
        // 1.5.
        assertArrayEquals(new int[] { 1600, 720 }, new int[] { y.mIstenenEn, y.mIstenenBoy });
        ShadowSurfaceView.FakeSurfaceHolder t = shadowOf(y).getFakeSurfaceHolder();
        // While 1600x720 is requested, the first three full-size reports are not passed on to the
        // game.
        for (int i = 0; i < 3; i++) t.emitSurfaceChanged(1, 2400, 1080);
        assertEquals(1, oyun().size()); // yalniz SDL_main
        // The fourth mismatching report is taken as it is, at scale 1.000, so the game runs at the
        // size it actually got.
        t.emitSurfaceChanged(1, 2400, 1080);
        // Once the surface matches the 1600x720 request, the game gets scale 1.5 over the
        // 2400x1080 view.
        t.emitSurfaceChanged(1, 1600, 720);
        List<String> l = oyun();
        assertEquals("olcek: gorunum 2400x1080 mantiksal 2400x1080 olcek 1.000 yogunluk 3.00", l.get(1));
        assertEquals("olcek: gorunum 2400x1080 mantiksal 1600x720 olcek 1.500 yogunluk 3.00", l.get(2));
    }

    @Test
    @Config(qualifiers = TELEFON)
    public void kararliOlcuDolguyuDuserCokluPenceredeGorunumuAlir() {
        Metin2Activity a = ac(null).get();
        Metin2Activity.M2Yuzey y = (Metin2Activity.M2Yuzey) kok(a).getChildAt(0);
        kok(a).setPadding(10, 20, 30, 40);
        // The root's padding is taken off the screen size: 2400 - 10 - 30 = 2360 and 1080 - 20 -
        // 40 = 1020.
        assertArrayEquals(new int[] { 2360, 1020 }, y.kararliOlcu());
        shadowOf(a).setInMultiWindowMode(true);
        // In multi-window mode the view's own laid-out size, 1000x500, is used instead of screen
        // size minus padding.
        y.layout(0, 0, 1000, 500);
        assertArrayEquals(new int[] { 1000, 500 }, y.kararliOlcu());
    }

    @Test
    public void arkaPlanHizmeti() {
        // The background-run setting is read from this system property; the finally block clears
        // it so later tests in the same JVM don't inherit it.
        System.setProperty("m2.arkaplandasur", "true");
        try {
            ActivityController<Metin2Activity> d = ac(null);
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            assertTrue(d.get().hazirlikBitti());
            d.pause();
            Intent h = app.getNextStartedService();
            assertEquals(M2ArkaPlanHizmeti.class.getName(), h.getComponent().getClassName());
            // hazirlik arkadayken biterse hizmet durur
            assertFalse(d.get().hazirlikBitti());
            assertEquals(h.getComponent(), app.getNextStoppedService().getComponent());

            // Robolectric only records the start request, so the service is built and started by
            // hand; it must then run in the foreground with an ongoing, low-importance
            // notification that reopens Metin2Activity, and must hold a wake lock.
            ServiceController<M2ArkaPlanHizmeti> s =
                Robolectric.buildService(M2ArkaPlanHizmeti.class, h).create().startCommand(0, 1);
            Notification n = shadowOf(s.get()).getLastForegroundNotification();
            assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(n.getChannelId()).getImportance());
            assertEquals(Metin2Activity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
            PowerManager.WakeLock k = ShadowPowerManager.getLatestWakeLock();
            assertTrue(k.isHeld());

            // Coming back to the foreground stops the service again, and destroying it releases
            // the wake lock.
            d.resume();
            assertEquals(h.getComponent(), app.getNextStoppedService().getComponent());
            s.destroy();
            assertFalse(k.isHeld());

            System.clearProperty("m2.arkaplandasur");
            // With the property cleared, this pause starts no service, so the setting is read
            // again after the activity is created.
            d.pause();
            assertNull(app.getNextStartedService());
        } finally {
            System.clearProperty("m2.arkaplandasur");
        }
    }

    @Test
    public void geriTusuOyunaBasVeBirakGonderir() {
        // Turns on the back-callback path that the manifest attribute enables on a device, so the
        // activity's registered callback can be fetched below.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        Metin2Activity a = ac(null).get();
        a.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        List<String> l = oyun();
        // The back press reaches the game as key code 4 (KEYCODE_BACK), down then up, and the
        // activity does not finish.
        assertEquals(List.of("tus basildi: 4", "tus birakildi: 4"), l.subList(l.size() - 2, l.size()));
        assertFalse(a.isFinishing());
    }

    @Test
    public void klavyeSinamasi() {
        // --klavyesina makes the activity run its keyboard self-test at start; its first M2KLAVYE
        // line must report success over 27 steps.
        ac("--klavyesina");
        assertTrue(ShadowLog.getLogsForTag("M2KLAVYE").get(0).msg.startsWith("klavye sinamasi: TAMAM: 27 adim"));
    }

    @Test
    public void yalnizBitinceSurecKapanir() {
        // A destroy without finish() must leave the process alive; only a destroy that follows
        // finish() kills it.
        ac(null).pause().stop().destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        ActivityController<Metin2Activity> d = ac(null);
        d.get().finish();
        d.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
