/*
 * Finds the contact after an outgoing call ends and queues an updates notification for it.
 * onReceive registers a static OutgoingCallStateListener, which treats an off-hook state not
 * preceded by ringing as an outgoing call. When that call goes idle, the contacts permission is
 * granted and the user is not a free user, it finds the contact for the number and, if not hidden,
 * asks RestClient for updates. UpdatesResponseListener drops social updates and compares the count
 * with the contact's stored unread count. If the count grew, it saves it and enqueues
 * OutgoingCallsJobService with the number, the count and, for a single update, its JSON.
 */
package dalvovia.com.spokeomobile.service.outgoingcall;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.ApiEndpoints;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;

public class OutgoingBroadcastReceiver extends BroadcastReceiver
{
	static String logTag = "OutgoingBroadcastRecvr";
	/**
	 * Shared by all instances; created on the first broadcast and registered again on each later
	 * one.
	 */
	private static PhoneStateListener phoneStateListener;
	Context context;
	/**
	 * Holds the last intent handed to OutgoingCallsJobService.enqueue.
	 */
	Intent outgoingIntent;
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(logTag, "OutgoingBroadcastReceiver onReceive");
		this.context = context;
		// The request URLs need the host setting, even when no screen has run in this process.
		ApiEndpoints.init(context);
		if(phoneStateListener == null)
		{
			phoneStateListener = createListener();
		}

		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	private PhoneStateListener createListener()
	{
		return new OutgoingCallStateListener(this);
	}
	static class OutgoingCallStateListener extends PhoneStateListener
	{
		final OutgoingBroadcastReceiver receiver;

