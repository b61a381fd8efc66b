/*
 * Runs a foreground service that keeps an ongoing low-importance notification posted and holds a
 * partial wake lock for as long as it runs. Each start makes sure the notification channel exists,
 * builds a notification whose tap brings Metin2Activity forward, promotes the service with
 * startForeground, and takes the lock only once. onDestroy releases the lock; the lock field is
 * the only state the two callbacks share.
 */
package com.talnedor.metin2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Ön plan hizmeti: kalıcı bir bildirimle uygulama sürecini ön planda tutar ve
 * kısmi WakeLock ile ekran kapalıyken CPU'yu uyanık tutar.
 */
public class M2ArkaPlanHizmeti extends Service {

    static final String KANAL = "m2_arka_plan";

    private PowerManager.WakeLock mKilit;

    @Override
    public int onStartCommand(Intent intent, int bayrak, int baslangicId) {
        NotificationManager nm =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only when it is absent, so repeated starts reuse it; a null
        // manager skips creation.
        if (nm != null && nm.getNotificationChannel(KANAL) == null) {
            nm.createNotificationChannel(new NotificationChannel(
                KANAL,
                getString(R.string.m2_arka_kanal),
                NotificationManager.IMPORTANCE_LOW));
        }

        Intent gel = new Intent(this, Metin2Activity.class);
        // These flags bring an existing activity instance forward instead of stacking a new one on
        // top.
        gel.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                   | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(
            this, 0, gel,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b = new Notification.Builder(this, KANAL);
        b.setContentTitle(getString(R.string.app_name))
         .setContentText(getString(R.string.m2_arka_bildirim))
         .setSmallIcon(android.R.drawable.stat_notify_sync)
         .setContentIntent(pi)
         .setOngoing(true);
        // The fixed id 1 means each later start replaces the same notification rather than adding
        // another.
        startForeground(1, b.build());

        // Later starts skip this block; since the lock is not reference-counted, one release frees
        // it however often acquire ran.
        if (mKilit == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                mKilit = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "metin2:arkaplan");
                mKilit.setReferenceCounted(false);
                mKilit.acquire();
            }
        }
        Log.i("M2YASAM", "on plan hizmeti basladi (bildirim + kismi uyanik kilit "
            + (mKilit != null && mKilit.isHeld()) + ")");
        // If the system kills the process, the service is not recreated until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mKilit != null && mKilit.isHeld()) mKilit.release();
        // Clearing the field lets a later start acquire a fresh lock.
        mKilit = null;
        Log.i("M2YASAM", "on plan hizmeti durdu");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
