/*
 * Adapts a list of groups to a RecyclerView as one flat list of rows, where each group shows a
 * title row followed by getChildCount child rows. Row positions are mapped back to a group and
 * child index by walking the groups in order, both when binding and when a click is reported. The
 * row total is cached and recomputed only in the constructor, add and update, so the groups must
 * be changed through those methods. Subclasses supply view holder creation, binding and the child
 * count of each group.
 */
package com.miui.dalmedor.ui.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class GroupRecyclerViewAdapter<G, GVH extends RecyclerView.ViewHolder,
        CVH extends RecyclerView.ViewHolder> extends
        RecyclerView.Adapter {
    public static final int INVALID_POSITION = -1;

    private static final int TYPE_GROUP = 1;
    private static final int TYPE_ITEM = 2;

    /**
     * Kept equal to the sum, over all groups, of one title row plus that group's children.
     */
    private int mItemCount;
    private List<G> mGroups;
    private OnGroupClickListener mOnGroupClickListener;
    private OnChildClickListener mOnChildClickListener;

    public static class Position {
        public int group = 0;
        /**
         * INVALID_POSITION here marks a group title row rather than a child.
         */
        public int child = INVALID_POSITION;
    }

    public enum ItemType {
        GROUP_TITLE,
        FIRST_CHILD,
        NOT_FIRST_CHILD
    }

    public interface OnGroupClickListener {
        void onGroupItemClick(View view, int groupPosition);
    }

    public interface OnChildClickListener {
        void onChildClick(View view, int groupPosition, int childPosition);
    }

    public GroupRecyclerViewAdapter(List<G> groups) {
        // The given list is kept, not copied, so add and update also change the caller's list.
        mGroups = groups == null ? new ArrayList<>() : groups;
        updateItemCount();
    }

    public OnGroupClickListener getOnGroupClickListener() {
        return mOnGroupClickListener;
    }

    public void setOnGroupClickListener(OnGroupClickListener onGroupClickListener) {
        mOnGroupClickListener = onGroupClickListener;
    }

    public OnChildClickListener getOnChildClickListener() {
        return mOnChildClickListener;
    }

    public void setOnChildClickListener(OnChildClickListener onChildClickListener) {
        mOnChildClickListener = onChildClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_GROUP) {
            final GVH viewHolder = onCreateGroupViewHolder(parent);
            // A click handler is attached only if a listener is already set when the holder is
            // created, so holders made earlier have none. On a click, the holder's current adapter
            // position is mapped to a group index.
            if (mOnGroupClickListener != null) {
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnGroupClickListener != null) {
                            int position = viewHolder.getAdapterPosition();
                            int group = getGroupChildPosition(position).group;
                            mOnGroupClickListener.onGroupItemClick(v, group);
                        }
                    }
                });
            }
            return viewHolder;
        } else {
            final CVH viewHolder = onCreateChildViewHolder(parent);
            if (mOnChildClickListener != null) {
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnChildClickListener != null) {
                            int position = viewHolder.getAdapterPosition();
                            Position groupChildPosition = getGroupChildPosition(position);
                            mOnChildClickListener.onChildClick(v, groupChildPosition.group,
                                    groupChildPosition.child);
                        }
                    }
                });
            }
            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Position groupChildPosition = getGroupChildPosition(position);
        // The holder is cast to the group or child type by the same title test that
        // getItemViewType uses, so the two must agree.
        if (groupChildPosition.child == INVALID_POSITION) {
            onBindGroupViewHolder((GVH) holder, groupChildPosition.group);
        } else {
            onBindChildViewHolder((CVH) holder, groupChildPosition.group, groupChildPosition.child);
        }
    }

    /**
     * Walks the groups, counting one title row and then the children of each. With child counts 2,
     * 0, 3, position 5 skips group 0 (rows 0 to 2) and the childless group 1 (row 3). It then
     * reaches group 2, whose title is row 4, and returns group 2, child 0.
     */
    public Position getGroupChildPosition(int position) {
        Position groupChildPosition = new Position();
        int count = 0;
        for (G group : mGroups) {
            if (position == count) {
                groupChildPosition.child = INVALID_POSITION;
                break;
            }
            count++;
            int childCount = getChildCount(group);
            if (childCount > 0) {
                groupChildPosition.child = position - count;
                if (groupChildPosition.child >= childCount) {
                    count += childCount;
                    groupChildPosition.group++;
                    continue;
                }
                break;
            }
            groupChildPosition.group++;
        }
        return groupChildPosition;
    }

    @Override
    public int getItemCount() {
        return mItemCount;
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position) == ItemType.GROUP_TITLE ? TYPE_GROUP : TYPE_ITEM;
    }

    private void updateItemCount() {
        int count = 0;
        for (G group : mGroups) {
            count += getChildCount(group) + 1;
        }
        mItemCount = count;
    }

    public int getGroupCount() {
        return mGroups.size();
    }

    /**
     * New groups are appended at the end, so the inserted rows start at the old row count and
     * cover only the rows they add.
     */
    public void add(List<G> groups) {
        int before = getItemCount();
        addGroups(groups);
        updateItemCount();
        notifyItemRangeInserted(before, mItemCount - before);
    }

    /**
     * Clears the held list in place before refilling it, then refreshes every row.
     */
    public void update(List<G> groups) {
        mGroups.clear();
        addGroups(groups);
        updateItemCount();
        notifyDataSetChanged();
    }

    private void addGroups(List<G> groups) {
        if (groups != null) {
            mGroups.addAll(groups);
        }
    }

    protected abstract GVH onCreateGroupViewHolder(ViewGroup parent);

    protected abstract CVH onCreateChildViewHolder(ViewGroup parent);

    protected abstract void onBindGroupViewHolder(GVH holder, int groupPosition);

    protected abstract void onBindChildViewHolder(CVH holder, int groupPosition, int childPosition);

    protected abstract int getChildCount(G group);

    public G getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    /**
     * Uses the same walk as getGroupChildPosition, but a childless group never yields FIRST_CHILD.
     * With child counts 2, 0, 3, row 4 falls through group 1 and is returned as group 2's title.
     * Positions at or past the row total throw.
     */
    public ItemType getItemType(int position) {
        int i = 0;
        for (G group : mGroups) {
            if (position == i) {
                return ItemType.GROUP_TITLE;
            }
            int count = getChildCount(group);
            i++;
            if (position == i && count != 0) {
                return ItemType.FIRST_CHILD;
            }
            i += count;
            if (position < i) {
                return ItemType.NOT_FIRST_CHILD;
            }
        }
        throw new IllegalStateException("Could not find item type for item position " + position);
    }
}
