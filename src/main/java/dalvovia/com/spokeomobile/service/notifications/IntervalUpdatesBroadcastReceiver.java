/*
 * Waits for a phone call to end and then posts notifications about contact updates. onReceive
 * registers one static CallStateListener for call-state changes. When a call with a number goes
 * idle, showUpdatesNotification makes sure the notification channel exists, builds a builder and
 * asks UpdatesService to check for updates. The UpdatesNotificationCallback it passes holds that
 * builder, manager and channel name. On a non-empty result it schedules a DelayedSendRunnable five
 * seconds later, which posts either one summary or one notification per record. The static
 * notifying flag keeps checks from overlapping.
 */
package dalvovia.com.spokeomobile.service.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import io.realm.Realm;

import java.util.ArrayList;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.api.ApiEndpoints;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.data.model.UpdateEntry;
import dalvovia.com.spokeomobile.data.model.UpdateRecord;
import dalvovia.com.spokeomobile.service.UpdatesService;
import dalvovia.com.spokeomobile.util.ContactsUtils;
import dalvovia.com.spokeomobile.util.NotificationUtils;

public class IntervalUpdatesBroadcastReceiver extends BroadcastReceiver
{
	static String logTag = "IntervalUpdatesBR";
	/**
	 * One listener serves every instance of this receiver, so each broadcast passes the same
	 * object to listen().
	 */
	private static PhoneStateListener phoneStateListener;
	/**
	 * Set by onReceive; the listeners read it through the receiver instance they were built with.
	 */
	Context context;
	/**
	 * True from the start of showUpdatesNotification until checkForUpdates returns; a call made in
	 * that span returns without doing anything.
	 */
	static boolean notifying = false;
	/**
	 * Carries what showUpdatesNotification built to where the results arrive, so every
	 * notification in one round reuses the same builder, manager and channel name.
	 */
	static class UpdatesNotificationCallback implements UpdatesService.UpdatesCallback
	{
		final CallStateListener callStateListener;
		final NotificationManager manager;
		final NotificationCompat.Builder builder;
		final String channelName;
		UpdatesNotificationCallback(CallStateListener callStateListener, NotificationManager manager, NotificationCompat.Builder builder, String channelName)
		{
			this.callStateListener = callStateListener;
			this.manager = manager;
			this.builder = builder;
			this.channelName = channelName;
		}
		@Override
		public void onUpdates(ArrayList<UpdateRecord> updateRecords)
		{
			// An empty list posts nothing, and onNoUpdates does nothing either.
			if(updateRecords.size() > 0)
			{
				postDelayedSend(updateRecords);
			}
		}
		void postDelayedSend(ArrayList<UpdateRecord> updateRecords)
		{
			// new Handler() binds to the calling thread's Looper, so onUpdates must run on a
			// thread that has one; the runnable fires there after 5000 ms.
			new Handler().postDelayed(new DelayedSendRunnable(this, updateRecords), 5000L);
		}
		@Override
		public void onNoUpdates(ArrayList<UpdateEntry> updateEntries)
		{

		}
		static class DelayedSendRunnable implements Runnable
		{
			final UpdatesNotificationCallback callback;
			final ArrayList<UpdateRecord> updates;
			DelayedSendRunnable(UpdatesNotificationCallback callback, ArrayList<UpdateRecord> updates)
			{
				this.callback = callback;
				this.updates = updates;
			}
			@Override
			public void run()
			{
				// Four or more records give one summary notification instead of individual ones: 4
				// records post "There are 4 updates! Check them out ASAP", while 3 records post
				// three notifications.
				if(updates.size() > 3)
				{
					String updateTitle = "There are " + updates.size() + " updates! Check them out ASAP";
					NotificationUtils.showSimpleNotification(callback.builder, callback.manager, callback.callStateListener.receiver.context, updateTitle, callback.channelName);
				}
				else
				{
					for (int i = 0; i < updates.size(); i++)
					{
						final UpdateRecord updateRecord = updates.get(i);

						// Each record gets its own Realm, closed in finally even when the lookup
						// or posting throws.
						final Realm realm = ModelManager.getInstance().openRealm(callback.callStateListener.receiver.context);
						try
						{
							callback.callStateListener.showNotification(updateRecord, callback.builder, callback.manager, realm);
						}
						finally
						{
							realm.close();
						}
					}
				}
			}
		}
	}
	/**
	 * Besides reacting to call states, it builds the per-record notifications, using the
	 * receiver's context for every lookup and resource.
	 */
	static class CallStateListener extends PhoneStateListener
	{
		final IntervalUpdatesBroadcastReceiver receiver;
		CallStateListener(IntervalUpdatesBroadcastReceiver receiver)
		{
			this.receiver = receiver;
		}
		void showNotification(UpdateRecord updateRecord, NotificationCompat.Builder builder, NotificationManager notificationManager, Realm realm)
		{
			// The record's cid is tried first as a connection id, then as a contact id.
			Contact contact = ModelManager.getContactByConnectionId(updateRecord.getCid(), receiver.context, realm);
			if(contact == null)
			{
				contact = ModelManager.getContactByContactId(updateRecord.getCid(), receiver.context, realm);
			}
			// With no matching contact, the notification opens the record's link through the login
			// intent and shows only the update count.
			if(contact == null)
			{
				NotificationUtils.setLoginContentIntent(updateRecord.getLink(), builder, receiver.context);
				String updateTitle = "There are " + updateRecord.getUpdateCount() + " updates!";
				NotificationUtils.showSimpleNotification(builder, notificationManager, receiver.context, updateTitle, updateRecord.getName());
			}
			else
			{
				try
				{
					// Even when a contact is found, a record without a cid opens the link instead
					// of the contact.
					if(updateRecord.hasCid())
					{
						NotificationUtils.setContentIntent(contact, updateRecord.getName(), builder, receiver.context);
					}
					else
					{
						NotificationUtils.setLoginContentIntent(updateRecord.getLink(), builder, receiver.context);
					}
					String json = updateRecord.toDisplayString();
					// A contact with no photo gets the plain notification; otherwise the photo is
					// shown in it.
					Bitmap pictureBitmap = ContactsUtils.loadContactPhoto(contact.getExternalId(), receiver.context);
					if(pictureBitmap == null)
					{
						NotificationUtils.showNotification(builder, contact,updateRecord.getUpdateCount(), json, notificationManager, receiver.context, receiver.context.getResources());
					}
					else
					{
						NotificationUtils.showImageNotification(pictureBitmap, builder, contact, updateRecord.getUpdateCount(), json, notificationManager);
					}
				}
				catch(Exception ex)
				{
					// Errors are logged and swallowed, so in the per-record loop one failing
					// record does not stop the rest.
					Log.e(logTag, "Notification error: " + ex.toString());
					ex.printStackTrace();
				}
			}
		}
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			Log.d(logTag, "state: " + state);
			// Events without a number are only logged, so an idle state reported with no number
			// triggers nothing.
			if (!TextUtils.isEmpty(incomingNumber))
			{
				switch (state)
				{
					case TelephonyManager.CALL_STATE_RINGING:
						Log.d(logTag, "call state ringing");
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						Log.d(logTag, "call state offhook");
						break;
					// Only idle with a number starts the update check; ringing and off-hook are
					// just logged.
					case TelephonyManager.CALL_STATE_IDLE:
						Log.d(logTag, "call state idle");
						showUpdatesNotification();
						break;
				}
			}
			else
			{
				Log.d(logTag, "no incoming number");
			}
		}
		void showUpdatesNotification()
		{
			// notifying is static, so the guard covers every listener instance in the process.
			if(notifying)
			{
				return;
			}
			String CHANNEL_ID = receiver.context.getString(R.string.notification_updates_id);// The id of the channel.
			String CHANNEL_NAME = receiver.context.getString(R.string.notification_updates_name);// The user-visible name of the channel.
			notifying = true;
			UpdatesService updatesService = new UpdatesService(receiver.context);
			NotificationManager notificationManager = (NotificationManager)receiver.context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder;
			// On Android O and later the channel is created only when absent, with high importance
			// and vibration, and reused after that.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
				if (notificationChannel == null)
				{
					int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
					notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
					notificationChannel.enableVibration(true);
					notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
					notificationManager.createNotificationChannel(notificationChannel);
				}

				builder = new NotificationCompat.Builder(receiver.context, CHANNEL_ID);
				builder.setDefaults(NotificationCompat.DEFAULT_ALL);
				builder.setSmallIcon(R.drawable.small_logo);
				builder.setAutoCancel(true);
				builder.setWhen(0L);
			}
			else
			{
				// Before O there are no channels. This branch differs only by the extra setPriority call.
				builder = new NotificationCompat.Builder(receiver.context, CHANNEL_ID);
				builder.setDefaults(NotificationCompat.DEFAULT_ALL);
				builder.setPriority(NotificationCompat.PRIORITY_MAX);
				builder.setSmallIcon(R.drawable.small_logo);
				builder.setAutoCancel(true);
				builder.setWhen(0L);
			}
			// The builder made here is handed to every notification this check produces, so one
			// round reuses a single builder.
			UpdatesNotificationCallback updatesCallback = new UpdatesNotificationCallback(this, notificationManager, builder, CHANNEL_NAME);
			updatesService.checkForUpdates(updatesCallback);
			// The flag is cleared as soon as checkForUpdates returns, not when the delayed
			// notifications are posted.
			notifying = false;
		}
	}
	private PhoneStateListener createListener()
	{
		return new CallStateListener(this);
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Stored for the listener, which reaches the context through the receiver instance that
		// created it.
		this.context = context;
		// The request URLs need the host setting, even when no screen has run in this process.
		ApiEndpoints.init(context);
		// Created only on the first broadcast in the process; it keeps a reference to the receiver
		// instance of that broadcast.
		if(phoneStateListener == null)
		{
			phoneStateListener = createListener();
		}
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Registration happens on every broadcast, always with the same listener object.
		telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
}
