/*
 * Robolectric tests of the activity methods the game calls: the battery status string, free disk
 * space, refresh-rate choice, resumable file download, the update screen driven by
 * guncellemeDurumu and the guild-icon image picker. Each test builds a fresh activity through
 * M2Deneme.ac, then feeds fake state through Robolectric shadows, a local HttpServer or
 * content-resolver streams. It checks return codes, files under getFilesDir and view state.
 */
package com.talnedor.metin2;

import static com.talnedor.metin2.M2Deneme.ac;
import static com.talnedor.metin2.M2Deneme.kok;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OyunCagrilariTest {

    @Test
    public void pilDurumu() {
        Metin2Activity a = ac(null).get();
        // Before any battery broadcast every field is -1, and the thermal status reads 0.
        assertEquals("-1 -1 -1 -1 -1 0 -1", a.pilDurumu()); // yalniz termal durum okunabilir
        a.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900).putExtra(BatteryManager.EXTRA_TEMPERATURE, 250)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        BatteryManager bm = a.getSystemService(BatteryManager.class);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -250000);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 3000000);
        shadowOf(a.getSystemService(PowerManager.class)).setCurrentThermalStatus(2);
        // Level is a percentage, 45 / 50 = 90; the current, voltage, temperature, thermal status
        // and charge counter pass through as set, and the fifth field reads 1 for a USB plug.
        assertEquals("90 -250000 3900 250 1 2 3000000", a.pilDurumu());
    }

    @Test
    public void bosAlan() {
        Metin2Activity a = ac(null).get();
        String yol = a.getFilesDir().getPath();
        assertTrue(a.bosAlan(yol) > 0);
        assertEquals(new File(yol).getUsableSpace(), a.bosAlan(yol));
        // A missing path gives 0, as File.getUsableSpace does, while null gives -1, so the two
        // cases can be told apart.
        assertEquals(0, a.bosAlan("/yok/boyle/bir/yer"));
        assertEquals(-1, a.bosAlan(null));
    }

    @Test
    public void kareHizi() {
        Metin2Activity a = ac(null).get();
        Display.Mode m = a.getWindowManager().getDefaultDisplay().getMode();
        int en = m.getPhysicalWidth(), boy = m.getPhysicalHeight();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, en, boy, 60),
            new Display.Mode(2, en, boy, 90), new Display.Mode(3, en, boy, 120), new Display.Mode(4, en + 1, boy, 144), new Display.Mode(5, en, boy, 48));
        // Only modes at the current resolution count: 144 Hz exists only at width en + 1, so a 144
        // request lands on 120 Hz (mode 3), and a 30 request lands on 60 Hz (mode 1), not on the
        // 48 Hz mode.
        int[][] durum = { { 90, 2 }, { 144, 3 }, { 30, 1 } };
        for (int[] d : durum) {
            a.kareHiziIste(d[0]);
            assertEquals(d[1], a.getWindow().getAttributes().preferredDisplayModeId);
        }
    }

    /**
     * Range header of the last request, written on the server's thread and read by the test
     * thread, hence volatile.
     */
    static volatile String sonAralik;

    @Test
    public void indir() throws Exception {
        Metin2Activity a = ac(null).get();
        byte[] veri = new byte[1000];
        // A varying byte pattern, so data written at a wrong offset fails the byte comparison.
        for (int i = 0; i < veri.length; i++) veri[i] = (byte) (i % 251);
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // /dosya Range'e uyar, /tam hep 200 ile tumunu verir
        s.createContext("/", x -> {
            String yol = x.getRequestURI().getPath();
            sonAralik = x.getRequestHeaders().getFirst("Range");
            // For "bytes=400-" stripping the non-digits leaves "400", the offset the reply starts
            // from.
            int bas = sonAralik != null && yol.equals("/dosya") ? Integer.parseInt(sonAralik.replaceAll("\\D", "")) : 0;
            int kod = yol.equals("/yok") ? 404 : yol.equals("/asim") ? 416 : bas > 0 ? 206 : 200;
            if (kod == 206) x.getResponseHeaders().add("Content-Range", "bytes " + bas + "-999/1000");
            // A length of -1 tells HttpServer the 404 and 416 replies have no body; otherwise the
            // body is the 1000 - bas bytes after the offset.
            x.sendResponseHeaders(kod, kod > 206 ? -1 : veri.length - bas);
            if (kod <= 206) x.getResponseBody().write(veri, bas, veri.length - bas);
            x.close();
        });
        s.start();
        String adres = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + s.getAddress().getPort();
        File f = new File(a.getFilesDir(), "paket.bin");
        String hedef = f.getPath();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // ilk rapor: saat 250 ms'yi gecmis
        try {
            // A full download returns 0, writes all 1000 bytes, and its first M2GUNCELLEME
            // progress line ends at 1000 per mille.
            assertEquals(0, a.indir(adres + "/dosya", hedef, 1000, 0, 1000, 1, 1));
            assertArrayEquals(veri, Files.readAllBytes(f.toPath()));
            assertTrue(ShadowLog.getLogsForTag("M2GUNCELLEME").get(0).msg.endsWith("binde 1000"));
            // tam dosya: istek gitmeden 0
            assertEquals(0, a.indir("yok://", hedef, 1000, 0, 0, 0, 0));

            // A 400-byte partial file resumes with Range "bytes=400-", and the 206 body is
            // appended to complete it.
            Files.write(f.toPath(), Arrays.copyOf(veri, 400));
            assertEquals(0, a.indir(adres + "/dosya", hedef, 1000, 0, 0, 0, 0));
            assertEquals("bytes=400-", sonAralik);
            assertArrayEquals(veri, Files.readAllBytes(f.toPath()));

            // When the server ignores Range and replies 200, the 400 stale bytes are replaced by
            // the full body rather than kept.
            Files.write(f.toPath(), new byte[400]);
            assertEquals(0, a.indir(adres + "/tam", hedef, 1000, 0, 0, 0, 0));
            assertArrayEquals(veri, Files.readAllBytes(f.toPath()));

            Files.write(f.toPath(), new byte[400]);
            // A 416 reply returns -1 and deletes the partial file.
            assertEquals(-1, a.indir(adres + "/asim", hedef, 1000, 0, 0, 0, 0));
            assertFalse(f.exists());

            // Declaring a size of 500 against the 1000-byte body returns -4 and removes the file.
            assertEquals(-4, a.indir(adres + "/dosya", hedef, 500, 0, 0, 0, 0));
            assertFalse(f.exists());
            // An unusable scheme gives -3 once a request is actually needed, and an HTTP error
            // status comes back as its code, 404 here.
            assertEquals(-3, a.indir("yok://x", hedef, 1000, 0, 0, 0, 0));
            assertEquals(404, a.indir(adres + "/yok", hedef, 1000, 0, 0, 0, 0));
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void guncellemeEkrani() {
        Metin2Activity a = ac(null).get();
        a.guncellemeDurumu(2, 1, 3, 50L << 20, 200L << 20, "");
        // The update panel is the root's last child; its card sits at index 2 and holds the title,
        // bar, percentage, details and store button at indices 1 to 5.
        ViewGroup panel = (ViewGroup) kok(a).getChildAt(kok(a).getChildCount() - 1);
        ViewGroup kart = (ViewGroup) panel.getChildAt(2);
        TextView baslik = (TextView) kart.getChildAt(1), yuzde = (TextView) kart.getChildAt(3),
            ayrinti = (TextView) kart.getChildAt(4), magaza = (TextView) kart.getChildAt(5);
        ProgressBar cubuk = (ProgressBar) kart.getChildAt(2);
        assertEquals("İNDİRİLİYOR", baslik.getText().toString());
        assertEquals("Dosya 1 / 3 · 50 / 200 MiB", ayrinti.getText().toString());
        // The bar counts in thousandths: 50 MiB of 200 gives 250, shown as %25.
        assertEquals(250, cubuk.getProgress());
        assertEquals("%25", yuzde.getText().toString());
        assertNotSame(Typeface.DEFAULT_BOLD, yuzde.getTypeface());

        // State 1 only checks for updates, so the bar is hidden.
        a.guncellemeDurumu(1, 0, 0, 0, 0, null);
        assertEquals("GÜNCELLEME DENETLENİYOR", baslik.getText().toString());
        assertEquals(View.GONE, cubuk.getVisibility());
        a.guncellemeDurumu(3, 0, 0, 0, 0, "ag yok");
        assertEquals("Güncelleme tamamlanamadı: ag yok", ayrinti.getText().toString());
        // With no byte counts, progress comes from steps: 3 of 4 gives %75.
        a.guncellemeDurumu(4, 3, 4, 0, 0, null);
        assertEquals("Adım 3 / 4", ayrinti.getText().toString());
        assertEquals("%75", yuzde.getText().toString());
        assertEquals(View.GONE, magaza.getVisibility());

        a.guncellemeDurumu(5, 0, 0, 0, 0, null);
        assertEquals("YENİ SÜRÜM VAR", baslik.getText().toString());
        assertEquals(View.VISIBLE, magaza.getVisibility());
        magaza.performClick();
        // The store link opens as a market URI first.
        assertEquals("market://details?id=com.talnedor.metin2", shadowOf(a).getNextStartedActivity().getDataString());
        // magaza uygulamasi yoksa web adresi
        String web = "https://play.google.com/store/apps/details?id=com.talnedor.metin2";
        // With activity checks on, the market URI no longer resolves to any app, so the same click
        // falls back to the registered web address.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "tarayici";
        ri.activityInfo.name = "Tarayici";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), ri);
        magaza.performClick();
        assertEquals(web, shadowOf(a).getNextStartedActivity().getDataString());

        // State 6 hides the card but keeps the panel shown; state 0 hides the whole panel.
        a.guncellemeDurumu(6, 0, 0, 0, 0, null);
        assertEquals(View.GONE, kart.getVisibility());
        assertEquals(View.VISIBLE, panel.getVisibility());
        a.guncellemeDurumu(0, 0, 0, 0, 0, null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * Asks for a 16x12 picture, checks that the pick is pending (state 1) right away, and returns
     * the recorded start for the result to be fed back.
     */
    static ShadowActivity.IntentForResult sec(Metin2Activity a) {
        Metin2Activity.resimSec(16, 12);
        assertEquals(1, Metin2Activity.resimDurum());
        return shadowOf(a).getNextStartedActivityForResult();
    }

    @Test
    public void loncaSimgesi() {
        Metin2Activity a = ac(null).get();
        ShadowActivity.IntentForResult i = sec(a);
        // The started intent is a chooser whose wrapped GET_CONTENT intent asks for any image
        // type.
        Intent ic = i.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, ic.getAction());
        assertEquals("image/*", ic.getType());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40x30 PNG is picked; the stored icon must come out scaled to the requested 16x12.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri u = Uri.parse("content://resim/1"), metin = Uri.parse("content://resim/2");
        shadowOf(a.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(a).receiveResult(i.intent, Activity.RESULT_OK, new Intent().setData(u));
        assertEquals(2, Metin2Activity.resimDurum());
        Bitmap b = BitmapFactory.decodeFile(new File(a.getFilesDir(), "upload/m2_lonca_simge.png").getPath());
        assertEquals(16, b.getWidth());
        assertEquals(12, b.getHeight());

        // A cancelled pick sets state 3, and content that does not decode as an image also ends in
        // state 3.
        shadowOf(a).receiveResult(sec(a).intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, Metin2Activity.resimDurum());
        shadowOf(a.getContentResolver()).registerInputStream(metin, new ByteArrayInputStream("resim degil".getBytes()));
        shadowOf(a).receiveResult(sec(a).intent, Activity.RESULT_OK, new Intent().setData(metin));
        assertEquals(3, Metin2Activity.resimDurum());
    }
}
