/*
 * Supplies an expandable list with two levels of string maps. Each group row shows its "groupName"
 * entry with a chevron icon, and each child row shows its "cityName" entry. Both kinds of row use
 * the same item layout. children is indexed in parallel with groups, so children.get(i) must exist
 * for every group index i. extraItems is stored but no method here reads it.
 */
package com.beldario.appid1467.binder_module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1467.R;

import java.util.ArrayList;
import java.util.Map;

public class CityListAdapter extends BaseExpandableListAdapter {

    Context context;
    ArrayList<Map<String, String>> groups;
    /**
     * Holds one inner list per group, in the same order as groups. If a group has no matching
     * entry, getChildrenCount and getChild throw IndexOutOfBoundsException.
     */
    ArrayList<ArrayList<Map<String, String>>> children;
    ArrayList<Map<String, String>> extraItems;

    /**
     * The lists are kept by reference, not copied, so the caller's later edits show up once the
     * list is told its data changed.
     */
    public CityListAdapter(Context context,
                           ArrayList<Map<String, String>> groups,
                           ArrayList<ArrayList<Map<String, String>>> childrens,
                           ArrayList<Map<String, String>> extraItems) {
        this.context = context;
        this.groups = groups;
        this.children = childrens;
        this.extraItems = extraItems;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPos) {
        return groups.get(groupPos);
    }

    @Override
    public Object getChild(int groupPos, int childPos) {
        return children.get(groupPos).get(childPos);
    }

    @Override
    public long getGroupId(int groupPos) {
        // Ids are plain positions, which is why hasStableIds reports false: the same id can point
        // at a different item after the data changes.
        return groupPos;
    }

    @Override
    public long getChildId(int groupPos, int childPos) {
        return childPos;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // Reuses a recycled row when the list offers one and inflates only otherwise. Passing
        // parent with false takes its layout params without attaching the view.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.standart_listview_item, parent, false);
        }

        TextView label = (TextView) convertView.findViewById(R.id.standart_listview_item_text);
        label.setText(groups.get(groupPosition).get("groupName"));

        ImageView icon = (ImageView) convertView.findViewById(R.id.standart_listview_item_icon);
        icon.setVisibility(View.VISIBLE);
        
        // An expanded group gets the right chevron and a collapsed group gets the expand-more
        // icon.
        if (isExpanded) {
            icon.setImageResource(R.drawable.ic_chevron_right_grey600_24dp);
        } else {
            icon.setImageResource(R.drawable.ic_expand_more_grey600_24dp);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.standart_listview_item, parent, false);
        }

        TextView label = (TextView) convertView.findViewById(R.id.standart_listview_item_text);
        // Looks up the child row by group first, then by child index within that group.
        label.setText(children.get(groupPosition).get(childPosition).get("cityName"));

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, so child click callbacks fire for all rows.
        return true;
    }
}
