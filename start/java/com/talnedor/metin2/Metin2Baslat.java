/*
 * Runs one full lifecycle the way a device would: builds the activity through M2Deneme.ac and
 * plays the SurfaceView callbacks by hand. It then pauses, starts any requested foreground
 * service, stops, finishes and destroys. Log output goes to standard output, so the game's lines
 * can be read on the console. The surface changes straight to mIstenenEn x mIstenenBoy, the buffer
 * size the activity asked for.
 */
package com.talnedor.metin2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Baslatici: uygulamayi Robolectric'te, bir kullanicinin baslattigi gibi calistirir.
 * Istege bagli -Dm2args="..." (hata ayiklanabilir derleme gibi kurar) ve -Dm2.arkaplandasur=true
 * (oyunun arka planda surme ayari). Hicbir sey denetlemez; adi README'nin test komutunun onu
 * calistirmasini engeller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-xxhdpi") // 2400x1080, 480 dpi bir telefon
public class Metin2Baslat {

    @Test
    public void baslat() {
        ShadowLog.stream = System.out;
        // bildirimdeki android:enableOnBackInvokedCallback'in yerine
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        ActivityController<Metin2Activity> denetci = M2Deneme.ac(System.getProperty("m2args"));

        // SurfaceView'in yaptigi gibi: yuzey olusur, sonra istenen tampon olcusuyle degisir
        Metin2Activity.M2Yuzey yuzey = (Metin2Activity.M2Yuzey) M2Deneme.kok(denetci.get()).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder tutucu = shadowOf(yuzey).getFakeSurfaceHolder();
        // surfaceCreated goes to every registered callback before the size change, the same order
        // a SurfaceView uses.
        for (SurfaceHolder.Callback geri : tutucu.getCallbacks()) geri.surfaceCreated(tutucu);
        tutucu.emitSurfaceChanged(PixelFormat.RGBA_8888, yuzey.mIstenenEn, yuzey.mIstenenBoy);
        M2Deneme.bosalt();

        denetci.pause();
        // istenen on plan hizmetini sistemin yaptigi gibi baslat
        Intent hizmet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric only records startService, so the service is built and given startCommand
        // here; with no background setting no service was requested and this step is skipped.
        if (hizmet != null) Robolectric.buildService(M2ArkaPlanHizmeti.class, hizmet).create().startCommand(0, 1);
        denetci.stop();
        // finish() comes before destroy because only a finished activity ends the process, as
        // yalnizBitinceSurecKapanir checks.
        denetci.get().finish();
        denetci.destroy();
    }
}
