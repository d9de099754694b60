/*
 * Relays connectivity broadcasts to a NetworkListener. Each received intent triggers a fresh check
 * through NetworkUtils.isNetworkAvailable, ignoring the intent's contents. Exactly one of onOnline
 * or onOffline is called, and the result is then logged under the caller's tag.
 */
package dalvovia.com.spokeomobile.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private String tag;

    private NetworkListener listener;

    public interface NetworkListener {
        public void onOnline();

        public void onOffline();
    }

    public NetworkChangeReceiver(NetworkListener listener, String tag) {
        this.listener = listener;
        this.tag = tag;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            listener.onOnline();
            Log.d(tag, "Got internet");
        } else {
            listener.onOffline();
            Log.d(tag, "No internet");
        }
    }

}
