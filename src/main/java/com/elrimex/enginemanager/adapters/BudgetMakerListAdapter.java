/*
 * Shows a budget as an expandable list in which each part is one group, with its description as
 * the header and a single child row showing new, build and best-value prices. getChildView derives
 * the build and value prices from the part and greys out any price without a backing part id. It
 * wires taps on blue prices to a quote-request dialog and the two help icons to message dialogs.
 * Every dialog is added through the supplied FragmentManager, and quote requests carry the token
 * and engine variant id given to the constructor. The per-row fields are scratch space rewritten
 * on every bind.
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
import com.elrimex.enginemanager.fragments.RequestQuoteFragment;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.utils.CurrencyUtils;

import java.util.ArrayList;

public class BudgetMakerListAdapter extends BaseExpandableListAdapter implements OnDialogFragmentClosedListener {
    private Context context;
    private ArrayList<Part> partArray;
    private String token;
    private FragmentManager fragManager;
    /**
     * Passed unchanged to every quote request this adapter opens.
     */
    int engineVariantId;

    /**
     * Filled from the part being bound in getChildView. The row's click listeners read that row's
     * own copies, taken before they are set.
     */
    int buildPartId, valuePartId, cyclesRemainingBuild, cyclesRemainingValue, value, build, finalPartId;
    String partNumber;
    boolean valueQuoteAvailable, buildQuoteAvailable;

    public BudgetMakerListAdapter(Context context, ArrayList<Part> parts, FragmentManager fragManager, String token, int engineVariantId){
        this.context = context;
        this.fragManager = fragManager;
        this.partArray = parts;
        this.token = token;
        this.engineVariantId = engineVariantId;
    }

    @Override
    public void onDialogFragmentClosed(int itemId) {

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Each group has exactly one child, so the child is the group's part and childPosition is
        // ignored.
        return partArray.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final Part part = (Part) getChild(groupPosition, childPosition);

        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_budget_maker, null);
        }

        // The per-row fields read by the labels and listeners are all assigned here before use, so
        // values from the previously bound row do not reach this one's labels.
        partNumber = part.getPartNumber();
        int fullPrice = part.getPriceNew();
        build = part.getPriceBuild();
        buildPartId = part.getBuildPartId();
        valuePartId = part.getValuePartId();
        cyclesRemainingBuild = part.getCyclesRemainingBuild();
        cyclesRemainingValue = part.getCyclesRemainingValue();
        value = part.getValue();
        // Both prices start as quotable; the checks below clear either flag.
        valueQuoteAvailable = true;
        buildQuoteAvailable = true;

        TextView labelPartNumber = (TextView) convertView.findViewById(R.id.labelPartNumber);
        TextView labelNewPrice = (TextView) convertView.findViewById(R.id.labelNew);
        TextView labelBuildPrice = (TextView) convertView.findViewById(R.id.labelBuild);
        TextView labelValuePrice = (TextView) convertView.findViewById(R.id.labelBestValue);
        TextView labelDescription = (TextView) convertView.findViewById(R.id.labelDescription);

        // A part with no build part id falls back to the new price for its build column and cannot
        // be quoted; for example priceNew 5000 with buildPartId 0 gives build 5000 in grey.
        if(buildPartId == 0){
            build = fullPrice;
            buildQuoteAvailable = false;
            labelBuildPrice.setTextColor(ContextCompat.getColor(context, R.color.pw_gray_medium));
        }
        else
            labelBuildPrice.setTextColor(ContextCompat.getColor(context, R.color.pw_blue_light));

        // Value falls back to build after build's own fallback, so with both ids 0 the value
        // column also shows the new price: priceNew 5000 with both ids 0 gives value 5000, grey
        // and not clickable.
        if(valuePartId == 0){
            value = build;
            valueQuoteAvailable = false;
            labelValuePrice.setTextColor(ContextCompat.getColor(context, R.color.pw_gray_medium));
        }
        else
            labelValuePrice.setTextColor(ContextCompat.getColor(context, R.color.pw_blue_light));

        // A zero price is never quotable even when a part id exists; it also prints as - below.
        if(build == 0)
            buildQuoteAvailable = false;
        if(value == 0)
            valueQuoteAvailable = false;

        // If the part number is empty, set to -
        String partNumberStr = "";
        if(partNumber.equals(""))
            partNumberStr = "-";
        else
            partNumberStr = partNumber;

        // If the price is empty, set to -
        String newPriceStr = "";
        // Prices are compared to 0 rather than checked for emptiness, and CurrencyUtils formats
        // only non-zero amounts.
        if(fullPrice == 0)
            newPriceStr = "-";
        else
            newPriceStr = CurrencyUtils.format(fullPrice);

        // If the build price is empty, set to -
        String buildPriceStr = "";
        // Uses build after its fallback, so a missing build part shows the new price here.
        if(build == 0)
            buildPriceStr = "-";
        else
            buildPriceStr = CurrencyUtils.format(build);

        // If the price is empty, set to -
        String valuePriceStr = "";
        if(value == 0)
            valuePriceStr = "-";
        else
            valuePriceStr = CurrencyUtils.format(value);

        // If the description is empty, set to -
        String descriptionStr = "";
        if(part.getDescription().equals(""))
            descriptionStr = "-";
        else
            descriptionStr = part.getDescription();

        labelPartNumber.setText(partNumberStr);
        labelNewPrice.setText(newPriceStr);
        labelBuildPrice.setText(buildPriceStr);
        labelValuePrice.setText(valuePriceStr);
        labelDescription.setText(descriptionStr);

        // This row's values, for its click listeners: the fields change with every row bound.
        final int rowBuildPartId = buildPartId, rowValuePartId = valuePartId;
        final int rowCyclesRemainingBuild = cyclesRemainingBuild, rowCyclesRemainingValue = cyclesRemainingValue;
        final int rowBuild = build, rowValue = value;
        final String rowPartNumber = partNumber;
        final boolean rowBuildQuoteAvailable = buildQuoteAvailable, rowValueQuoteAvailable = valueQuoteAvailable;
        // Tapping a blue build price opens a quote request for the build part with its cycles
        // remaining and price; grey prices ignore taps because the flag is false.
        labelBuildPrice.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(rowBuildQuoteAvailable) {
                    RequestQuoteFragment requestQuoteFragment = RequestQuoteFragment.newInstance(rowBuildPartId, rowPartNumber, rowCyclesRemainingBuild, rowBuild, engineVariantId, token);
                    // commitNowAllowingStateLoss adds the dialog synchronously and skips the
                    // saved-state check that a plain commit would fail on.
                    fragManager.beginTransaction().add(requestQuoteFragment, "fragment_request_quote").commitNowAllowingStateLoss();
                }
            }
        });

        labelValuePrice.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(rowValueQuoteAvailable) {
                    // Same as the build tap but for the best-value part, its own cycles remaining
                    // and the value price.
                    RequestQuoteFragment requestQuoteFragment = RequestQuoteFragment.newInstance(rowValuePartId, rowPartNumber, rowCyclesRemainingValue, rowValue, engineVariantId, token);
                    fragManager.beginTransaction().add(requestQuoteFragment, "fragment_request_quote").commitNowAllowingStateLoss();
                }
            }
        });

        final ImageView buttonHelp1 = (ImageView) convertView.findViewById(R.id.buttonHelp1);
        // Each row carries its own help icons, and both open a MessageFragment with fixed text
        // under the tag fragment_message.
        buttonHelp1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MessageFragment messageFragment = MessageFragment.newInstance("\"Best Value\" is calculated with live market prices for LLPs with lower cycles remaining to show you the potential savings if you opt for a lower build.", 0);
                fragManager.beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
            }
        });

        final ImageView buttonHelp2 = (ImageView) convertView.findViewById(R.id.buttonHelp2);
        buttonHelp2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MessageFragment messageFragment = MessageFragment.newInstance("Blue parts indicate availability in Power Werks inventory.  Click the part to indicate interest and a representative will be in contact to provide a quote.", 0);
                fragManager.beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        // One child per group: the single price row for that part.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The group object is the part's description string, the same text getGroupView shows.
        return partArray.get(groupPosition).getDescription();
    }

    @Override
    public int getGroupCount() {
        return partArray.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.category_budget_maker, null);
        }

        // The category header is the part description, so the header and the child's description
        // label show the same text.
        String category = partArray.get(groupPosition).getDescription();

        // If the category is empty, set to -
        if(category.equals(""))
            category = "-";

        TextView labelCategory = (TextView) convertView.findViewById(R.id.labelCategory);
        labelCategory.setText(category);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are declared unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
