/*
 * Receives push messages and turns their data payload into a system notification whose tap opens a
 * screen of the app. onMessageReceived reads the title, body and optional action keys from the
 * data map and chooses one of two sendNotification overloads: with no action the tap opens
 * HomeScreen, and with an action the string picks the target activity. Both overloads post with
 * notification id 0, so a new message replaces the previous notification instead of stacking
 * beside it. onNewToken only logs the refreshed token.
 */
package com.lanlano.biola.skrin_ad;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static final int channelId = 7;
    private static final String TAG = "FCM Service";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the data payload is read here; the title and body come from the "title" and "body"
        // keys and may be null if the sender omits them.
        Map<String, String> data = remoteMessage.getData();
        // A missing "action" key, or one mapped to null, falls back to the two-argument overload,
        // so the four-argument overload is only called with a non-null action.
        if (data.get("action") == null) {
            sendNotification(data.get("body"), data.get("title"));
        } else {
            sendNotification(data.get("body"), data.get("title"), data.get("action"), null);
        }
    }

    public void sendNotification(String messageBody, String title) {
        Intent intent = new Intent(this, HomeScreen.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing HomeScreen in the task to the front and
        // closes the activities above it, instead of starting a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once, so the tap action works a
        // single time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "my_channel_03")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.new_logo))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 0 is also used by the other overload, so any earlier notification from this service
        // is replaced.
        notificationManager.notify(0, notificationBuilder.build());
    }

    //open new activity
    public void sendNotification(String messageBody, String title, String action, String ghhg) {

        // HomeScreen is the default target and stays the target for any action string not matched
        // below; for example, "payout" opens PayoutHistory and "news" opens HomeScreen.
        Intent intent = new Intent(getApplicationContext(), HomeScreen.class);
        if (action.equals("reward")) {
            intent = new Intent(getApplicationContext(), Reward.class);
        } else if (action.equals("referral")) {
            intent = new Intent(getApplicationContext(), ReferralHistory.class);
        } else if (action.equals("payout")) {
            intent = new Intent(getApplicationContext(), PayoutHistory.class);
        } else if (action.equals("reward_history")) {
            intent = new Intent(getApplicationContext(), RewardHistory.class);
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The flag is added after the target is chosen, so it applies to whichever activity
            // was picked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bitmap bitmap_image = BitmapFactory.decodeResource(this.getResources(), R.drawable.new_logo);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setLargeIcon(bitmap_image)
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent);

            // Notification channels exist only from Android O (API 26). The channel is registered
            // again on every message; re-registering an existing id keeps the importance it was
            // first created with.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channel_id="my_channel_02";
                CharSequence channel_name="My new Channel";
                int importance= NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel notificationchannel=
                        new NotificationChannel(channel_id,channel_name,importance);
                manager.createNotificationChannel(notificationchannel);
                notificationBuilder.setChannelId(channel_id);
            }

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onNewToken(String s) {
        //takes token
        super.onNewToken(s);
        // The token is only written to the log at error level; it is not stored or sent anywhere
        // in this method.
        Log.e("NEW_TOKEN", s);
    }
}
