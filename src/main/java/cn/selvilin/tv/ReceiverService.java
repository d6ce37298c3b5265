/*
 * Runs the receiver as a sticky foreground service. onCreate registers a low-importance channel,
 * posts an ongoing notification that reopens MainActivity, promotes the service to the foreground,
 * and then starts the shared core; onDestroy stops that core. pinNeedsForeground reposts under the
 * same channel and id to swap the text while a pin is awaited.
 */
package cn.selvilin.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * 接收服务。以常驻通知把进程提升为前台 Service,并随服务启停接收核心;
 * 等待 pin 时更新通知文字。
 */
public class ReceiverService extends Service {
    static final String CHANNEL_ID = "receiver";
    static final int NOTIF_ID = 42;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // If there is no manager, channel creation is skipped, but the notification is still built
        // and startForeground still runs.
        if (nm != null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(getString(R.string.notif_channel_desc));
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(this, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and an equal intent match the ones in pinNeedsForeground, so both calls
        // resolve to the same PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_IMMUTABLE);
        Notification notif = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.notif_text))
            .setContentIntent(pi)
            .setOngoing(true)
            .build();
        // Promotion happens before the core starts, so the service is already in the foreground
        // while the core runs.
        startForeground(NOTIF_ID, notif);
        ReceiverCoreHolder.get(this).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // starts the core again.
        return START_STICKY;
    }

    /** 等待 pin 时把常驻通知换成 pin 提示文字。 */
    static void pinNeedsForeground(Context ctx) {
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        PendingIntent pi = PendingIntent.getActivity(ctx, 0,
            new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
        // Reusing NOTIF_ID replaces the foreground notification in place rather than adding a
        // second one.
        nm.notify(NOTIF_ID, new Notification.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText(ctx.getString(R.string.airplay_pin_foreground))
            .setContentIntent(pi).setOngoing(true).build());
    }

    @Override
    public void onDestroy() {
        // The core is stopped before super.onDestroy, while the service context is still live.
        ReceiverCoreHolder.get(this).stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
