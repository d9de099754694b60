/*
 * Inspects the clipboard's first item and, when its text looks like a searchable name, address,
 * email or phone number, saves it in settings and emits a one-shot event carrying the text and a
 * matching prompt message.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.data.model.ClipboardSearch;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;
import dalvovia.com.spokeomobile.util.Constants;

public class ClipboardSearchViewModel extends BaseViewModel {

    private final MutableLiveData<Event<ClipboardSearch>> clipboardEvent = new MutableLiveData<>();

    public ClipboardSearchViewModel(Application application){
        super(application);
    }

    public void checkClipboard(ClipboardManager clipboard){
        ClipData clip = clipboard.getPrimaryClip();
        ClipData.Item item = clip != null ? clip.getItemAt(0) : null;

        // Gets the clipboard as text.
        if(item != null && item.getText() != null) {
            String pasteData = item.getText().toString();

            // Only text of 5 to 43 characters is considered.
            if(!TextUtils.isEmpty(pasteData) && pasteData.length() > 4 && pasteData.length() < 44) {
                String lastSearch = getSettings().getString(Constants.PrefKey.LastClippedSearch);
                // Text equal to the last offered clip is skipped, so the same clip is offered only
                // once.
                if(TextUtils.isEmpty(lastSearch) || !pasteData.equals(lastSearch)) {

                    //allow some words but not domain urls
                    if(PhoneFormatUtils.isValidUrl(pasteData)){
                        return;
                    }

                    // Words are split on single spaces after trimming; for example "John Smith"
                    // gives two words and passes, while "call me back later" gives four and is
                    // rejected below.
                    int numWords = pasteData.trim().split(" ").length;
                    String[] words = pasteData.trim().split(" ");
                    //allow numbers or short cliptexts (names and addresses)
                    if(!TextUtils.isDigitsOnly(words[0]) && numWords > 3) {
                        return;
                    }
                    //if first word is number, only allow one "word", and if valid phone number
                    if(TextUtils.isDigitsOnly(words[0]) && numWords == 1 && !PhoneFormatUtils.isValidPhoneNumber(words[0])){
                        return;
                    }
                    // Email is checked before phone, and text that is neither gets the general
                    // message.
                    int message = R.string.search_dialog_message_general;
                    if(PhoneFormatUtils.isValidEmail(pasteData)){
                        message = R.string.search_dialog_message_email;
                    } else if(PhoneFormatUtils.isValidPhoneNumber(pasteData)){
                        message = R.string.search_dialog_message_number;
                    }
                    // Saved before emitting so that the next check treats this text as already
                    // offered.
                    getSettings().setString(Constants.PrefKey.LastClippedSearch, pasteData);
                    clipboardEvent.setValue(new Event<>(new ClipboardSearch(pasteData, message)));
                }
            }
        }
    }

    public LiveData<Event<ClipboardSearch>> getSearchEvent(){
        return clipboardEvent;
    }

}
