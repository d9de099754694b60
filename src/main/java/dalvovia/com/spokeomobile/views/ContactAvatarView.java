/*
 * Draws a round contact avatar as a fixed image, a photo loaded with Picasso, or up to two
 * initials over a background. setContact picks among these for a Contact and falls back to the
 * info image whenever no usable name or photo exists. Each show method sets one image directly and
 * hides the initials. All three constructors inflate the same layout and bind imageView and
 * initialsView through ButterKnife, so both fields are ready before any public method runs.
 */
package dalvovia.com.spokeomobile.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Patterns;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.util.ContactsUtils;
import dalvovia.com.spokeomobile.util.image.RoundedBitmapTransform;

public class ContactAvatarView extends FrameLayout {
    ImageView imageView;
    TextView initialsView;

    public ContactAvatarView(Context context) {
        super(context);
        initViews(context);
    }

    public ContactAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ContactAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * The checks run in priority order; the first match decides the avatar. A hidden telemarketer
     * gives the telemarketer image, then a blocked contact gives the unwanted image.
     */
    public void setContact(Contact contact) {
        if (contact == null || !contact.isValid()) {
            showInfoAvatar();
            return;
        }
        if (contact.isHiddenTelemarketer()) {
            showTelemarketerAvatar();
            return;
        }
        if (contact.isBlocked()) {
            showUnwantedAvatar();
            return;
        }
        // With an id of "-1" or an empty id, no contact-photo lookup is made, and only a name can
        // produce an avatar.
        String externalId = contact.getExternalId();
        if (externalId.equals("-1") || TextUtils.isEmpty(externalId)) {
            String name = TextUtils.isEmpty(contact.getName()) ? contact.getDisplayName() : contact.getName();
            // A name that looks like a phone number, or is empty, gives the info avatar.
            if (!TextUtils.isEmpty(name) && !Patterns.PHONE.matcher(name).matches()) {
                showInitials(name);
            } else {
                showInfoAvatar();
            }
            return;
        }
        // Two photo sources are tried in turn, the photo found for the external id and then the
        // URI from ContactsUtils.getPhotoUri; initials come last.
        Uri photoUri = ContactsUtils.contactUri(externalId);
        if (ContactsUtils.hasContactPhoto(photoUri, getContext())) {
            loadImage(photoUri);
            return;
        }
        Uri contactPhotoUri = ContactsUtils.getPhotoUri(contact);
        if (contactPhotoUri != null) {
            loadImage(contactPhotoUri);
        } else {
            String nameString;
            // Unlike the earlier branch, which also falls back on an empty name, this one falls
            // back only on null. An empty name is kept and then shows the info avatar below.
            if (contact.getName() == null) {
                nameString = contact.getDisplayName();
            } else {
                nameString = contact.getName();
            }
            if (TextUtils.isEmpty(nameString) || Patterns.PHONE.matcher(nameString).matches()) {
                showInfoAvatar();
            } else {
                showInitials(nameString);
            }
        }
    }

    public void showOutgoingAvatar() {
        initialsView.setVisibility(GONE);
        imageView.setImageResource(R.drawable.avatar_outgoing);
    }

    public void showMissedAvatar() {
        initialsView.setVisibility(GONE);
        imageView.setImageResource(R.drawable.avatar_missed);
    }

    public void showIncomingAvatar() {
        initialsView.setVisibility(GONE);
        imageView.setImageResource(R.drawable.avatar_incoming);
    }

    public void showUnwantedAvatar() {
        initialsView.setVisibility(GONE);
        imageView.setImageResource(R.drawable.avatar_unwanted);
    }

    public void showInfoAvatar() {
        initialsView.setVisibility(GONE);
        imageView.setImageResource(R.drawable.avatar_info);
    }

    public void showTelemarketerAvatar() {
        initialsView.setVisibility(GONE);
        imageView.setImageResource(R.drawable.avatar_telemarketer);
    }

    /**
     * Unlike the other show methods, this one also removes the view's own background before
     * setting the image.
     */
    public void showTelemarketerBackground() {
        setBackground(null);
        initialsView.setVisibility(GONE);
        imageView.setImageResource(R.drawable.telemarketer_bg);
    }

    @SuppressLint("SetTextI18n")
    public void showInitials(String name) {
        if (TextUtils.isEmpty(name)) {
            showInfoAvatar();
            return;
        }
        initialsView.setVisibility(VISIBLE);
        imageView.setImageResource(R.drawable.avatar_bg);
        // The name is split on single spaces and only the first two words count. "Ann Lee" gives
        // "AL", "Cher" gives "C" and "Mary Ann Lee" gives "MA". A leading space makes the first
        // word empty, so " Lee" gives "L".
        String[] names = name.split(" ");
        if (names.length > 1) {
            String first = names[0].length() > 0 ? String.valueOf(names[0].charAt(0)) : "";
            String last = names[1].length() > 0 ? String.valueOf(names[1].charAt(0)) : "";
            if (!TextUtils.isEmpty(first) || !TextUtils.isEmpty(last)) {
                initialsView.setText(first + last);
                return;
            }
        } else if (names.length > 0) {
            if (names[0].length() > 0) {
                initialsView.setText(String.valueOf(names[0].charAt(0)));
                return;
            } else {
                showInfoAvatar();
                return;
            }
        }
        // Reached when both of the first two words are empty, as in "  x", or when split returns
        // no words, as it does for a name made only of spaces.
        showInfoAvatar();
    }

    public void loadImage(Uri photoUri) {
        // Picasso loads the image asynchronously, so it is set only when the load finishes, while
        // the initials are hidden at once.
        RequestCreator creator = Picasso.get().load(photoUri);
        creator.transform(new RoundedBitmapTransform(360, 0));
        creator.into(imageView);
        initialsView.setVisibility(GONE);
    }

    public void loadImageUrl(String url) {
        loadImage(Uri.parse(url));
    }

    private void initViews(Context context) {
        // The view passes itself as the target and the inflated root as the source.
        ButterKnife.bind(this, inflate(context, R.layout.contact_avatar_layout, this));
    }
}
