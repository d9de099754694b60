/*
 * Runs two server checks and reports back through UpdatesCallback. checkForUpdates runs when the
 * stats reset is due or in QA: it fetches updated persons, parses them into UpdateRecords and
 * passes them to onUpdates. fetchUserUpdates runs once DateHelper.defaultDays have passed since
 * the last reset, or in QA: it asks the server to build an update log, then a background task
 * stores it in Realm and renews the stats. Every branch shown ends in exactly one callback, and
 * failures report onNoUpdates with an empty list.
 */
package dalvovia.com.spokeomobile.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.util.Log;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import dalvovia.com.spokeomobile.data.model.DailyUsage;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.data.model.UpdateEntry;
import dalvovia.com.spokeomobile.data.model.UpdateRecord;
import dalvovia.com.spokeomobile.data.model.UpdatesDao;
import dalvovia.com.spokeomobile.data.model.UserStatsDao;
import dalvovia.com.spokeomobile.api.ApiEndpoints;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.util.DateHelper;
import dalvovia.com.spokeomobile.util.JsonUtils;

public class UpdatesService {
  private final Context context;

  public UpdatesService(Context context) {
    this.context = context;
  }

  public void checkForUpdates (final UpdatesCallback callback) {
    Log.d("UpdatesService", "intervalCheckForUpdates");
    DailyUsage stats = UserStatsDao.getOrCreateStats(context, null);
    if (stats.isResetDue() || ApiEndpoints.isQaEnvironment()) {
      RestClient.getUserUpdates(
          context,
          response -> {
              // A missing count reads as 0, and records are parsed only when both the count and
              // the array are non-empty, otherwise onUpdates still runs with an empty list.
              int lastUpdateCount = response.optInt("updated_person_count", 0);
              JSONArray updatedPersons = response.optJSONArray("updated_persons");
              ArrayList<UpdateRecord> updateRecords = new ArrayList<>();

              if (lastUpdateCount > 0 && updatedPersons != null && updatedPersons.length() > 0) {
                for (int i = 0; i < updatedPersons.length(); i++) {
                  try {
                    updateRecords.add(UpdateRecord.fromJson(updatedPersons.getJSONObject(i)));
                  } catch (Exception e) {
                    Log.e("UpdatesService", "ERROR: " + e.toString());
                  }
                }
              }
              callback.onUpdates(updateRecords);
          },
          error -> {
              Log.e("UpdatesService", "--getUserUpdates error: "+ error);
              callback.onNoUpdates(new ArrayList<>());
          });
    } else {
      callback.onNoUpdates(new ArrayList<>());
    }
  }


  public void fetchUserUpdates (final UpdatesCallback callback, final Activity activity) {
    DailyUsage stats = UserStatsDao.getOrCreateStats(context, null);
    long elapsedDays = daysSince(stats);
    // Needs DateHelper.defaultDays (7) whole days since the last reset. For example, 6 days 23
    // hours truncates to 6 and skips the request.
    if (elapsedDays >= DateHelper.defaultDays || ApiEndpoints.isQaEnvironment()) {
      // With a null context no request is made, and control falls through to the onNoUpdates call
      // below.
      if (context != null) {
        RestClient.generateUpdateLog(
            context,
            response -> {
                Log.d("UpdatesService", "onResponse from get user updates");
                (new UpdatesTask(response, callback, activity)).execute();
            },
            error -> {
                Log.e("UpdatesService", "get user updates error: " + error);
                callback.onNoUpdates(new ArrayList<>());
            });
        // Returning here stops the fallback call, because the callback will come from the task or
        // from the error handler.
        return;
      }
    }
    callback.onNoUpdates(new ArrayList<>());
  }

  private long daysSince (DailyUsage stats) {
    Date now = new Date();
    Date lastReset = stats.getLastReset();
    // Integer division truncates, so 36 hours since the reset gives 1 day.
    return (now.getTime() - lastReset.getTime())/DateUtils.DAY_IN_MILLIS;
  }

  /**
   * AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread. The
   * task holds the activity until it finishes.
   */
  @SuppressLint("StaticFieldLeak")
  private class UpdatesTask extends AsyncTask<List<String>, Void, Long>
  {
    private JSONObject response;
    private UpdatesCallback callback;
    private Activity activity;

    UpdatesTask (JSONObject res, UpdatesCallback cb, Activity act) {
      response = res;
      callback = cb;
      activity = act;
    }

    @Override
    protected void onPostExecute (Long result) {
      super.onPostExecute(result);
      // The saved updates are not passed on; the callback only learns that the work has finished,
      // through onNoUpdates with an empty list.
      activity.runOnUiThread(() -> callback.onNoUpdates(new ArrayList<>()));
    }

    @SafeVarargs
    @Override
    protected final Long doInBackground (List<String>... params) {

      // try-with-resources closes the Realm even when one of the steps throws.
      try (Realm realm = ModelManager.getInstance().openRealm(context)) {
        // Existing contact updates are deleted first, so the stored set is replaced, and it is
        // left empty when the response has no updates array.
        UpdatesDao.deleteContactUpdates(null, realm);
        JSONArray updates = JsonUtils.getJsonArray("updates", response);
        if (updates != null) {
          UpdatesDao.saveUpdates(updates, realm);
        }
        // Stats are recorded before they are expired and renewed, so the recorded values come from
        // the period that just ended.
        UpdatesDao.recordUserStats(realm, UserStatsDao.getOrCreateStats(null, realm));
        UserStatsDao.expireAndRenewStats(null, realm);
      }

      // The result value is not used by onPostExecute.
      return 0L;
    }

  }

  // ********************** INTERFACES ************************
  public interface UpdatesCallback {
    void onNoUpdates(ArrayList<UpdateEntry> updateEntries);
    void onUpdates(ArrayList<UpdateRecord> updateRecords);
  }
}
