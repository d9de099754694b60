/*
 * Shows the notification for an outgoing call once the broadcast receiver has enqueued it.
 * createIntent packs the dialed number, update count and optional update JSON into extras, and
 * enqueue hands that intent to JobIntentService. onHandleWork unpacks it and posts the rest to the
 * handler. There the notification channel is created if missing, the contact is found by number in
 * Realm, and a plain or photo notification is posted; nothing is posted when no contact matches.
 */
package dalvovia.com.spokeomobile.service.outgoingcall;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import io.realm.Realm;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.util.ContactsUtils;
import dalvovia.com.spokeomobile.util.NotificationUtils;

/**
 * Posts the outgoing-call updates notification. The work in onHandleWork() is handed to a Handler created
 * when the service is constructed, so it runs on that thread's Looper.
 */
public class OutgoingCallsJobService extends JobIntentService
{
	private static String LOG_TAG = "OutgoingCallsJobService";
	private static String EXTRA_NUMBER = "number";
	private static String EXTRA_UPDATE_COUNT = "updateCount";
	private static String EXTRA_CONTACT_JSON = "contactJSON";
	/**
	 * Android constructs services on the app's main thread, so work posted to this handler runs
	 * there.
	 */
	final Handler handler = new Handler();
	@Override
	protected void onHandleWork(Intent intent)
	{
		Log.d(LOG_TAG, "onHandleWork");
		// Missing extras give null for the strings and 0 for the count.
		final String number = intent.getStringExtra(EXTRA_NUMBER);
		final int updateCount = intent.getIntExtra(EXTRA_UPDATE_COUNT, 0);
		final String contactJSON = intent.getStringExtra(EXTRA_CONTACT_JSON);
		// post returns at once, so onHandleWork finishes before the notification is built.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				String CHANNEL_ID = getString(R.string.notification_updates_id);// The id of the channel.
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				NotificationCompat.Builder builder;
				// The channel is created only when absent, with the same id, high importance and
				// vibration pattern that IntervalUpdatesBroadcastReceiver uses.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
					if (notificationChannel == null) {
						String CHANNEL_NAME = getString(R.string.notification_updates_name);// The user-visible name of the channel.
						int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
						notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
						notificationChannel.enableVibration(true);
						notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
						notificationManager.createNotificationChannel(notificationChannel);
					}

					builder = new NotificationCompat.Builder(OutgoingCallsJobService.this, CHANNEL_ID);
					builder.setDefaults(NotificationCompat.DEFAULT_ALL);
					builder.setSmallIcon(R.drawable.small_logo);
					// This branch reads R.color.blue through ContextCompat.getColor, while the
					// pre-O branch calls Resources.getColor directly.
					int color = ContextCompat.getColor(OutgoingCallsJobService.this, R.color.blue);
					builder.setColor(color);
					builder.setAutoCancel(true);
					builder.setWhen(0L);
				} else {
					builder = new NotificationCompat.Builder(OutgoingCallsJobService.this, CHANNEL_ID);
					builder.setDefaults(NotificationCompat.DEFAULT_ALL);
					// Without channels, priority is set on the builder instead of through channel
					// importance.
					builder.setPriority(NotificationCompat.PRIORITY_MAX);
					builder.setSmallIcon(R.drawable.small_logo);
					builder.setColor(getResources().getColor(R.color.blue));
					builder.setAutoCancel(true);
					builder.setWhen(0L);
				}
				Log.d(LOG_TAG, "Notification builder done");

				Realm realm = ModelManager.getInstance().openRealm(getBaseContext());
				// The contact is looked up again by the number the receiver used; with no match,
				// no notification is posted.
				Contact contact = ModelManager.getContactForNumber(number,getBaseContext(), realm);
				if(contact != null)
				{
					try
					{
						// Tapping opens the contact, with the dialed number passed to
						// setContentIntent.
						NotificationUtils.setContentIntent(contact, number, builder, OutgoingCallsJobService.this);
						Bitmap pictureBitmap = ContactsUtils.loadContactPhoto(contact.getExternalId(),getBaseContext());
						if (pictureBitmap == null)
						{
							NotificationUtils.showNotification(builder, contact, updateCount, contactJSON, notificationManager,getBaseContext(), getResources());
							Log.d(LOG_TAG, "sendNotificationNoPicture");
						}
						else
						{
							NotificationUtils.showImageNotification(pictureBitmap, builder, contact, updateCount, contactJSON, notificationManager);
							Log.d(LOG_TAG, "sendNotificationWithPicture");
						}
					}
					catch(Throwable ex)
					{
						// The Realm is closed before rethrowing, because the close after the if
						// block would be skipped.
						realm.close();
						throw ex;
					}
				}
				realm.close();
			}
		});
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d(LOG_TAG, "onDestroy");
	}
	static void enqueue(Context context, Intent work)
	{
		Log.d(LOG_TAG, "enqueueWork");
		// JobIntentService needs the same job id for all work enqueued for one service class; 100
		// is that id here.
		JobIntentService.enqueueWork(context, OutgoingCallsJobService.class, 100, work);
	}
	/**
	 * The extra keys must match the ones read back in onHandleWork().
	 */
	public static Intent createIntent(Context context, String number, int updateCount, String contactJSON)
	{
		// contactJSON may be null; it is stored as a null extra and read back as null.
		Intent i = new Intent(context, OutgoingCallsJobService.class);
		i.putExtra(EXTRA_NUMBER, number);
		i.putExtra(EXTRA_UPDATE_COUNT, updateCount);
		i.putExtra(EXTRA_CONTACT_JSON, contactJSON);
		return i;
	}
}
