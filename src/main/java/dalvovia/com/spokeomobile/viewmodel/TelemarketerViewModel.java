/*
 * Loads details about a phone number from the server and exposes them as LiveData for a details
 * screen: company, type, a list of comments and a list of similar numbers with their complaint
 * counts. loadPhoneNumber takes the number from launch extras, and loadTelemarketer fetches and
 * parses the info through RestClient. Each section of the reply is parsed on its own, so a failure
 * in one leaves the others intact. A LiveData is updated only when its section yields data, so
 * earlier values stay when a section is empty or missing.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.Comment;
import dalvovia.com.spokeomobile.data.model.StringPair;

public class TelemarketerViewModel extends BaseViewModel {

    private final MutableLiveData<List<Comment>> comments = new MutableLiveData<>();
    private final MutableLiveData<List<StringPair>> similarTelemarketers = new MutableLiveData<>();
    private final MutableLiveData<String> company = new MutableLiveData<>();
    private final MutableLiveData<String> type = new MutableLiveData<>();
    private final MutableLiveData<String> phoneNumber = new MutableLiveData<>();

    public TelemarketerViewModel(Application application) {
        super(application);
    }

    public void loadPhoneNumber(Bundle extras) {
        // Null extras leave phoneNumber unchanged; extras without the key set it to null.
        if (extras == null) return;

        String phone = extras.getString("phone_number");
        this.phoneNumber.setValue(phone);
    }

    public LiveData<List<Comment>> getComments() {
        return comments;
    }

    public LiveData<String> getCompany() {
        return company;
    }

    public LiveData<String> getType() {
        return type;
    }

    public LiveData<String> getPhoneNumber() {
        return phoneNumber;
    }

    public LiveData<List<StringPair>> getSimilarTelemarketers() {
        return similarTelemarketers;
    }

    public void loadTelemarketer(Context context, String phone) {
        // The success callback parses the reply; the error callback only logs, leaving every
        // LiveData as it was.
        RestClient.getTelemarketerInfo(
                phone,
                context,
                response -> {
                    Log.d("TelemarketerViewModel", "getTelemarketerInfo - success");
                    // The opt calls return null for a missing or wrong-typed section, which the
                    // checks below treat as absent.
                    JSONObject basicInfoJson = response.optJSONObject("telemarketer_info");
                    JSONArray commentsJsonArray = response.optJSONArray("comments");
                    JSONArray similarTelemarketerJsonArray = response.optJSONArray("similar_telemarketers");
                    ArrayList<Comment> commentList = new ArrayList<>();
                    ArrayList<StringPair> similarList = new ArrayList<>();
                    JSONObject commentJson;

                    // Basic info
                    if (basicInfoJson != null) {
                        try {
                            // getString gives the text "null" for a JSON null, so both that and an
                            // empty string are skipped. Both fields share one try, so a missing
                            // company key also skips type.
                            if (!basicInfoJson.getString("company").equals("null") && !basicInfoJson.getString("company").equals("")) {
                                company.setValue(basicInfoJson.getString("company"));
                            }

                            if (!basicInfoJson.getString("type").equals("null") && !basicInfoJson.getString("type").equals("")) {
                                type.setValue(basicInfoJson.getString("type"));
                            }
                        } catch (JSONException e) {
                            Log.e("TelemarketerViewModel", "error processing basic info section");
                            e.printStackTrace();
                        }
                    }

                    // Comments
                    if (commentsJsonArray != null && commentsJsonArray.length() > 0) {
                        // Each comment has its own try, so one bad entry is logged and skipped.
                        // With three entries where the second lacks caller_type, the list holds
                        // the first and third.
                        for (int i = 0; i < commentsJsonArray.length(); i++) {
                            try {
                                commentJson = commentsJsonArray.getJSONObject(i);
                                commentList.add(new Comment(commentJson.getString("content"),
                                        commentJson.getString("date_updated"),
                                        commentJson.getString("caller_type")));
                            } catch (Exception e) {
                                Log.e("TelemarketerViewModel", "error processing comment #" + i);
                                e.printStackTrace();
                            }
                        }
                    }

                    // An empty list is never posted, so observers keep any earlier comments.
                    if (commentList.size() > 0) {
                        comments.setValue(commentList);
                    }

                    // Similar telemarketer section
                    if (similarTelemarketerJsonArray != null && similarTelemarketerJsonArray.length() > 0) {
                        for (int i = 0; i < similarTelemarketerJsonArray.length(); i++) {
                            try {
                                JSONObject similarJson = similarTelemarketerJsonArray.getJSONObject(i);
                                // The number is reformatted for display through PhoneNumberUtils,
                                // and complaint_count is kept as text.
                                similarList.add(new StringPair(PhoneNumberUtils.formatNumber(similarJson.getString("phone_number")), similarJson.getString("complaint_count")));
                            } catch (Exception e) {
                                Log.e("TelemarketerViewModel", "error processing similar telemarketer #" + i);
                                e.printStackTrace();
                            }
                        }
                    }

                    if (similarList.size() > 0) {
                        similarTelemarketers.setValue(similarList);
                    }
                },
                error -> Log.e("TelemarketerViewModel", "getTelemarketerInfo failure")
        );
    }
}
