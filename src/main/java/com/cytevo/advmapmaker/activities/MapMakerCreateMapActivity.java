/*
 * Lets the user create a new level and map from two fragments declared in the layout, then returns
 * the result to the caller. The toolbar menu and the create button run the same sequence. First,
 * the level fragment fills a shared result Intent. Then the map fragment writes the map file into
 * folderName. Only when both steps succeed is the keyboard hidden and RESULT_OK returned with that
 * Intent. The navigation icon cancels instead. folderName comes from saved state or the launching
 * Intent, and it is carried across recreation through the instance-state methods.
 */
package com.cytevo.advmapmaker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.cytevo.advmapmaker.R;
import com.cytevo.advmapmaker.fragments.MapMakerLevelDetailsFragment;
import com.cytevo.advmapmaker.fragments.MapMakerMapDetailsFragment;
import com.google.android.material.appbar.MaterialToolbar;

public class MapMakerCreateMapActivity extends AppCompatActivity {

    /**
     * Looked up from the layout by id, not created here; if the lookup finds nothing this stays
     * null and neither create path does anything.
     */
    private MapMakerLevelDetailsFragment levelDetailsFragment;
    private MapMakerMapDetailsFragment mapDetailsFragment;
    /**
     * Passed unchanged to createMapFile; it stays null when neither the saved state nor the Intent
     * supplies it.
     */
    private String folderName=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is checked first, so a recreated activity keeps its folder even though
        // getIntent() would still return the original extras.
        if (savedInstanceState != null) {
            folderName=savedInstanceState.getString("folderName");
        } else {
            if (getIntent() != null && getIntent().getExtras() != null) {
                folderName=getIntent().getStringExtra("folderName");
            }
        }

        setContentView(R.layout.adv_map_maker_activity_create_map);
        MaterialToolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        mapDetailsFragment = (MapMakerMapDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.mapDetails);
        levelDetailsFragment = (MapMakerLevelDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.levelDetails);

        // Navigation closes with RESULT_CANCELED and no data.
        mToolbar.setNavigationOnClickListener(view -> dismiss());
        mToolbar.setTitle(R.string.adv_map_maker_create_dungeon);
        mToolbar.inflateMenu(R.menu.adv_map_maker_create_menu);

        // Any menu item triggers creation. Returning false on any failed step leaves the activity
        // open so the user can correct the fields.
        mToolbar.setOnMenuItemClickListener(menuItem -> {
            if (levelDetailsFragment != null) {
                Intent data = new Intent();
                // Order matters: the map file is only written after createLevel succeeds, and both
                // fragments write into the same Intent, which becomes the activity result.
                boolean levelcreated = levelDetailsFragment.createLevel(data);
                if (levelcreated) {
                    if (mapDetailsFragment != null) {
                        boolean mapcreated = mapDetailsFragment.createMapFile(data, folderName);
                        if (mapcreated) {
                            // The keyboard is hidden through the create button's window token
                            // before finishing, so it does not stay on screen over the caller.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            View createBtn = findViewById(R.id.create);
                            if (imm != null && createBtn != null) {
                                imm.hideSoftInputFromWindow(createBtn.getWindowToken(), 0);
                            }
                            setResult(RESULT_OK, data);
                            finish();
                            return true;
                        }
                    }
                }
            }
            return false;
        });

        // Same create sequence as the menu listener, but the clicked view's own token is used to
        // hide the keyboard.
        findViewById(R.id.create).setOnClickListener(view -> {
            if (levelDetailsFragment != null) {
                Intent data = new Intent();
                boolean levelcreated = levelDetailsFragment.createLevel(data);
                if (levelcreated) {
                    if (mapDetailsFragment != null) {
                        boolean mapcreated = mapDetailsFragment.createMapFile(data, folderName);
                        if (mapcreated) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The key is only written when set; Bundle.getString returns null for a missing key, so a
        // restore yields null either way.
        if (folderName!= null) {
        outState.putString("folderName", folderName);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        folderName=savedInstanceState.getString("folderName");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.adv_map_maker_create_menu, menu);
        return true;
    }

    private void dismiss() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
