/*
 * Keeps one row of network statistics per remote uid beneath a fixed header row. updateStats is
 * the only writer: a non-null stats object adds or refreshes the row for that uid, a null one
 * removes it, and every accepted call refreshes the list. The list gives row order and the map
 * gives lookup by uid. Apart from the header, which lives only in the list at index 0, both hold
 * the same items. getView renders index 0 from string resources and every other index from its
 * stored stats.
 */
package app.live.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvitor.live.R;
import com.lanvitor.rtc.entity.LVVideoStatistic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QualityAdapter extends BaseAdapter {

    /**
     * Pairs the latest stats with the uid they came from; the header instance is the only one
     * whose stats are null.
     */
    public static class QualityItem {
        public LVVideoStatistic stats;
        public String uid;

        public QualityItem(LVVideoStatistic stats, String uid) {
            this.stats = stats;
            this.uid = uid;
        }
    }

    public Context context;
    public LayoutInflater inflater;

    /**
     * Index 0 is the header, and the rows after it follow the order in which each uid first
     * arrived.
     */
    public List<QualityItem> items;
    public Map<String, QualityItem> itemsByUid;

    /**
     * The header item gets an empty uid, and updateStats rejects empty uids. So the header can
     * never be looked up, replaced or removed, and it always stays at index 0.
     */
    public QualityAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        items = new ArrayList<>();
        itemsByUid = new HashMap<>();
        // Placeholder for the header row.
        items.add(new QualityItem(null, ""));
    }

    public void updateStats(LVVideoStatistic stats, String uid) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        // Null stats mean the uid should be dropped. If the uid was never added, the map returns
        // null, the list removal finds nothing, and only the refresh runs.
        if (stats == null) {
            QualityItem item = itemsByUid.get(uid);
            items.remove(item);
            itemsByUid.remove(uid);
            notifyDataSetChanged();
            return;
        }

        // The first stats for a uid append a new row at the end. Later stats replace the stats
        // inside the existing item, so the row keeps its position.
        if (!itemsByUid.containsKey(uid)) {
            QualityItem newItem = new QualityItem(stats, uid);
            itemsByUid.put(uid, newItem);
            items.add(newItem);
        } else {
            QualityItem item = itemsByUid.get(uid);
            item.stats = stats;
        }
        notifyDataSetChanged();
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
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        if (position >= items.size()) {
            return null;
        }
        QualityViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_quality, viewGroup, false);
            viewHolder = new QualityViewHolder();
            viewHolder.uidView = convertView.findViewById(R.id.tv_qua_uid);
            viewHolder.videoLostView = convertView.findViewById(R.id.tv_qua_video_lost);
            viewHolder.audioLostView = convertView.findViewById(R.id.tv_qua_audio_lost);
            viewHolder.videoBitrateView = convertView.findViewById(R.id.tv_qua_video_bitrate);
            viewHolder.audioBitrateView = convertView.findViewById(R.id.tv_qua_audio_bitrate);
            viewHolder.rttView = convertView.findViewById(R.id.tv_qua_rtt);
            viewHolder.fpsView = convertView.findViewById(R.id.tv_qua_fps);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (QualityViewHolder) convertView.getTag();
        }
        // Position 0 is always the header. As a result, item.stats is only read for rows added by
        // updateStats, which never stores null stats.
        if (position != 0) {
            QualityItem item = items.get(position);
            String uid = item.uid;
            // Only the last six characters of the uid are shown.
            if (!TextUtils.isEmpty(uid) && uid.length() > 6) {
                // For example, "user123456" has length 10, so substring(4) leaves "123456". Uids
                // of six characters or fewer are shown whole.
                uid = uid.substring(uid.length() - 6);
            }
            viewHolder.uidView.setText(uid);
            viewHolder.videoLostView.setText(item.stats.videoLostPercent + "%");
            viewHolder.audioLostView.setText(item.stats.audioLostPercent + "%");
            viewHolder.videoBitrateView.setText(Integer.toString(item.stats.videoBitratebps));
            viewHolder.audioBitrateView.setText(Integer.toString(item.stats.audioBitratebps));
            // Round-trip times are shown as video/audio, matching the order in the RTT(V/A) header
            // text.
            viewHolder.rttView.setText(item.stats.videoRtt + "/" +item.stats.audioRtt);
            viewHolder.fpsView.setText(Integer.toString(item.stats.videoFps));
        } else {
            viewHolder.uidView.setText(context.getString(R.string.uid));
            viewHolder.videoLostView.setText(context.getString(R.string.video_lost));
            viewHolder.audioLostView.setText(context.getString(R.string.audio_lost));
            viewHolder.videoBitrateView.setText(context.getString(R.string.video_bitrate));
            viewHolder.audioBitrateView.setText(context.getString(R.string.audio_bitrate));
            viewHolder.rttView.setText("RTT(V/A)");
            viewHolder.fpsView.setText(context.getString(R.string.fps));
        }
        return convertView;
    }

    class QualityViewHolder {
        public TextView uidView;
        public TextView videoLostView;
        public TextView audioLostView;
        public TextView videoBitrateView;
        public TextView audioBitrateView;
        public TextView rttView;
        public TextView fpsView;

        public QualityViewHolder() {}
    }
}
