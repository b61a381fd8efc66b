/*
 * Builds the app's activity under Robolectric from a launcher intent and returns the controller
 * after setup, with the game's main thread awaited and the main looper drained. A non-null string
 * also goes in as the m2args extra and marks the app debuggable first. bosalt is the shared wait
 * step, and oyun runs it before gathering messages tagged SDL or M2OYUN, so tests read the game's
 * replies only after they have landed. kok reaches the first child of the content frame.
 */
package com.talnedor.metin2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Testlerin ve Metin2Baslat'in ortak baslaticisi: uygulamayi baslaticinin niyetiyle acar. */
public final class M2Deneme {
    /** args null degilse hata ayiklanabilir derleme gibi kurar ve m2args olarak verir. */
    public static ActivityController<Metin2Activity> ac(String args) {
        Intent giris = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), Metin2Activity.class);
        if (args != null) {
            giris.putExtra("m2args", args);
            // The flag goes on the shared application info before setup, so the activity sees a
            // debuggable app from its first callback, and nothing shown clears it.
            RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        ActivityController<Metin2Activity> d = Robolectric.buildActivity(Metin2Activity.class, giris).setup();
        bosalt();
        return d;
    }

    /** SDL'nin ana is parcacigini bekler, ana donguyu bosaltir. */
    public static void bosalt() {
        // Each SDLThread is joined for at most ten seconds; one still running after that is left
        // alone and the looper is idled anyway.
        for (Thread is : Thread.getAllStackTraces().keySet())
            if (is.getName().equals("SDLThread")) try { is.join(10000); } catch (InterruptedException e) {}
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** SDL ve oyun vekillerinin gunlugu. */
    public static List<String> oyun() {
        bosalt();
        List<String> l = new ArrayList<>();
        for (ShadowLog.LogItem g : ShadowLog.getLogs())
            if (g.tag.equals("SDL") || g.tag.equals("M2OYUN")) l.add(g.msg);
        return l;
    }

    public static ViewGroup kok(Metin2Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }
}
