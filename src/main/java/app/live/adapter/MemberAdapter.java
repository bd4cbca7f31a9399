/*
 * Backs a list of member ids, one row each, and tags the local user's own id and any id starting
 * with "H" with a suffix string. addMember and removeMember keep the list free of case-insensitive
 * duplicates and call notifyDataSetChanged only when the list actually changes. getView reads the
 * list in order and hides the divider under the last row.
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

import java.util.ArrayList;
import java.util.List;

public class MemberAdapter extends BaseAdapter {

    public Context context;
    public LayoutInflater inflater;

    /**
     * Compared case-insensitively in getView; if it is null, no row is tagged as self.
     */
    public String selfName;
    /**
     * Never holds two ids that differ only in case, because addMember checks containsMember before
     * adding.
     */
    public List<String> members;

    public MemberAdapter(Context context, String selfName) {
        this.selfName = selfName;

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.members = new ArrayList<>();
    }

    /**
     * Null or empty ids are ignored. An id already present in any letter case is not added again,
     * so adding "ABC" and then "abc" leaves one row.
     */
    public void addMember(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        if (!containsMember(uid)) {
            members.add(uid);
            notifyDataSetChanged();
        }
    }

    /**
     * Scans linearly with equalsIgnoreCase and stops at the first match; null or empty input
     * returns false without scanning.
     */
    public final boolean containsMember(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return false;
        }
        boolean contains = false;
        for (int i = 0; i < members.size(); ++i) {
            String item = members.get(i);
            if (uid.equalsIgnoreCase(item)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    public void removeMember(String uid) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        if (containsMember(uid)) {
            // Walks from the end so that removing index i does not shift the entries still to be
            // checked. Every case-insensitive match is removed, not just the first.
            for (int i = members.size() - 1; i >= 0; --i) {
                if (uid.equalsIgnoreCase(members.get(i))) {
                    members.remove(i);
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position >= members.size()) {
            return null;
        }
        MemberViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_member, parent, false);
            viewHolder = new MemberViewHolder();
            viewHolder.text =  convertView.findViewById(R.id.tv_member_item);
            viewHolder.divider =  convertView.findViewById(R.id.view_line_member);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (MemberViewHolder) convertView.getTag();
        }

        // Only the last row loses its divider. A recycled row that was last before may now sit
        // mid-list, so the VISIBLE branch is needed to restore it.
        if (position == members.size() - 1) {
            viewHolder.divider.setVisibility(View.GONE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }

        String member = members.get(position);
        // Members whose id starts with "H" are labelled as host.
        if (!TextUtils.isEmpty(member) && member.equalsIgnoreCase(selfName)) {
            viewHolder.text.setText(member + "---" + context.getString(R.string.me));
        } else if (!TextUtils.isEmpty(member) && member.startsWith("H")) {
            viewHolder.text.setText(member + "---" + context.getString(R.string.host));
        } else {
            viewHolder.text.setText(members.get(position));
        }
        return convertView;
    }

    class MemberViewHolder {
        public TextView text;
        public View divider;

        public MemberViewHolder() {}
    }
}
