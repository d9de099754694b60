/*
 * Handles incoming push messages according to the type read from the data payload. A Message type
 * posts a system notification built from the message's notification part, on a high-importance
 * channel that is created when it is missing, and tapping it opens the app's launch activity. A
 * Url type starts the activity intent built from the data, and any other type is ignored.
 */
package dalvovia.com.spokeomobile.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.util.NotificationUtils;

public class FCMService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        switch (NotificationUtils.getType(message.getData())) {
            case Message:
                RemoteMessage.Notification notification = message.getNotification();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Without a notification part or the system service there is nothing to show, so
                // the message is dropped.
                if (notification == null || notificationManager == null) return;
                // From Android O a notification goes only to a channel that exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && notificationManager.getNotificationChannel(getString(R.string.notification_news_id)) == null) {
                    notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.notification_news_id),
                            getString(R.string.notification_news_name), NotificationManager.IMPORTANCE_HIGH));
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.notification_news_id));
                builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setSmallIcon(R.drawable.small_logo);
                builder.setContentTitle(notification.getTitle());
                builder.setContentText(notification.getBody());
                // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
                // PendingIntent, and FLAG_IMMUTABLE is required by newer Android versions.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                builder.setAutoCancel(true);
                builder.setWhen(0L);
                // A random id from 0 to 999998 keeps a new notification from usually replacing an
                // earlier one, though equal ids can still collide.
                notificationManager.notify(new Random().nextInt(999999), builder.build());
                break;
            case Url:
                Intent intent = NotificationUtils.getIntent(this, message.getData());
                if (intent != null) {
                    // A service has no task of its own, so the activity must start with NEW_TASK,
                    // and setFlags replaces any flags the intent already had.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            default:
                return;
        }
    }
}
