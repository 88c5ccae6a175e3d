/*
 * Builds a budget list of parts as an expandable list, where each part is a group headed by its
 * description. Each group has one child row showing the part number and three prices: new, build
 * and best value. Prices fall back along a chain: with no build part, build takes the new price,
 * and with no value part, value takes the build price after that fallback. Fallback prices are
 * drawn gray and real offers light blue. Help icons and the build and value labels open dialogs
 * through the FragmentManager passed to the constructor.
 */
package com.elrimex.enginemanager.adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.classes.Part;
import com.elrimex.enginemanager.fragments.MessageFragment;
import com.elrimex.enginemanager.fragments.TutorialRequestQuoteFragment;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.utils.CurrencyUtils;

import java.util.ArrayList;

public class TutorialBudgetMakerListAdapter extends BaseExpandableListAdapter implements OnDialogFragmentClosedListener
{
    private Context context;
    private ArrayList<Part> partArray;
    /**
     * Adds the help and quote dialogs; supplied by the caller and used from click listeners long
     * after construction.
     */
    private FragmentManager fragManager;

    public TutorialBudgetMakerListAdapter(Context context, ArrayList<Part> partArray, FragmentManager fragManager)
    {
        this.context = context;
        this.fragManager = fragManager;

        this.partArray = partArray;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        // The group object is the description string; the header shows it as is, with no "-"
        // fallback for an empty value, unlike the child row.
        return this.partArray.get(groupPosition).getDescription();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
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
        // Add Categories to Budget Maker Screen
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.category_budget_maker, null);
        }
        String category = (String)getGroup(groupPosition);
        TextView textCategory = convertView.findViewById(R.id.labelCategory);
        textCategory.setText(category);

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
        // As in getGroup, the group position picks the part and the child position is ignored.
        return this.partArray.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        //get the data for the current data object in the array
        final Part currentPartData = (Part) getChild(groupPosition, childPosition);

        // Values are copied into locals so the fallbacks below change only what is displayed, not
        // the Part.
        String partNumber = currentPartData.getPartNumber();
        int partPriceNew = currentPartData.getPriceNew();
        int partPriceBuild = currentPartData.getPriceBuild();
        int buildPartId = currentPartData.getBuildPartId();
        int valuePartId = currentPartData.getValuePartId();
        int valuePrice = currentPartData.getValue();

        //create view from XML
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_budget_maker, null);
        }

        //Get views
        TextView descriptionTextView = (TextView) convertView.findViewById(R.id.labelDescription);
        TextView partNumberTextView = (TextView) convertView.findViewById(R.id.labelPartNumber);
        TextView newTextView = (TextView) convertView.findViewById(R.id.labelNew);
        TextView buildTextView = (TextView) convertView.findViewById(R.id.labelBuild);
        TextView valueTextView = (TextView) convertView.findViewById(R.id.labelBestValue);

        // A build part id of 0 means there is no build offer: the label turns gray and shows the
        // new price, so new 5000 with buildPartId 0 shows 5000 under build.
        if (buildPartId == 0)
        {
            buildTextView.setTextColor(ContextCompat.getColor(this.context,R.color.pw_gray_medium));
            partPriceBuild = partPriceNew;
        }
        else
        {
            buildTextView.setTextColor(ContextCompat.getColor(this.context,R.color.pw_blue_light));
        }

        // This uses partPriceBuild after its fallback, so with both ids 0 and new 5000, all three
        // columns show 5000.
        if (valuePartId == 0)
        {
            valueTextView.setTextColor(ContextCompat.getColor(this.context,R.color.pw_gray_medium));
            valuePrice = partPriceBuild;
        }
        else
        {
            valueTextView.setTextColor(ContextCompat.getColor(this.context,R.color.pw_blue_light));
        }

        //Set view data
        String priceNewString = partPriceNew == 0 ? "-" : CurrencyUtils.format(partPriceNew);
        String priceBuildString = partPriceBuild == 0 ? "-" : CurrencyUtils.format(partPriceBuild);
        String valueString = valuePrice == 0 ? "-" : CurrencyUtils.format(valuePrice);
        partNumber = partNumber.equals("") ? "-" : partNumber;

        String descriptionString = currentPartData.getDescription().equals("") ? "-" : currentPartData.getDescription();
        descriptionTextView.setText(descriptionString);

        partNumberTextView.setText(partNumber);
        newTextView.setText(priceNewString);
        buildTextView.setText(priceBuildString);
        valueTextView.setText(valueString);

        //Establish dialogs for help text
        ImageView help1 = (ImageView) convertView.findViewById(R.id.buttonHelp1);
        // Listeners are set again on every bind, replacing the ones a recycled view carried from
        // an earlier row.
        help1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String message = "\"Best Value\" is calculated with live market prices for LLPs with lower cycles remaining to show you the potential savings if you opt for a lower build.";
                MessageFragment dialogFragment = MessageFragment.newInstance(message, 0);
                // commitNowAllowingStateLoss adds the dialog at once and does not throw if the
                // activity state was already saved, though the dialog may then be missing after a
                // restore.
                TutorialBudgetMakerListAdapter.this.fragManager.beginTransaction().add(dialogFragment, "fragment_message").commitNowAllowingStateLoss();
            }
        });

        //Establish dialogs for help text
        ImageView help2 = (ImageView) convertView.findViewById(R.id.buttonHelp2);
        help2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String message = "Blue parts indicate availability in Northwind Aero inventory.  Click the part to indicate interest and a representative will be in contact to provide a quote.";
                MessageFragment dialogFragment = MessageFragment.newInstance(message, 0);
                TutorialBudgetMakerListAdapter.this.fragManager.beginTransaction().add(dialogFragment, "fragment_message").commitNowAllowingStateLoss();
            }
        });

        buildTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The quote receives the part's stored build price, not the displayed fallback, so
                // tapping a gray build label passes getPriceBuild unchanged.
                TutorialRequestQuoteFragment dialogFragment = TutorialRequestQuoteFragment.newInstance(currentPartData.getPriceBuild());
                TutorialBudgetMakerListAdapter.this.fragManager.beginTransaction().add(dialogFragment, "fragment_tutorial_request_quote").commitNowAllowingStateLoss();
            }
        });

        valueTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // As with build, the stored getValue is passed, not the value shown after the
                // fallback.
                TutorialRequestQuoteFragment dialogFragment = TutorialRequestQuoteFragment.newInstance(currentPartData.getValue());
                TutorialBudgetMakerListAdapter.this.fragManager.beginTransaction().add(dialogFragment, "fragment_tutorial_request_quote").commitNowAllowingStateLoss();
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        return 1;
    }

    /**
     * Required by OnDialogFragmentClosedListener; closing a dialog triggers nothing here.
     */
    public void onDialogFragmentClosed(int requestCode)
    {
    }
}
