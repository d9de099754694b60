/*
 * Builds and posts notifications for contact updates, plain app messages and login prompts, and
 * reads push data to choose between a link flow and a message flow. Contact notifications use the
 * contact's external id, parsed as an int, as the notification id, so a newer update for the same
 * contact replaces the older one. Simple notifications take a random id instead. Update text comes
 * from buildMessage. setContentIntent and setLoginContentIntent only attach a PendingIntent to the
 * builder, so they affect a notification only if called before a show method builds it.
 */
package dalvovia.com.spokeomobile.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.contacts.ContactsActivity;
import dalvovia.com.spokeomobile.activity.fcm.FCMUrlActivity;
import dalvovia.com.spokeomobile.activity.profile.WebViewActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.ApiEndpoints;
import dalvovia.com.spokeomobile.data.model.Contact;

public class NotificationUtils {
    private static String TAG = "NotificationUtils";
    /** Picasso holds a Target only weakly, so each one is kept here until its load ends. */
    private static final Set<Target> pendingTargets = new HashSet<>();

    public static void showImageNotification(final Bitmap picture,
                                             final NotificationCompat.Builder notificationBuilder,
                                             final Contact contact,
                                             final int changeCount,
                                             final String update,
                                             final NotificationManager notificationManager) {
        final String text = buildMessage(changeCount, update);
        final Bitmap croppedImage = ImageUtils.getCroppedBitmap(picture);
        notificationBuilder.setContentTitle(contact.getDisplayName());
        notificationBuilder.setContentText(text);
        notificationBuilder.setLargeIcon(croppedImage);
        // A non-numeric external id makes Integer.parseInt throw NumberFormatException before
        // anything is posted.
        notificationManager.notify(Integer.parseInt(contact.getExternalId()), notificationBuilder.build());
    }

