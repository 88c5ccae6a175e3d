/*
 * Shows a tutorial budget screen for a fixed sample engine. Fifteen hard-coded parts are built,
 * then sorted by description order. Their new, build and value prices are summed into three
 * currency labels and shown in an expandable list where one group at a time stays open. On the
 * first visit only, a one-off message dialog explains the screen, and a flag in "TutorialDialogs"
 * suppresses it afterwards. Dialog fragments report back through onDialogFragmentClosed, and the
 * custom toolbar links back to the tutorial engine menu and to a sample engine info dialog.
 */
package com.elrimex.enginemanager.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.adapters.TutorialBudgetMakerListAdapter;
import com.elrimex.enginemanager.classes.Part;
import com.elrimex.enginemanager.fragments.MessageFragment;
import com.elrimex.enginemanager.fragments.TutorialEngineInfoFragment;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.utils.CurrencyUtils;
import com.elrimex.enginemanager.utils.TutorialUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TutorialBudgetMakerActivity extends TutorialMainActivity implements OnDialogFragmentClosedListener{

    Context context;
    String BASE_URL;
    ExpandableListView listCategories;
    TutorialBudgetMakerListAdapter adapter;
    /**
     * Holds the group index of the open list group, or -1 while no group has been expanded yet.
     * Only the expand listener updates it.
     */
    int currentlyExpandedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_budget_maker);

        ((NavigationView)findViewById(R.id.tutorialNavigationView)).getMenu().findItem(R.id.buttonEngineList).setIcon(R.drawable.drawericons_engine2);

        context = this;

        final SharedPreferences dialogSharedPrefs = this.getSharedPreferences("TutorialDialogs", MODE_PRIVATE);
        final SharedPreferences.Editor dialogEditor = dialogSharedPrefs.edit();
        // The flag defaults to true, so the message shows on the first visit. It is then written
        // as false, and later visits skip it until the "TutorialDialogs" preferences are cleared.
        boolean showMessage = dialogSharedPrefs.getBoolean("budgetMaker", true);

        if (showMessage) {
            //Create request fragment
            MessageFragment messageFragment = MessageFragment.newInstance("This is the Budget Maker tool.  Here, you can view your engine's budget, which has been automatically created for you.  Simply select a part to see costs based on live market prices.", 0);

            //Show request fragment
            FragmentManager fmRequest = getSupportFragmentManager();
            fmRequest.beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
            dialogEditor.putBoolean("budgetMaker", false);
            dialogEditor.apply();
            // The shared tutorial message count is increased only when the message was actually
            // shown.
            TutorialUtils.incrementMessageCount(this, getSupportFragmentManager());
        }

        listCategories = findViewById(R.id.listCategories);
        ArrayList<Part> partArray = createPartArray();
        // Sorts ascending by getDescriptionOrder. Orders 3, 1, 2 end up as 1, 2, 3.
        // Collections.sort is stable, so parts with equal order keep the order they were added in.
        Collections.sort(partArray, new Comparator<Part>() {
            @Override
            public int compare(Part o1, Part o2) {
                if (o1.getDescriptionOrder() == o2.getDescriptionOrder()){
                    return 0;
                }else if (o1.getDescriptionOrder() < o2.getDescriptionOrder()){
                    return -1;
                }else{
                    return 1;
                }
            }
        });

        // The totals are plain int sums over every part. With an empty array all three labels
        // would show the formatted value of zero.
        int priceNew = 0;
        int priceBuild = 0;
        int priceValue = 0;
        for (int i =0; i < partArray.size();i++){
            priceNew += partArray.get(i).getPriceNew();
            priceBuild += partArray.get(i).getPriceBuild();
            priceValue += partArray.get(i).getValue();
        }
        TextView labelNew = findViewById(R.id.labelNew);
        TextView labelBuild = findViewById(R.id.labelBuild);
        TextView labelBestValue = findViewById(R.id.labelBestValue);

        // The labels show the totals formatted by CurrencyUtils rather than raw integers.
        labelNew.setText(CurrencyUtils.format(priceNew));
        labelBuild.setText(CurrencyUtils.format(priceBuild));
        labelBestValue.setText(CurrencyUtils.format(priceValue));

        // The adapter receives the already sorted list, so groups appear in description order. It
        // also gets the fragment manager, which it may use to show dialogs.
        adapter = new TutorialBudgetMakerListAdapter(context, partArray, getSupportFragmentManager());
        listCategories.setAdapter(adapter);
        //This allows us to make sure only one group at a time can be open.
        listCategories.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Trace: group 0 is open and the user expands group 2. The stored 0 differs from 2, so
            // group 0 is collapsed and 2 is stored. Manually collapsing a group does not reset the
            // field, so a later expand may collapse a group that is already closed, which has no
            // visible effect.
            public void onGroupExpand(int groupPosition) {
                if (currentlyExpandedPosition != groupPosition) {
                    //Checks to make sure that the currently selected position is not nothing before collapsing.
                    if (currentlyExpandedPosition != -1) {
                        listCategories.collapseGroup(currentlyExpandedPosition);
                    }
                    currentlyExpandedPosition = groupPosition;
                }
            }
        });
        setUpActionBar();
    }

    /**
     * Request 1 finishes this screen and request 2 opens the login screen. Any other code,
     * including 0 from the intro message, is ignored.
     */
    @Override
    public void onDialogFragmentClosed(int request) {
        //Catch requests from fragments.
        switch (request) {
            case 1:
                //Close the activity.
                this.finish();
                break;
            case 2:
                //Go to the login activity.
                Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                break;
        }
    }

    // Create the sample part array for the tutorial
    public ArrayList<Part> createPartArray() {
        // The tutorial has no server data, so these fixed sample parts stand in as the engine's
        // budget. Their prices feed both the totals and the list.
        ArrayList<Part> parts = new ArrayList<>();
        parts.add(new Part("1386M56P03", "TD928G28", "HPC FWD SHAFT", 1, 276698, 129088, 26675, 125500, 38710, 20000, 2745, 0));
        parts.add(new Part("1558M31G07", "RF1828F81", "1-2 SPOOL", 2, 249880, 128985, 38068, 179100, 56542, 25000, 5745, 0));
        parts.add(new Part("2116M23P01", "QR818W81", "STG 3 HPC DISK", 3, 0, 129411, 12216, 55490, 55490, 25000, 5745, 0));
        parts.add(new Part("2048M20G04", "FA882041", "4-9 SPOOL", 4, 0, 129143, 84064, 395500, 395500, 20000, 2745, 0));
        parts.add(new Part("2116M25P01", "FA991881", "CDP SEAL", 5, 75870, 129253, 16126, 250045, 120345, 20000, 2745, 0));
        parts.add(new Part("2048M21P03", "FA810291", "HPT FRONT SHAFT", 6, 250100, 129198, 30671, 144300, 45556, 20000, 2745, 0));
        parts.add(new Part("2116M20P02", "RV910483", "HPT FRONT AIR SEAL", 7, 205510, 224070, 68403, 301600, 97356, 20000, 2745, 0));
        parts.add(new Part("1468M43907", "0F987218", "HPT DISK", 8, 204215, 224124, 75638, 333500, 107654, 25000, 5745, 0));
        parts.add(new Part("1864M90P04", "RF876143", "HPT REAR SHAFT", 9, 250246, 87321, 22824, 101800, 32138, 20000, 2745, 0));
        parts.add(new Part("336-001-804-0", "FW827102", "STG 1 LPT DISK", 10, 201834, 247244, 19701, 121100, 29074, 25000, 5745, 0));
        parts.add(new Part("336-001-909-0", "0F928170", "STG 2 LPT DISK", 11, 201905, 33707, 22840, 247315, 175805, 25000, 5745, 0));
        parts.add(new Part("336-002-006-0", "FI9181762", "STG 3 LPT DISK", 12, 105714, 247386, 22450, 138000, 33137, 25000, 5745, 0));
        parts.add(new Part("336-002-105-0", "FP010927", "STG 4 LPT DISK", 13, 202047, 247457, 19945, 122600, 29434, 25000, 5745, 0));
        parts.add(new Part("340-074-723-0", "FW83912", "LPT SHAFT", 14, 169534, 169534, 12505, 241900, 76140, 12505, 5745, 0));
        parts.add(new Part("338-077-502-0", "PA99218", "CONICAL SUPPORT", 15, 202194, 98704, 27598, 163300, 39205, 25000, 5745, 0));

        return parts;
    }

    /**
     * Replaces the default title and home icon with the inflated toolbar layout. It is called last
     * in onCreate, after the content view is set.
     */
    public void setUpActionBar(){
        //Set up the actionbar
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        // Inflating with a null parent means the layout's root layout params are not applied until
        // the view is attached by setCustomView.
        View viewActionBar  = LayoutInflater.from(this).inflate(R.layout.activity_toolbar, null);
        //Set up button
        ImageView buttonBack = viewActionBar.findViewById(R.id.buttonBack);
        buttonBack.setVisibility(View.VISIBLE);
        // The back button starts the tutorial engine menu as a new activity instead of finishing
        // this one, so this screen stays on the back stack.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Launch engine menu activity
                Intent intent = new Intent(getBaseContext(), TutorialEngineMenuActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        ImageView buttonInfo = viewActionBar.findViewById(R.id.buttonInfo);
        buttonInfo.setVisibility(View.VISIBLE);
        buttonInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Show engine info fragment
                TutorialEngineInfoFragment engineInfoFragment = TutorialEngineInfoFragment.newInstance("On-Wing", 2745, 6000, "OCT 16, 2017");
                // The info dialog receives fixed sample values for status, counts and date,
                // matching the sample engine named in the toolbar.
                getSupportFragmentManager().beginTransaction().add(engineInfoFragment, "fragment_engine_info").commitNowAllowingStateLoss();
            }
        });


        //Set the engine label.
        TextView label1 = viewActionBar.findViewById(R.id.label1);
        label1.setText("SAMPLE ENGINE");
        // The menu and refresh buttons are removed, and the divider shown between the engine label
        // and the screen title.
        viewActionBar.findViewById(R.id.buttonMenu).setVisibility(View.GONE);
        viewActionBar.findViewById(R.id.labelDivider).setVisibility(View.VISIBLE);
        //Set the label.
        TextView label2 = viewActionBar.findViewById(R.id.label2);
        label2.setText("Budget Maker");
        label2.setVisibility(View.VISIBLE);
        viewActionBar.findViewById(R.id.buttonRefresh).setVisibility(View.GONE);


        //Set layout
        actionbar.setCustomView(viewActionBar);
        actionbar.setDisplayShowCustomEnabled(true);

        //Get rid of padding
        Toolbar parent = (Toolbar) viewActionBar.getParent();
        // The parent Toolbar exists only after setCustomView has attached the view, so this step
        // must follow it. Zeroing the insets lets the custom view span the full toolbar width.
        parent.setContentInsetsAbsolute(0, 0);

    }
}
