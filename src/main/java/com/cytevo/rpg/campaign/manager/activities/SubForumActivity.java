/*
 * Lists the ForumContent objects whose Parent equals parentId under a sticky header built from
 * subtitle, and lets the user open an entry, add a new one or delete one through a cloud function.
 * The six identity strings come from the intent on first launch and from saved state afterwards;
 * they are passed on to the child activities. preparePage queries and pins through ParseUtils and
 * hands the results to prepareAdapter, which builds the section list. The page reloads after a
 * successful delete, after a child started with Const.UPDATE returns RESULT_OK, and whenever the
 * user retries a failed query.
 */
package com.cytevo.rpg.campaign.manager.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.framework.utils.Utils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.adapters.ForumContentAdapter;
import com.cytevo.rpg.campaign.manager.items.ForumHeaderItem;
import com.cytevo.rpg.campaign.manager.items.ForumItem;
import com.cytevo.rpg.campaign.manager.items.Section;
import com.cytevo.rpg.campaign.manager.util.Const;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.shuhart.stickyheader.StickyHeaderItemDecorator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SubForumActivity extends AppCompatActivity {

    /**
     * Created once in onCreate; the adapter listener and every later preparePage call depend on
     * it.
     */
    private ForumContentAdapter mAdapter;
    private String settingId;
    private String parentId;
    private String subtitle;
    private String roleId;
    private String title;
    private String visibility;
    /**
     * Covers only the delete cloud call; list loading uses the R.id.progress view instead.
     */
    private AzaProgressBar progressDialog;
    private RecyclerView mRecyclerView;
    /**
     * Rebuilt on every preparePage call and always placed first in the section list.
     */
    private ForumHeaderItem header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = AzaProgressBar.createProgressBar(this, this.getResources().getString(R.string.loading));

        // After recreation, the saved bundle takes precedence over the launching intent, so values
        // saved in onSaveInstanceState are reused.
        if (savedInstanceState != null) {
            settingId = savedInstanceState.getString("settingId", null);
            parentId = savedInstanceState.getString("parentId", null);
            subtitle = savedInstanceState.getString("subtitle", null);
            roleId = savedInstanceState.getString("roleId", null);
            title = savedInstanceState.getString("title", null);
            visibility = savedInstanceState.getString("visibility", null);
        } else {
            settingId = getIntent().getStringExtra("settingId");
            parentId = getIntent().getStringExtra("parentId");
            subtitle = getIntent().getStringExtra("subtitle");
            roleId = getIntent().getStringExtra("roleId");
            title = getIntent().getStringExtra("title");
            visibility = getIntent().getStringExtra("visibility");
        }

        setContentView(R.layout.activity_forum);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mRecyclerView = findViewById(R.id.my_recycler_view);
        if (mRecyclerView != null) {
            // The adapter gets true only when roleId is exactly "Master".
            if (mAdapter == null)
                mAdapter = new ForumContentAdapter(this, roleId.equals("Master"));
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(layoutManager);
            DividerItemDecoration dividerItem = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
            // If the divider drawable cannot be loaded, the decoration keeps its default divider.
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.divider_space);
            if (drawable != null)
                dividerItem.setDrawable(drawable);
            mRecyclerView.addItemDecoration(dividerItem);
            mRecyclerView.setAdapter(mAdapter);
            // The sticky-header decorator reads sections from the same adapter, so the header item
            // placed at position 0 stays pinned while the list scrolls.
            StickyHeaderItemDecorator decorator = new StickyHeaderItemDecorator(mAdapter);
            decorator.attachToRecyclerView(mRecyclerView);
        }

        FloatingActionButton fabAdd = findViewById(R.id.fabadd);
        // The create screen receives the forum context (settingId, parentId, visibility) and is
        // started with Const.UPDATE, so onActivityResult reloads the list when it returns
        // RESULT_OK.
        fabAdd.setOnClickListener(view -> {
            Intent intent = new Intent(this, CreateForumContentActivity.class);
            intent.putExtra("settingId", settingId);
            intent.putExtra("parentId", parentId);
            intent.putExtra("visibility", visibility);
            startActivityForResult(intent, Const.UPDATE);
        });

        // The adapter reports the tapped object and an action string; only "itemView" and
        // "item_menu" are handled, and any other action is ignored.
        mAdapter.setListener((o, action, view) -> {
            ForumItem item = (ForumItem) o;

            if (action.equals("itemView")) {
                // The entry's title and text are passed along with its id, so the detail screen
                // can show them before loading anything itself.
                Intent intent = new Intent(this, ForumContentActivity.class);
                intent.putExtra("settingId", settingId);
                intent.putExtra("contentId", item.objectId);
                intent.putExtra("roleId", roleId);
                intent.putExtra("title", item.title);
                intent.putExtra("text", item.text);
                startActivityForResult(intent, Const.UPDATE);
            } else if (action.equals("item_menu")) {
                PopupMenu popup = new PopupMenu(SubForumActivity.this, view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.delete_menu_popup, popup.getMenu());
                popup.setOnMenuItemClickListener(menuItem -> {
                    if (menuItem.getItemId() == R.id.delete) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                        builder.setTitle(R.string.warning);
                        // The **VAR** placeholder in the confirmation text is replaced by the item
                        // title after HTML rendering, trimmed both before and after the
                        // conversion.
                        builder.setMessage(getResources().getString(R.string.delete_forum_sheet_msg).replace("**VAR**", Utils.getInstance().getHtmlString(item.title.trim()).toString().trim()));
                        builder.setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                            progressDialog.show();
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("objectId", item.objectId);
                            // The cloud function deleteObjects receives the item's objectId and
                            // deleteType 4.
                            map.put("deleteType", 4);
                            ParseCloud.callFunctionInBackground("deleteObjects", map, (FunctionCallback<String>) (object, error) -> {
                                progressDialog.dismiss();
                                if (error == null) {
                                    if (object != null) {
                                        // The reply is expected as "code|message": "200|…" reloads
                                        // the page, while a reply such as "403|Not allowed" shows
                                        // "Not allowed"; a null reply only dismisses the progress
                                        // dialog.
                                        String[] split = object.split("\\|");
                                        if (split[0].equals("200")) {
                                            preparePage();
                                        } else {
                                            MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(this);
                                            builder1.setMessage(split[1]);
                                            builder1.setPositiveButton(R.string.ok, (dialogInterface1, i1) -> dialogInterface1.dismiss());
                                            builder1.show();
                                        }
                                    }
                                } else {
                                    // A Parse error, as opposed to a non-200 reply, shows the
                                    // generic something_wrong message.
                                    MaterialAlertDialogBuilder builder1 = new MaterialAlertDialogBuilder(this);
                                    builder1.setMessage(R.string.something_wrong);
                                    builder1.setPositiveButton(R.string.ok, (dialogInterface1, i1) -> dialogInterface1.dismiss());
                                    builder1.show();
                                }
                            });
                        });
                        builder.setNegativeButton(R.string.no, (dialogInterface, i) -> dialogInterface.dismiss());
                        builder.show();
                    }
                    // Returning true marks every popup item click as handled, including items
                    // other than delete.
                    return true;
                });
                popup.show();
            }
        });
        preparePage();
    }

    private void preparePage() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        header = new ForumHeaderItem(0);
        header.name = checkString(subtitle);
        // Clearing the list first removes the old rows while the new query is running.
        mAdapter.setList(null);
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ForumContent");
        query.whereEqualTo("Parent", parentId);
        // Results go to prepareAdapter on success; on a query error the user gets a dialog whose
        // retry button calls preparePage again.
        ParseUtils.getInstance().FindQueryAndPin(this, query, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object object, HashMap<String, Object> hashMap, boolean b) {
                // The success result is cast to ArrayList<ParseObject>, which this code relies on
                // FindQueryAndPin to deliver.
                ArrayList<ParseObject> list = (ArrayList<ParseObject>) object;
                prepareAdapter(list);
            }

            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> hashMap, boolean b) {
                e.printStackTrace();
                findViewById(R.id.progress).setVisibility(View.GONE);
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(SubForumActivity.this);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.framework_something_retry);
                builder.setPositiveButton(R.string.framework_retry, (dialogInterface, i) -> preparePage());
                builder.setNegativeButton(R.string.no, (dialogInterface, i) -> dialogInterface.dismiss());
                builder.show();
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> hashMap) {

            }
        }, false);
    }

    private void prepareAdapter(ArrayList<ParseObject> list) {
        // The spinner shown in preparePage is hidden here on success and in onQueryError on
        // failure.
        findViewById(R.id.progress).setVisibility(View.GONE);
        List<Section> cSectionList = new ArrayList<>();
        // The header goes in first, so even an empty result shows one section, the subtitle.
        cSectionList.add(header);
        for (ParseObject p : list) {
            // Null entries are skipped, so they produce no row.
            if (p == null)
                continue;

            ForumItem cItem = new ForumItem(0);
            // The title and text go through checkString, so stored values of the form
            // "string|name" are shown as localized resources.
            cItem.title = checkString(p.getString("Title"));
            cItem.text = checkString(p.getString("Text"));
            cItem.commentNum = p.getInt("CommentNum");
            // hasText tests the raw Text field, not the resolved value, and is true only when that
            // field exists, is non-null and is non-empty.
            cItem.hasText = (p.has("Text") && p.getString("Text") != null && !p.getString("Text").isEmpty());
            // The objectId is what the open and delete actions send on, as contentId and as
            // objectId.
            cItem.objectId = p.getObjectId();
            cItem.owner = p.getString("Owner");
            cSectionList.add(cItem);
        }
        mAdapter.setList(cSectionList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up always returns RESULT_OK, so the caller can refresh whether or not anything changed
        // here.
        if (id == android.R.id.home) {
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only children started with Const.UPDATE that report RESULT_OK trigger a reload; canceled
        // children leave the list as it is.
        if (requestCode == Const.UPDATE && resultCode == RESULT_OK)
            preparePage();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys match the ones read in onCreate and onRestoreInstanceState, so all six
        // identity strings survive recreation.
        savedInstanceState.putString("settingId", settingId);
        savedInstanceState.putString("title", title);
        savedInstanceState.putString("parentId", parentId);
        savedInstanceState.putString("subtitle", subtitle);
        savedInstanceState.putString("roleId", roleId);
        savedInstanceState.putString("visibility", visibility);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This reassigns the same values onCreate already read from the bundle, so the fields are
        // unchanged after restore.
        settingId = savedInstanceState.getString("settingId", null);
        title = savedInstanceState.getString("title", null);
        parentId = savedInstanceState.getString("parentId", null);
        subtitle = savedInstanceState.getString("subtitle", null);
        roleId = savedInstanceState.getString("roleId", null);
        visibility = savedInstanceState.getString("visibility", null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On a landscape or portrait change, a new sticky-header decorator is attached to the
        // existing RecyclerView; both branches do the same thing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            StickyHeaderItemDecorator decorator = new StickyHeaderItemDecorator(mAdapter);
            decorator.attachToRecyclerView(mRecyclerView);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            StickyHeaderItemDecorator decorator = new StickyHeaderItemDecorator(mAdapter);
            decorator.attachToRecyclerView(mRecyclerView);
        }
    }

    // Values of the form "string|name" are resolved to the string resource with that name, if it exists.
    private String checkString(String value) {
        String v = value;
        if (v == null)
            return null;

        // If no string resource with that name exists (id 0), the value is returned unchanged,
        // prefix included; replace removes every "string|" occurrence, not only the leading one,
        // so "string|rules" looks up "rules".
        if (v.startsWith("string|")) {
            String tmp = v.replace("string|", "");
            int id = Utils.getInstance().getResourceId(this, tmp, "string");
            if (id > 0)
                v = this.getResources().getString(id);
        }
        return v;
    }
}