    public static void showNotification(final NotificationCompat.Builder notificationBuilder,
                                        final Contact contact,
                                        final int changeCount,
                                        final String update,
                                        final NotificationManager notificationManager,
                                        final Context context,
                                        final Resources resources) {
        String message = buildMessage(changeCount, update);

        // From Android N (API 24) the standard text notification is posted at once. On older
        // versions it is built from a custom RemoteViews layout after an image load, so it appears
        // later, or not at all if the load fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            postNotification(notificationBuilder, contact, message, notificationManager);
        } else {
            loadImageAndNotify(contact, message, notificationBuilder, notificationManager, context, resources);
        }
    }

    public static void showSimpleNotification(final NotificationCompat.Builder notificationBuilder,
                                              final NotificationManager notificationManager,
                                              final Context context,
                                              final String title,
                                              final String message) {
        // This static field is set when the notification is posted, not when it is tapped, so it
        // affects whichever ContactsActivity reads it next.
        ContactsActivity.selectedTabIndex = 1;
        final Intent intent = new Intent(context, ContactsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and no flags, every simple notification shares one PendingIntent for
        // this intent.
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setContentIntent(resultPendingIntent);
        // A random id below 999999 keeps successive simple notifications from replacing each
        // other, unless two draws collide.
        notificationManager.notify(new Random().nextInt(999999), notificationBuilder.build());
        new AnalyticsUtils(context).trackEvent("notification_updates_received");

    }

    private static String buildMessage(final int changeCount, final String update) {
        String message;
        // Examples: changeCount 3 gives "Has 3 contact info updates". With changeCount 1 and
        // update {"category":"phone_number","data":"555-1234"}, the underscore becomes a space,
        // giving "Has an updated phone number 555-1234". Category "location" with data "Ohio"
        // gives "Has an updated address in Ohio".
        if (changeCount > 1) {
            message = "Has " + String.valueOf(changeCount) + " contact info updates";
        } else {
            try {
                JSONObject json = new JSONObject(update);
                String category = json.getString("category").replaceAll("_", " ");
                String data = json.getString("data");
                if (category.equals("location")) {
                    message = "Has an updated address in " + data;
                } else {
                    message = "Has an updated " + category + " " + data;
                }
            } catch (JSONException e) {
                Log.e(TAG, "NotificationUtils there was a JSON error: " + e);
                message = "Has " + String.valueOf(changeCount) + " contact info update";
            }
        }
        return message;
    }

    private static void postNotification(final NotificationCompat.Builder notificationBuilder,
                                         final Contact contact,
                                         final String message,
                                         final NotificationManager notificationManager) {
        notificationBuilder.setContentTitle(contact.getDisplayName());
        notificationBuilder.setContentText(message);
        notificationManager.notify(Integer.parseInt(contact.getExternalId()), notificationBuilder.build());
    }

    private static void loadImageAndNotify(final Contact contact,
                                           final String message,
                                           final NotificationCompat.Builder notificationBuilder,
                                           final NotificationManager notificationManager,
                                           final Context context,
                                           final Resources resources) {
        // The RemoteViews is built before the load starts and is filled in by the callback. The
        // notification is posted only from onBitmapLoaded, so a failed load posts nothing.
        final RemoteViews remoteViews = buildRemoteViews(contact.getDisplayName(), message, context, resources);
        final Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Log.i(TAG, "NotificationUtils picasso success");
                pendingTargets.remove(this);
                remoteViews.setImageViewBitmap(R.id.largeIcon, bitmap);
                // setContent swaps in the custom layout. The id is the same one postNotification
                // and showImageNotification use, so this replaces any earlier notification for the
                // contact.
                notificationBuilder.setContent(remoteViews);
                notificationManager.notify(Integer.parseInt(contact.getExternalId()), notificationBuilder.build());
            }

            @Override
            public void onPrepareLoad(Drawable errorDrawable) {
                Log.i(TAG, "NotificationUtils picasso preparing");
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable placeHolderDrawable) {
                pendingTargets.remove(this);
                Log.i(TAG, "NotificationUtils picasso error" + placeHolderDrawable);
            }
        };

        pendingTargets.add(target);
        // The image loaded is the app's small_logo drawable, not a contact photo; Picasso delivers
        // Target callbacks on the main thread.
        Picasso.get()
         .load(R.drawable.small_logo)
         .into(target);
    }

    private static RemoteViews buildRemoteViews(String displayName, String message, Context context, Resources resources) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
        remoteViews.setTextColor(R.id.title, resources.getColor(R.color.black));
        remoteViews.setTextColor(R.id.text, resources.getColor(R.color.gray));
        remoteViews.setTextViewText(R.id.title, displayName);
        remoteViews.setTextViewText(R.id.text, message);
        return remoteViews;
    }

    public static void setContentIntent(final Contact contact,
                                        final String number,
                                        final NotificationCompat.Builder notificationBuilder,
                                        final Context context) {
        // The contact's external id serves as the request code, so each contact gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras, such as the phone number.
        // The contact must be non-null, since getExternalId is called before the intent is built.
        int personId = Integer.parseInt(contact.getExternalId());
        notificationBuilder.setContentIntent(createTaskStackBuilder(context, contact, number).getPendingIntent(personId, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static TaskStackBuilder createTaskStackBuilder(final Context context,
                                            final Contact contact,
                                            final String number) {
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        final Intent intent = createWebViewIntent(contact, number, context);
        // addParentStack adds the parent activities declared for WebViewActivity in the manifest,
        // so pressing back from the opened profile goes to them instead of leaving the app.
        taskStackBuilder.addParentStack(WebViewActivity.class);
        taskStackBuilder.addNextIntent(intent);
        return taskStackBuilder;
    }

    private static Intent createWebViewIntent(final Contact contact,
                                              final String number,
                                              final Context context) {
        if (contact != null) {
            // Open the Contact Profile in WebView
            ContactsActivity.selectedTabIndex = 0;
            final Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("search_param", contact.getDisplayName());
            intent.putExtra("personId", contact.getPersonId());
            intent.putExtra("source", contact.getSource());
            intent.putExtra("phone_number", number);
            return intent;
        }
        return null;
    }

    public static void setLoginContentIntent(final String callbackUrl,
                                             final NotificationCompat.Builder notificationBuilder,
                                             final Context context) {
        // With request code 0, every login notification shares one PendingIntent, and
        // FLAG_UPDATE_CURRENT swaps in the latest callback URL.
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        final Intent contentIntent = createLoginIntent(context, callbackUrl);
        taskStackBuilder.addNextIntent(contentIntent);
        notificationBuilder.setContentIntent(taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static Intent createLoginIntent(final Context context, final String callbackUrl) {
        // Builds the API host's /login page with query url set to callbackUrl exactly as given and
        // email set to the stored username. Only the email is percent-encoded, so an @ in it
        // becomes %40.
        String url = "https://" + ApiEndpoints.getHost() + "/login";
        url += "?url=" + callbackUrl;
        url += "&email=" + Uri.encode(new SettingsManager(context).getString(Constants.PrefKey.Username));
        Log.e(TAG, url);

        // ACTION_VIEW with an https URI lets the system open it in a browser or another app that
        // handles such links.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        return intent;
    }

    /**
     * A push whose data names the type "url" asks to open a link; anything else is a plain message.
     */
    public static Constants.LinkType getType(final Map<String, String> data) {
        // The comparison ignores case, so "url" and "URL" both match the enum name. A missing type
        // key yields null, which never matches, so the result is Message.
        if (Constants.LinkType.Url.name().equalsIgnoreCase(data.get("type"))) {
            return Constants.LinkType.Url;
        }
        return Constants.LinkType.Message;
    }

    /**
     * The prompt for a link push: FCMUrlActivity with the push's "message" and "url", or null when
     * the push carries no url.
     */
    public static Intent getIntent(final Context context, final Map<String, String> data) {
        String url = data.get("url");
        if (url == null) {
            return null;
        }
        Intent intent = new Intent(context, FCMUrlActivity.class);
        intent.putExtra("message", data.get("message"));
        intent.putExtra("url", url);
        return intent;
    }
}
