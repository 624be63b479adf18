/*
 * Builds an About screen from an AboutUsConfig that the launching intent passes under "cfg". The
 * screen shows a version label and a list of text rows, whose link lines open in a viewer through
 * ACTION_VIEW. A menu item shows the config's change log. The config is written to the
 * instance-state bundle so it survives recreation, and without one the activity finishes at once.
 */
package com.cytevo.framework.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.R;
import com.cytevo.framework.adapters.AboutUsAdapter;
import com.cytevo.framework.config.AboutUsConfig;
import com.cytevo.framework.utils.LogHandler;

public class AboutUsActivity extends AppCompatActivity {

    private AboutUsAdapter mAdapter;

    private AboutUsConfig cfg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.framework_acitivity_about);

        // On recreation the saved copy wins; only a fresh launch reads the intent extra.
        if (savedInstanceState != null) {
            cfg = savedInstanceState.getParcelable("cfg");
        } else {
            if (getIntent() != null) {
                cfg = (AboutUsConfig) getIntent().getParcelableExtra("cfg");
            }
        }

        // Nothing can be shown without a config, and the code below reads cfg directly. The return
        // stops onCreate right after finish().
        if (cfg == null) {
            finish();
            return;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // find the recyclerView
        RecyclerView recyclerView = findViewById(R.id.my_recycler_view);

        //Version
        TextView version = findViewById(R.id.versions);
        version.setText(cfg.getVersion());

        if (recyclerView != null) {
            if (mAdapter == null) {
                mAdapter = new AboutUsAdapter(this);
            }

            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setAdapter(mAdapter);
            // Each row is a String pair. Index 0 holds the text or a spacer marker, and index 1 a
            // style marker or a link, as AboutUsAdapter interprets them.
            mAdapter.setList(cfg.getText());

            // The adapter fires this only for taps on the url line, so listItem[1] is the link
            // shown on that line.
            mAdapter.setListener((item, viewId) -> {

                // 0 => text, 1 => link
                String listItem[] = (String[]) item;

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(listItem[1]));
                startActivity(i);
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.framework_about_us_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        // Up closes the screen. The call still falls through to the change-log check and the
        // superclass below.
        if (id == android.R.id.home) {
            finish();
        }

        if (id == R.id.framework_changelog) {

            // show change log
            LogHandler.getInstance().showLog(this, cfg.getChangeLog(), true, true);
        }

        // Returns the superclass result even for items handled above.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the current config
        savedInstanceState.putParcelable("cfg", cfg);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
        // Restore state members from saved instance
        cfg = savedInstanceState.getParcelable("cfg");
    }
}
