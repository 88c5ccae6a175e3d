/*
 * Shows parts as an expandable list in which each part is its own group, with one child row for
 * that part's details. The group header shows the part's description and its cycles remaining.
 * Group and child lookups both read partArray at the group position, so the child position never
 * changes which part is returned. Empty strings and zero numbers are shown as "-" in headers and
 * rows. The child row holds both labels and text boxes for the same values, and shows one set or
 * the other depending on editMode.
 */
package com.elrimex.enginemanager.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.classes.Part;

import java.util.ArrayList;

public class PartDetailsListAdapter extends BaseExpandableListAdapter
{
    private Context context;
    private ArrayList<Part> partArray;
    /**
     * Chooses whether child rows show text boxes or labels; it is set by the constructor and
     * setMode, and set back to false inside getChildView before it is read.
     */
    private Boolean editMode;

    public PartDetailsListAdapter(Context context, ArrayList<Part> partArray, boolean editMode)
    {
        this.context = context;
        this.partArray = partArray;
        this.editMode = editMode;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        // The group object is the part's description string, which getGroupView casts back to
        // String.
        return this.partArray.get(groupPosition).getDescription();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        // Ids are plain positions; because hasStableIds returns false, the list does not expect
        // them to survive data changes.
        return groupPosition;
    }

    @Override
    public int getGroupCount()
    {
        return partArray.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // Add Categories to Part Details Screen
        String category = (String) getGroup(groupPosition);
        // An empty description is shown as "-" in the header.
        if (category.equals(""))
        {
            category = "-";
        }

        // Child 0 is the part itself, because getChild ignores the child position; the header
        // reads its cycles remaining from it.
        Part currentPart = (Part) getChild(groupPosition, 0);

        // A recycled header view is refilled; a new one is inflated only when none is passed in.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.category_part_details, null);
        }

        TextView textCategory = convertView.findViewById(R.id.labelCategory);
        textCategory.setText(category);

        // Zero cycles remaining shows "-"; for example 0 becomes "-" and 1200 becomes "1200".
        String cyclesRemainingString = currentPart.getCyclesRemainingBuild() == 0 ? "-" : Integer.toString(currentPart.getCyclesRemainingBuild());
        TextView textCyclesRemaining = convertView.findViewById(R.id.labelCyclesRemaining);
        textCyclesRemaining.setText(cyclesRemainingString);

        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // Every child position in a group returns the same part; since getChildrenCount returns 1,
        // only position 0 is requested.
        return this.partArray.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // The child id is the child position, which is always 0 here.
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        final Part currentPartData = (Part) getChild(groupPosition, childPosition);

        //create view from XML
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_part_details, null);
        }

        //Get views
        TextView labelPartNumberTextView = (TextView) convertView.findViewById(R.id.labelPartNumber);
        TextView labelSNTextView = (TextView) convertView.findViewById(R.id.labelSN);
        TextView labelLimitTextView = (TextView) convertView.findViewById(R.id.labelLimit);
        TextView labelCyclesRemainingTextView = (TextView) convertView.findViewById(R.id.labelCyclesRemaining);
        TextView labelDescriptionTextView = (TextView) convertView.findViewById(R.id.labelDescription);
        EditText editPartNumberTextView = (EditText) convertView.findViewById(R.id.textboxPartNumber);
        EditText editSNTextView = (EditText) convertView.findViewById(R.id.textboxSN);
        EditText editLimitTextView = (EditText) convertView.findViewById(R.id.textboxLimit);
        EditText editCyclesRemainingTextView = (EditText) convertView.findViewById(R.id.textboxCyclesRemaining);
        //Set view data
        //labels
        String partNumberString = currentPartData.getPartNumber().equals("") ? "-" : currentPartData.getPartNumber();
        // Each empty string or zero number becomes "-", and the same strings fill both labels and
        // text boxes, so a text box can start out holding "-".
        String serialNumberString = currentPartData.getSerialNumber().equals("") ? "-" : currentPartData.getSerialNumber();
        String limitString = currentPartData.getLimit() == 0 ? "-" : Integer.toString(currentPartData.getLimit());
        String cyclesRemainingString = currentPartData.getCyclesRemainingBuild() == 0 ? "-" : Integer.toString(currentPartData.getCyclesRemainingBuild());
        // The description falls back to "-" when it is empty.
        String descriptionString = currentPartData.getDescription().equals("") ? "-" : currentPartData.getDescription();
        labelPartNumberTextView.setText(partNumberString);
        labelSNTextView.setText(serialNumberString);
        labelLimitTextView.setText(limitString);
        labelCyclesRemainingTextView.setText(cyclesRemainingString);
        labelDescriptionTextView.setText(descriptionString);
        //textboxes
        editPartNumberTextView.setText(partNumberString);
        editSNTextView.setText(serialNumberString);
        editLimitTextView.setText(limitString);
        editCyclesRemainingTextView.setText(cyclesRemainingString);

        //Always use view mode.
        this.editMode = false;

        // Because editMode was just set to false, the else branch runs on every call, hiding the
        // text boxes and showing the labels; the description label is not touched in either
        // branch.
        if (editMode)
        {
            //Set visibility
            labelPartNumberTextView.setVisibility(View.GONE);
            labelSNTextView.setVisibility(View.GONE);
            labelLimitTextView.setVisibility(View.GONE);
            labelCyclesRemainingTextView.setVisibility(View.GONE);

            editPartNumberTextView.setVisibility(View.VISIBLE);
            editSNTextView.setVisibility(View.VISIBLE);
            editLimitTextView.setVisibility(View.VISIBLE);
            editCyclesRemainingTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            //Set visibility
            editPartNumberTextView.setVisibility(View.GONE);
            editSNTextView.setVisibility(View.GONE);
            editLimitTextView.setVisibility(View.GONE);
            editCyclesRemainingTextView.setVisibility(View.GONE);

            labelPartNumberTextView.setVisibility(View.VISIBLE);
            labelSNTextView.setVisibility(View.VISIBLE);
            labelLimitTextView.setVisibility(View.VISIBLE);
            labelCyclesRemainingTextView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Each part group has exactly one child, its details row.
        return 1;
    }

    public void setMode(Boolean mode)
    {
        // Stores the mode, but getChildView overwrites it with false before reading it.
        this.editMode = mode;
    }

}
