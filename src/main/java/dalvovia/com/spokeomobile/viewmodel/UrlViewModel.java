/*
 * Reads a message and a URL from screen arguments, emits either the message or an error as a
 * one-shot event, and later opens the stored URL.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import dalvovia.com.spokeomobile.util.UrlUtils;

public class UrlViewModel extends BaseViewModel {

    private String message;
    private String url;

    private final MutableLiveData<Event<String>> messageEvent = new MutableLiveData<>();
    private final MutableLiveData<Event<Boolean>> showErrorEvent = new MutableLiveData<>();

    public UrlViewModel(Application application){
        super(application);
    }

    public void loadArguments(Bundle extras){
        // With null extras, the fields keep any values from an earlier call.
        if(extras != null){
            message = extras.getString("message");
            url = extras.getString("url");
        }

        // Both values must be present; if either is missing, the error event fires and the message
        // event does not.
        if(message == null || url == null){
            showErrorEvent.setValue(new Event<>(true));
        } else {
            messageEvent.setValue(new Event<>(message));
        }
    }


    public LiveData<Event<Boolean>> getShowError(){
        return showErrorEvent;
    }

    public LiveData<Event<String>> getMessage(){
        return messageEvent;
    }

    public void openUrl(Context context){
        UrlUtils.openUrl(context, url);
    }

}
