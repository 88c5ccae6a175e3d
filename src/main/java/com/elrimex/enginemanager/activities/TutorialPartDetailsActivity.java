/*
 * A tutorial screen that lists fixed sample engine parts in an expandable list, keeping at most
 * one group open at a time. onCreate changes the engine-list drawer icon and shows the one-time
 * "partDetails" intro message. It then builds 18 hard-coded parts, sorts them by description order
 * and binds them to PartDetailsListAdapter with editMode false. The expand listener and
 * currentlyExpandedPosition work together to collapse the previous group. The toolbar's info
 * button opens a sample engine info dialog, and dialog results return through
 * onDialogFragmentClosed.
 */
package com.elrimex.enginemanager.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrimex.engine_manager_android.R;
import com.elrimex.enginemanager.adapters.PartDetailsListAdapter;
import com.elrimex.enginemanager.classes.Part;
import com.elrimex.enginemanager.fragments.MessageFragment;
import com.elrimex.enginemanager.fragments.TutorialEngineInfoFragment;
import com.elrimex.enginemanager.interfaces.OnDialogFragmentClosedListener;
import com.elrimex.enginemanager.utils.TutorialUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TutorialPartDetailsActivity extends TutorialMainActivity implements OnDialogFragmentClosedListener {
    private ExpandableListView listCategories;
    private PartDetailsListAdapter adapter;
    /**
     * Passed to the adapter once at construction and not changed in this class, so the list is
     * built in non-edit mode.
     */
    private Boolean editMode = false;
    ImageView buttonEdit;
    private Context context;
    /**
     * Index of the open group, or -1 when none has been opened yet.
     */
    private int currentlyExpandedPosition = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_part_details);
        context = this;
        NavigationView navigationView = (NavigationView) findViewById(R.id.tutorialNavigationView);
        Menu drawerMenu = navigationView.getMenu();
        MenuItem menuItem = drawerMenu.findItem(R.id.buttonEngineList);
        // Swaps the drawer icon of the engine-list entry; this relies on tutorialNavigationView's
        // menu containing buttonEngineList, because findItem returns null otherwise.
        menuItem.setIcon(R.drawable.drawericons_engine2);

        SharedPreferences preferences = getSharedPreferences("TutorialDialogs",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Same one-time gate as the other tutorial screens: the default true shows the message on
        // the first visit, and the flag is then stored false until the splash screen resets it.
        if (preferences.getBoolean("partDetails",true)) {
            MessageFragment messageFragment = MessageFragment.newInstance("This screen lists the engine parts and the details about them.  To view the details of a specific part, just select it.",0);
            getSupportFragmentManager().beginTransaction().add(messageFragment, "fragment_message").commitNowAllowingStateLoss();
            editor.putBoolean("partDetails",false);
            editor.apply();
            TutorialUtils.incrementMessageCount(this,getSupportFragmentManager());
        }
        listCategories = (ExpandableListView) findViewById(R.id.listCategories);
        final ArrayList<Part> categories = createPartArray();
        // Sorts ascending by description order. Equal values return 0, and Collections.sort is
        // stable, so tied parts keep their creation order.
        Collections.sort(categories, new Comparator<Part>() {
            @Override
            public int compare(Part lhs, Part rhs) {
                if (lhs.getDescriptionOrder() == rhs.getDescriptionOrder()) {
                    return 0;
                } else {
                    return (lhs.getDescriptionOrder() < rhs.getDescriptionOrder()) ? -1 : 1;
                }
            }
        });
        // The adapter is given the sorted list, so group positions follow description order.
        adapter = new PartDetailsListAdapter(context,categories, editMode);
        listCategories.setAdapter(adapter);
        // keep only one group expanded at a time
        listCategories.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Example: group 2 is open and the user expands group 5, so group 2 is collapsed
                // and 5 is recorded. Re-expanding the recorded group changes nothing.
                if(currentlyExpandedPosition != groupPosition){
                    if (currentlyExpandedPosition != -1) {
                        listCategories.collapseGroup(currentlyExpandedPosition);
                    }
                    currentlyExpandedPosition = groupPosition;
                }
            }
        });
        // Collapsing does not reset currentlyExpandedPosition. After a manual collapse, the next
        // expand calls collapseGroup on an already collapsed group, which has no effect.
        listCategories.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
            }
        });
        setUpActionBar();
    }

    /**
     * Request code 1 finishes this screen and 2 opens the login screen; any other code does
     * nothing.
     */
    @Override
    public void onDialogFragmentClosed(int requestCode) {
        switch (requestCode) {
            case 1:
                this.finish();
                break;
            case 2:
                Intent i = new Intent(getBaseContext(), LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
                break;
            default:
                break;
        }
    }

    /**
     * Returns a new list on every call, holding 18 parts whose fourth constructor argument runs 1
     * to 18 in creation order. The caller sorts the list in place.
     */
    private ArrayList<Part> createPartArray() {
        final ArrayList<Part> tutorialParts = new ArrayList<>();
        Part part = new Part("370-000-420-0","GA172912","FAN DISK",1,0,0,0, 0, 0, 30000,12345,0);
        tutorialParts.add(part);
        part = new Part("340-000-816-0","MA128192","BOOSTER SPOOL",2,0,0,0, 0, 0, 23600,6145,0);
        tutorialParts.add(part);
        part = new Part("335-006-414-0","GA884991","FAN SHAFT",3,0,0,0, 0, 0, 60000,12345,0);
        tutorialParts.add(part);
        part = new Part("1386M56P03","TD928G28","HPC FWD SHAFT",4,0,0,0,0, 0, 20000,2745,0);
        tutorialParts.add(part);
        part = new Part("1558M31G07","RF1828F81","1-2 SPOOL",5,0,0,0,0, 0, 25000,5745,0);
        tutorialParts.add(part);
        part = new Part("2116M23P01","QR818W81","STG 3 HPC DISK",6,0,0,0,0, 0, 25000,5745,0);
        tutorialParts.add(part);
        part = new Part("2048M20G04","FA882041","4-9 SPOOL",7,0,0,0,0, 0, 20000,2745,0);
        tutorialParts.add(part);
        part = new Part("2116M25P01","FA991881","CDP SEAL",8,0,0,0,0, 0, 20000,2745,0);
        tutorialParts.add(part);
        part = new Part("2048M21P03","FA810291","HPT FRONT SHAFT",9,0,0,0,0, 0, 20000,2745,0);
        tutorialParts.add(part);
        part = new Part("2116M20P02","RV910483","HPT FRONT AIR SEAL",10,0,0,0,0, 0, 20000,2745,0);
        tutorialParts.add(part);
        part = new Part("1468M43907","0F987218","HPT DISK",11,0,0,0,0, 0, 25000,5745,0);
        tutorialParts.add(part);
        part = new Part("1864M90P04","RF876143","HPT REAR SHAFT",12,0,0,0,0, 0, 20000,2745,0);
        tutorialParts.add(part);
        part = new Part("336-001-804-0","FW827102","STG 1 LPT DISK",13,0,0,0, 0, 0, 25000,5745,0);
        tutorialParts.add(part);
        part = new Part("336-001-909-0","0F928170","STG 2 LPT DISK",14,0,0,0, 0, 0, 25000,5745,0);
        tutorialParts.add(part);
        part = new Part("336-002-006-0","FI9181762","STG 3 LPT DISK",15,0,0,0, 0, 0, 25000,5745,0);
        tutorialParts.add(part);
        part = new Part("336-002-105-0","FP010927","STG 4 LPT DISK",16,0,0,0, 0, 0, 25000,5745,0);
        tutorialParts.add(part);
        part = new Part("340-074-723-0","FW83912","LPT SHAFT",17,0,0,0, 0, 0, 25000,5745,0);
        tutorialParts.add(part);
        part = new Part("338-077-502-0","PA99218","CONICAL SUPPORT",18,0,0,0, 0, 0, 25000,5745,0);
        tutorialParts.add(part);

        return tutorialParts;
    }

    /**
     * Shows back, info, divider and both labels; hides menu and refresh. The title is fixed to the
     * sample engine and "Part Details".
     */
    public void setUpActionBar() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.activity_toolbar, null);
        ImageView backButton = (ImageView) v.findViewById(R.id.buttonBack);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back starts the engine menu as a new activity instead of finishing this one.
                Intent i = new Intent(getBaseContext(), TutorialEngineMenuActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        });
        ImageView infoButton = (ImageView) v.findViewById(R.id.buttonInfo);
        infoButton.setVisibility(View.VISIBLE);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog always receives the same fixed sample arguments, so it shows
                // identical data every time.
                TutorialEngineInfoFragment engineInfoDialogFragment = TutorialEngineInfoFragment.newInstance("On-Wing",2745,6000,"OCT 16, 2017");
                getSupportFragmentManager().beginTransaction().add(engineInfoDialogFragment, "fragment_engine_info").commitNowAllowingStateLoss();
            }
        });
        View menuButton = v.findViewById(R.id.buttonMenu);
        menuButton.setVisibility(View.GONE);
        View refreshButton = v.findViewById(R.id.buttonRefresh);
        refreshButton.setVisibility(View.GONE);
        TextView label1 = (TextView) v.findViewById(R.id.label1);
        label1.setText("SAMPLE ENGINE");
        View labelDivider = v.findViewById(R.id.labelDivider);
        labelDivider.setVisibility(View.VISIBLE);
        TextView label2 = (TextView) v.findViewById(R.id.label2);
        label2.setText("Part Details");
        label2.setVisibility(View.VISIBLE);
        ab.setCustomView(v);
        ab.setDisplayShowCustomEnabled(true);
        // The Toolbar parent exists only once setCustomView has run, so this order is required.
        // Zero insets let the custom view fill the bar.
        Toolbar parent =(Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0,0);
    }
}
