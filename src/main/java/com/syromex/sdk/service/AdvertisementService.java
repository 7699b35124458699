/*
 * Runs one notification-ad fetch per start. It reads the publisher id from the starting intent,
 * builds request fields for the two notification ad types and runs RetrieveAdTask. When the task
 * posts its result on the main thread, the retrieved ad and its image become a status bar
 * notification, and the service stops for that start id. Each start stands alone and is not
 * redelivered if the process dies.
 */
package com.syromex.sdk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.syromex.apps.android.core.baseutils.logging.Logger;
import com.syromex.sdk.data.Advertisement;
import com.syromex.sdk.data.MotilityServiceAccessType;
import com.syromex.sdk.tasks.RetrieveAdTask;
import com.syromex.sdk.utils.AdvertisementManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Started by the alarm that MotilityServiceRequester schedules: fetches one notification ad and
 * shows it in the status bar. Tapping the notification opens the ad's click url.
 */
public class AdvertisementService extends Service {

    private static final String TAG = AdvertisementService.class.getSimpleName();

    private static final String CHANNEL_ID = "motility_ads";

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The intent may be null, which counts as a missing id.
        final String publisherId = (intent != null) ? intent.getStringExtra("motilityNetworkAppIdentifier") : null;
        if (TextUtils.isEmpty(publisherId)) {
            Logger.e(TAG, "Motility - AdvertisementService started without publisher id");
            // stopSelf with this start id stops the service only if no later start has arrived in
            // the meantime.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final List<MotilityServiceAccessType> adTypes = new ArrayList<MotilityServiceAccessType>();
        adTypes.add(MotilityServiceAccessType.TEXTNOTIFICATION);
        adTypes.add(MotilityServiceAccessType.BANNERNOTIFICATION);
        // No keywords, page, user data or custom fields are sent, and testmode is false.
        final List<NameValuePair> params = AdvertisementManager.createRequestData(null, adTypes, null, null, false, publisherId, this, null);

        final RetrieveAdTask task = new RetrieveAdTask() {
            @Override
            protected void onPostExecute(final Drawable result) {
                super.onPostExecute(result);
                // showNotification itself handles a missing ad, and an image that is missing or
                // not a bitmap.
                showNotification(getRetrievedAd(), result);
                // The stop waits until after the notification attempt, so the service stays alive
                // across the asynchronous fetch.
                stopSelf(startId);
            }
        };
        task.execute(params.toArray(new NameValuePair[params.size()]));
        // Not sticky: if the process is killed, the service is not restarted to retry.
        return START_NOT_STICKY;
    }

    @SuppressWarnings("deprecation")
    private void showNotification(final Advertisement ad, final Drawable image) {
        // Without a click url the notification would have nothing to open, so none is shown.
        if (ad == null || TextUtils.isEmpty(ad.getClickUrl())) {
            Logger.e(TAG, "Motility - no advertisement found");
            return;
        }
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder builder;
        // From API 26 a notification needs a channel; creating one that already exists is
        // harmless, so this runs every time.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Ads", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        final Intent click = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getClickUrl()));
        // A PendingIntent fires outside any activity, so the view intent needs its own task.
        click.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE is required by newer platform versions, which demand that every
        // PendingIntent declares its mutability.
        builder.setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(ad.getAdText())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, click, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Only bitmap images can serve as the large icon; other drawables leave the default.
        if (image instanceof BitmapDrawable) {
            builder.setLargeIcon(((BitmapDrawable) image).getBitmap());
        }
        // The id is fixed for this class, so a new ad notification replaces the previous one
        // instead of stacking.
        manager.notify(TAG.hashCode(), builder.getNotification());
        Logger.i(TAG, "Motility - notification advertisement shown");
    }
}
