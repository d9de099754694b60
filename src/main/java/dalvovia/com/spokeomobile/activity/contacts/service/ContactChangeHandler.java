/*
 * Declares a package-private SyncCallback implementation that is built from a contact change
 * request, a JSON response array and an Android Context.
 */
package dalvovia.com.spokeomobile.activity.contacts.service;

import android.content.Context;

import org.json.JSONArray;

import dalvovia.com.spokeomobile.api.SyncCallback;

class ContactChangeHandler implements SyncCallback {

    ContactChangeHandler(final ContactChangeService.ContactChangeRequest request, final JSONArray response, final Context context) {
    }

}