		OutgoingCallStateListener(OutgoingBroadcastReceiver receiver)
		{
			this.receiver = receiver;
		}
		/**
		 * These two flags classify a call: a ring before off-hook marks it incoming, off-hook with
		 * no ring marks it outgoing.
		 */
		private boolean wasOffhook = false;
		private boolean wasRinging = false;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			Log.d(logTag, "OutgoingBroadcastReceiver state is: " + state);
			switch (state) {
				// Trace: an outgoing call is OFFHOOK then IDLE, which sets wasOffhook and then
				// requests; an incoming call is RINGING, OFFHOOK, IDLE, where wasOffhook stays
				// false and nothing is requested.
				case TelephonyManager.CALL_STATE_IDLE:
					// wasRinging is reset before the check, so a ringing call is excluded only
					// because wasOffhook was never set at OFFHOOK.
					wasRinging = false;
					if(shouldRequestUpdates())
					{
						// wasOffhook is cleared here and after every IDLE below, so a call that
						// failed these checks is not taken for an outgoing one later.
						wasOffhook = false;
						// The result of PhoneFormatUtils.lastTenDigits is used for the lookup and
						// passed on to the job.
						final String number = PhoneFormatUtils.lastTenDigits(incomingNumber);
						final Realm realm = ModelManager.getInstance().openRealm(receiver.context);
						try
						{
							final Contact contact = ModelManager.getContactForNumber(number, receiver.context, realm);
							if(contact != null)
							{
								final long connectionId = contact.getConnectionId();
								// Hidden contacts never trigger a request.
								if(!contact.isHidden())
								{
									Log.d(logTag, "starting notification service with connection ID: " + connectionId);
									requestUpdates(connectionId, number);
								}
							}
							else
							{
								Log.d(logTag, "can't find a contact in realm for the dialed number");
							}
						}
						catch(Exception ex)
						{
							// Lookup errors are logged at debug level, and the Realm is still
							// closed in finally.
							Log.d(logTag, ex.toString());
						}
						finally
						{
							realm.close();
						}
					}
					wasOffhook = false;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// Off-hook after ringing is an answered incoming call and leaves wasOffhook
					// false.
					if(!wasRinging)
					{
						wasOffhook = true;
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					wasRinging = true;
					break;
			}
		}
		private boolean shouldRequestUpdates()
		{
			// Without READ_CONTACTS, or for a free user, nothing is requested even for an outgoing
			// call.
			boolean permissionsOK = ContextCompat.checkSelfPermission(receiver.context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
			return  wasOffhook && !wasRinging && permissionsOK && !SettingsManager.isFreeUser(receiver.context);
		}
		private void requestUpdates(final long connectionId, final String number)
		{
			// The response arrives later through UpdatesResponseListener, which carries the
			// connection id and number forward.
			RestClient.getUpdates(connectionId, true, receiver.context, new UpdatesResponseListener(this, connectionId, number),
					new Response.ErrorListener()
					{
						@Override
						public void onErrorResponse(VolleyError ex)
						{

							boolean showError = true;
							// A status that ApiEndpoints.isRateLimited accepts is logged as
							// throttling instead of as a retrieve error; a failure with no network
							// response is logged as an error.
							if(ex.networkResponse != null && ApiEndpoints.isRateLimited(ex.networkResponse.statusCode))
							{
								Log.e(logTag, "Throttling limit was hit.  Updates requests denied.  " + ex);
								showError = false;
							}
							if(showError)
							{
								Log.e(logTag, "Outgoing broadcast receiver retrieve updates error: " + ex);
							}
						}
					});
		}
		/**
		 * Returns a new array without the entries whose category is "social"; null input gives an
		 * empty array. Example: categories social, court, social yield a one-element array.
		 */
		final JSONArray filterSocialUpdates(JSONArray allUpdates)
		{
			try
			{
				final JSONArray filtered = new JSONArray();
				if(allUpdates != null)
				{
					for(int i=0;i<allUpdates.length();i++)
					{
						final JSONObject obj = allUpdates.getJSONObject(i);
						// obj.get throws JSONException when "category" is absent, and then the
						// whole result is empty, not just that entry dropped.
						if(!"social".equals(obj.get("category")))
						{
							filtered.put(obj);
						}
					}
				}
				return filtered;
			}
			catch(JSONException ex)
			{
				Log.e(logTag, "OutgoingBroadcastReceiver there was a JSON error: " + ex);
			}
			return new JSONArray();
		}
	}
	/**
	 * Handles the updates response for the connection id and dialed number captured when the
	 * request was made.
	 */
	static class UpdatesResponseListener implements Response.Listener<JSONObject>
	{
		final OutgoingBroadcastReceiver.OutgoingCallStateListener stateListener;
		final long connectionId;
		final String number;
		UpdatesResponseListener(final OutgoingBroadcastReceiver.OutgoingCallStateListener stateListener, final long connectionId, final String number)
		{
			this.stateListener = stateListener;
			this.connectionId = connectionId;
			this.number = number;
		}
		@Override
		public void onResponse(JSONObject updatesObj)
		{
			Log.d(logTag, "OutgoingBroadcastReceiver there are new updates");
			// A response without an "updates" array counts as zero updates.
			final JSONArray updates = stateListener.filterSocialUpdates(updatesObj.optJSONArray("updates"));
			final Realm realm = ModelManager.getInstance().openRealm(stateListener.receiver.context);
			try
			{
				final Contact contact = ModelManager.getContactByConnectionId(connectionId, stateListener.receiver.context, realm);
				final int updateCount = updates.length();
				// The contact's unread count holds the count last notified. With 2, three updates
				// notify and set it to 3, while two updates notify nothing.
				if(updateCount > contact.getUnreadCount())
				{
					String contactJSON = null;
					// The update's JSON is passed along only when there is exactly one; with more,
					// contactJSON stays null.
					if(updateCount == 1)
					{
						contactJSON = updates.getJSONObject(0).toString();
					}
					// The new count is written before the job is enqueued, so the same count does
					// not notify twice.
					realm.beginTransaction();
					contact.setUnreadCount(updateCount);
					realm.insertOrUpdate(contact);
					realm.commitTransaction();
					// The intent is kept on the receiver instance the listener holds.
					stateListener.receiver.outgoingIntent = OutgoingCallsJobService.createIntent(stateListener.receiver.context, number, updateCount, contactJSON);
					OutgoingCallsJobService.enqueue(stateListener.receiver.context, stateListener.receiver.outgoingIntent);
					Log.d(logTag, "making a job service call");
				}
				else
				{
					Log.d(logTag, "OutgoingBroadcastReceiver no notifications because they have no new profile updates");
				}
			}
			catch(Exception ex)
			{
				// Any failure, JSON or Realm, is logged at debug level; the Realm is still closed.
				Log.d(logTag, ex.toString());
			}
			finally
			{
				realm.close();
			}
		}
	}
}
