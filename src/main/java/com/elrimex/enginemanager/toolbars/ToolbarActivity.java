package com.elrimex.enginemanager.toolbars;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.elrimex.engine_manager_android.R;

/**
 * Super class to handle the creation of the {@link Toolbar}
 */
public class ToolbarActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses get this layout with the toolbar in place after calling super.onCreate.
        setContentView(R.layout.activity_toolbar);

        // Find the Toolbar and set it as the action bar
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must follow setContentView, because the toolbar view only exists once the layout is
        // inflated.
        setSupportActionBar(myToolbar);
    }
}
