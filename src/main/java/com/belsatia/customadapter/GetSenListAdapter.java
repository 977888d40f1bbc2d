/*
 * Binds a list of GetSenData records to the rows of an AdapterView, one row per record. The layout
 * and view ids are looked up by name at runtime, so the host package must supply a layout named
 * itemgetsen with ids field1 to field4. The adapter holds the caller's list object itself. addItem
 * and removeItem change that list directly without calling notifyDataSetChanged, so the caller
 * must call it to refresh the view.
 */
package com.belsatia.customadapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class GetSenListAdapter extends BaseAdapter {
    Activity mActivity;
    ArrayList<Common.GetSenData> mList;

    public GetSenListAdapter(Activity mActivity, ArrayList<Common.GetSenData> list) {
        this.mActivity = mActivity;
        this.mList = list;
    }


    @Override
    public int getCount() {
        // A null list counts as empty.
        if (mList != null) return mList.size();
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        // Only new rows are inflated and have their views looked up; recycled rows reuse the
        // ViewHolder kept in the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            String mapName = "itemgetsen";

            // getIdentifier returns 0 when the name is missing, and inflating id 0 fails.
            int viewId = mActivity.getResources().getIdentifier(mapName, "layout", mActivity.getPackageName());
            convertView = inflater.inflate(viewId, parent, false);

            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Common.GetSenData object = mList.get(position);
        initializeViews(viewHolder, object, position);

        return convertView;
    }

    /**
     * Only the first three fields are written: mNo, mTe and mHu in that order.
     */
    public void initializeViews(ViewHolder holder, Common.GetSenData object, int position) {
        holder.mTvField1.setText(object.mNo);
        holder.mTvField2.setText(object.mTe);
        holder.mTvField3.setText(object.mHu);
    }

    public Common.GetSenData getItem(int position) {
        return mList.get(position);
    }

    public void addItem(Common.GetSenData _item) {
        mList.add(_item);
    }

    /**
     * Empties the list from the last index down, so no element is shifted. For example, a size of
     * 3 removes indices 2, 1 and then 0.
     */
    public void removeItem() {
        int listSize = mList.size();
        if (listSize > 0) {
            for (int i = listSize; i != 0; --i) {
                mList.remove(i - 1);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change when items are added or removed.
        return position;
    }

    /**
     * Inner class so it can reach the adapter's mActivity for resource lookups.
     */
    class ViewHolder {
        public TextView mTvField1;
        public TextView mTvField2;
        public TextView mTvField3;
        public TextView mTvField4;

        public ViewHolder(View convertView) {
            Resources resources = mActivity.getResources();
            String libName = mActivity.getPackageName();

            int viewTvField1 = resources.getIdentifier("field1", "id", libName);
            int viewTvField2 = resources.getIdentifier("field2", "id", libName);
            int viewTvField3 = resources.getIdentifier("field3", "id", libName);
            int viewTvField4 = resources.getIdentifier("field4", "id", libName);

            mTvField1 = convertView.findViewById(viewTvField1);
            mTvField2 = convertView.findViewById(viewTvField2);
            mTvField3 = convertView.findViewById(viewTvField3);
            mTvField4 = convertView.findViewById(viewTvField4);
        }
    }
}
