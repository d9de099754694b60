package dalvovia.com.spokeomobile.api;

import android.Manifest;
import android.content.Context;
import android.util.Log;

import java.io.InvalidClassException;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.data.model.BlockListHelper;
import dalvovia.com.spokeomobile.data.model.CallLogEntry;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.util.CallLogUtils;
import dalvovia.com.spokeomobile.util.ChangeServiceUtils;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.util.DeviceIdUtils;

/**
 * Sends the stored address book and call log to the service, links the connection ids it returns
 * to the stored contacts and calls, fetches the connections it reports as changed, and tells the
 * listener how the import went. The Context must be an ImportListener.
 */
public class NetworkApi {

  private static final String TAG = "NetworkApi";

  /**
   * Set once the address book has been sent with contacts permission (an import without it sent no
   * contacts, so the next one sends them again); AppUtils.logOut clears it.
   */
  public static boolean contactsImported;

  private final Context context;
  private final ImportListener listener;

  public NetworkApi(Context context) throws InvalidClassException {
    if (!(context instanceof ImportListener)) {
      throw new InvalidClassException(context.getClass().getName(), "must implement NetworkApi.ImportListener");
    }
    this.context = context;
    this.listener = (ImportListener) context;
  }

  public void importContacts(final ImportListener importListener) {
    JSONArray contacts = new JSONArray();
    for (Contact contact : ModelManager.getAllContactObjects(context, null, true)) {
      contacts.put(Contact.toJson(contact));
    }

    RestClient.importContacts(contacts, context,
        response -> {
          ChangeServiceUtils.saveImportedConnectionIds(response, context, true);
          ChangeServiceUtils.updateChangedConnections(response, context, true);
          contactsImported = DeviceIdUtils.isPermissionGranted(context, Manifest.permission.READ_CONTACTS);
          importListener.onContactsImported();
        },
        error -> {
          Log.e(TAG, "error importing contacts: " + error);
          importListener.onImportFailed();
        });
  }

  public void importCallLog() {
    SettingsManager settings = new SettingsManager(context);
    Set<String> blockedNumbers = BlockListHelper.getBlockedPhoneNumbers(context);
    Set<String> telemarketerNumbers = BlockListHelper.getTelemarketerPhoneNumbers(context);

    JSONArray calls = new JSONArray();
    List<CallLogEntry> callLog = ModelManager.getCalls(context, CallLogUtils.CallType.All, Constants.FilterMode.NoFilter);
    try {
      for (CallLogEntry call : callLog) {
        // Tells a rejected call blocked by the app (as unwanted or as a telemarketer) from one the
        // user rejected.
        JSONObject blockSettings = new JSONObject();
        blockSettings.put("block_unwanted", BlockListHelper.containsNumber(call.getNumber(), blockedNumbers));
        blockSettings.put("block_telemarketer", BlockListHelper.containsNumber(call.getNumber(), telemarketerNumbers));
        calls.put(CallLogEntry.toJson(call, blockSettings));
      }
    } catch (JSONException e) {
      Log.e(TAG, "error building the call log: " + e);
    }

    RestClient.importCallLog(calls, settings.getFlag(Constants.PrefKey.FirstTimeCallLogImport), context,
        response -> {
          ChangeServiceUtils.saveConnectionIds(response, context, true);
          ChangeServiceUtils.updateChangedConnections(response, context, false);
          listener.onCallLogImported();
        },
        error -> {
          Log.e(TAG, "error importing the call log: " + error);
          listener.onImportFailed();
        });
  }

  public interface ImportListener {
    void onContactsImported();

    void onCallLogImported();

    void onImportFailed();
  }
}
