package dalvovia.com.spokeomobile.activity.settings;

import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.views.ToggleSettingsDialog;

/**
 * Shows settings rows, one layout per row type. Tapping a toggle row opens a ToggleSettingsDialog
 * and reports the choice to the OnToggleListener; other taps go to the list's item click.
 */
public class SettingsAdapter extends BaseAdapter {

    public interface OnToggleListener {
        void onToggle(SettingsItem item, boolean isChecked);
    }

    private final List<SettingsItem> items;
    private final OnToggleListener toggleListener;

    public SettingsAdapter(List<SettingsItem> items, OnToggleListener toggleListener) {
        this.items = items;
        this.toggleListener = toggleListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return SettingsItem.ItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType().ordinal();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        switch (items.get(position).getType()) {
            case header:
            case divider:
            case info:
            case spannedText:
                return false;
            default:
                return true;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SettingsItem item = items.get(position);
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(layoutFor(item.getType()), parent, false);
        }

        switch (item.getType()) {
            case header:
                ((TextView) view.findViewById(R.id.settings_row_title)).setText(item.getTitle());
                break;
            case divider:
            case logout:
                break;
            case spannedText:
                TextView textView = view.findViewById(R.id.settings_row_text);
                textView.setText(item.getText());
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                break;
            case toggle:
                bindRow(view, item, item.isChecked() ? item.getOnText() : item.getOffText());
                view.setOnClickListener(v -> new ToggleSettingsDialog(v.getContext(), item, isChecked -> {
                    if (toggleListener != null) {
                        toggleListener.onToggle(item, isChecked);
                    }
                    notifyDataSetChanged();
                }).show());
                break;
            case link:
                // The on-text of a link row is its URL, which is not shown.
                bindRow(view, item, null);
                break;
            default:
                bindRow(view, item, item.getOnText());
                break;
        }
        return view;
    }

    private void bindRow(View view, SettingsItem item, String text) {
        ((TextView) view.findViewById(R.id.settings_row_title)).setText(item.getTitle());
        TextView textView = view.findViewById(R.id.settings_row_text);
        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.settings_row_arrow).setVisibility(item.hasArrow() ? View.VISIBLE : View.GONE);
    }

    private static int layoutFor(SettingsItem.ItemType type) {
        switch (type) {
            case header:
                return R.layout.settings_row_header;
            case divider:
                return R.layout.settings_row_divider;
            case logout:
                return R.layout.settings_row_logout;
            case spannedText:
                return R.layout.settings_row_text;
            default:
                return R.layout.settings_row_item;
        }
    }
}
