/*
 * Shows a fixed list of seven settings rows, each a title with an optional switch, and forwards
 * switch changes and row taps to a SettingListener. The constructor fixes the row order and
 * getView maps each position to a callback by number, so the two must be changed together. Switch
 * state is kept in each SettingItem rather than in the view, because row views are recycled.
 * Positions 0, 4, 5 and 6 carry a switch and taps are forwarded for positions 1 to 4, so position
 * 4 reports both a switch change and a tap.
 */
package app.live.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.lanvitor.live.R;

import java.util.ArrayList;
import java.util.List;

public class SettingAdapter extends BaseAdapter {
    /**
     * Data for one row. checked is the single record of the switch state; it is written by the
     * switch listener and read back on every getView.
     */
    static class SettingItem {
        public String title;
        public boolean hasSwitch;
        public boolean checked;

        public SettingItem() {}
    }

    /**
     * Switch callbacks receive the toggled CompoundButton, so the receiver can read its state;
     * click callbacks take no arguments.
     */
    public interface SettingListener {
        void onQualitySwitched(CompoundButton toggle);
        void onAccompanimentClicked();
        void onVideoParameterClicked();
        void onVideoAngleClicked();
        void onResolutionAdaptationClicked();
        void onSendSeiSwitched(CompoundButton toggle);
        void onAccompanimentSwitched(CompoundButton toggle);
        void onExternalAudioSwitched(CompoundButton toggle);
    }

    /**
     * May be null. In that case switch changes are still recorded in the items, but nothing is
     * forwarded.
     */
    public SettingListener listener;
    public LayoutInflater inflater;
    public List<SettingItem> items;

    /**
     * Titles are read from string resources once, here, so they keep the language the context had
     * at construction. All switches start unchecked.
     */
    public SettingAdapter(Context context, SettingListener l) {
        this.listener = l;
        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>();

        SettingItem item;
        item = new SettingItem();
        item.title = context.getString(R.string.send_sei);
        item.hasSwitch = true;
        item.checked = false;
        items.add(item);

        item = new SettingItem();
        item.title = context.getString(R.string.resolution_adaptation);
        item.hasSwitch = false;
        item.checked = false;
        items.add(item);

        item = new SettingItem();
        item.title = context.getString(R.string.video_parameter);
        item.hasSwitch = false;
        item.checked = false;
        items.add(item);

        item = new SettingItem();
        item.title = context.getString(R.string.video_angle);
        item.hasSwitch = false;
        item.checked = false;
        items.add(item);

        item = new SettingItem();
        item.title = context.getString(R.string.accompaniment_demo);
        item.hasSwitch = true;
        item.checked = false;
        items.add(item);

        item = new SettingItem();
        item.title = context.getString(R.string.external_audio_input);
        item.hasSwitch = true;
        item.checked = false;
        items.add(item);

        item = new SettingItem();
        item.title = context.getString(R.string.quality);
        item.hasSwitch = true;
        item.checked = false;
        items.add(item);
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
        // Every row reports the same id, 0, unlike the position-based ids of the other adapters.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position >= items.size()) {
            return null;
        }
        SettingViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_setting, parent, false);
            viewHolder = new SettingViewHolder();
            viewHolder.container =  convertView.findViewById(R.id.fl_item_setting);
            viewHolder.title =  convertView.findViewById(R.id.tv_setting_item);
            viewHolder.toggle =  convertView.findViewById(R.id.tool_switch);
            viewHolder.divider =  convertView.findViewById(R.id.view_line_setting);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SettingViewHolder) convertView.getTag();
        }

        // The divider is hidden only under the last row and restored explicitly on recycled rows
        // that were last before.
        if (position == items.size() - 1) {
            viewHolder.divider.setVisibility(View.GONE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }

        final SettingItem setting = items.get(position);
        // position is captured by the lambdas below. Both listeners are replaced on every getView call,
        // so a recycled row dispatches for its current position.
        viewHolder.title.setText(setting.title);
        // GONE removes the switch from the layout, so rows without one take no space for it, and a
        // hidden switch cannot be toggled by touch.
        viewHolder.toggle.setVisibility(setting.hasSwitch? View.VISIBLE : View.GONE);
        // The checked state lives in SettingItem rather than the Switch, because the Switch may
        // belong to a recycled row, whose old listener is cleared first so setChecked cannot fire it.
        viewHolder.toggle.setOnCheckedChangeListener(null);
        viewHolder.toggle.setChecked(setting.checked);
        // Positions follow the order of the items added in the constructor.
        viewHolder.toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Writes into the captured SettingItem rather than the view holder, so the state
            // survives the row scrolling away and is reapplied by setChecked on the next getView.
            setting.checked = isChecked;
            if (listener == null) {
                return;
            }
            // Positions 1 to 3 do not reach these branches by touch, because their switches are
            // hidden.
            if (position == 0) {
                listener.onSendSeiSwitched(buttonView);
            } else if (position == 4) {
                listener.onAccompanimentSwitched(buttonView);
            } else if (position == 5) {
                listener.onExternalAudioSwitched(buttonView);
            } else if (position == 6) {
                listener.onQualitySwitched(buttonView);
            }
        });
        // Tapping a switch row at position 0, 5 or 6 matches no branch and does nothing; only the
        // switch itself reports for those rows.
        viewHolder.container.setOnClickListener(v -> {
            if (listener == null) {
                return;
            }
            if (position == 1) {
                listener.onResolutionAdaptationClicked();
            } else if (position == 2) {
                listener.onVideoParameterClicked();
            } else if (position == 3) {
                listener.onVideoAngleClicked();
            } else if (position == 4) {
                // Position 4 is both a switch row and a tap target, so this tap callback is
                // independent of onAccompanimentSwitched.
                listener.onAccompanimentClicked();
            }
        });

        return convertView;
    }

    class SettingViewHolder {
        public FrameLayout container;
        public TextView title;
        public Switch toggle;
        public View divider;

        public SettingViewHolder() {}
    }
}
