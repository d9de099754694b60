/*
 * Fills a telemarketer row holder's five view fields from the row layout and clears them again on
 * unbind. The fields cover both the add-row label and the number, block count, avatar and remove
 * button of a normal row.
 */
package dalvovia.com.spokeomobile.activity.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

public class TelemarketerAdapter$ViewHolder_ViewBinding implements Unbinder {
    private TelemarketerAdapter.ViewHolder target;

    public TelemarketerAdapter$ViewHolder_ViewBinding(TelemarketerAdapter.ViewHolder target, View source) {
        this.target = target;

        // All five views are required, so the single row layout must contain both the add label
        // and the normal row views. The holder's setAddMode then picks which ones are visible.
        target.addTelemarketer = Utils.findRequiredViewAsType(source, R.id.add_telemarketer_text_view, "field 'addTelemarketer'", TextView.class);
        target.numberView = Utils.findRequiredViewAsType(source, R.id.telemarketer_list_item_number, "field 'numberView'", TextView.class);
        target.blocksView = Utils.findRequiredViewAsType(source, R.id.telemarketer_list_item_blocks, "field 'blocksView'", TextView.class);
        target.telemarketerIcon = Utils.findRequiredViewAsType(source, R.id.telemarketer_list_item_avatar, "field 'telemarketerIcon'", ImageView.class);
        target.removeButton = Utils.findRequiredViewAsType(source, R.id.remove_telemarketer_button, "field 'removeButton'", ImageView.class);
    }

    @Override
    public void unbind() {
        TelemarketerAdapter.ViewHolder target = this.target;
        // A second unbind throws instead of clearing the fields twice.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.addTelemarketer = null;
        target.numberView = null;
        target.blocksView = null;
        target.telemarketerIcon = null;
        target.removeButton = null;
    }
}
