/*
 * Shows one forum entry, stored as a Parse "ForumContent" object, together with its comments, and
 * lets the user edit the entry's title and text in place and post new comments. onCreate reads the
 * ids from the intent or the saved Bundle, sets up the two editors and the comment list, then
 * starts two separate loads: loadContent fills contentObj and the editors through prepareContent,
 * and loadComments feeds CommentsAdapter through prepareComments. When an editor gains focus, the
 * formatter and the save item appear; saveText writes the editors' HTML back into contentObj and
 * saves it. The modified flag decides whether leaving returns RESULT_OK or RESULT_CANCELED. Links
 * in the text open markers, maps or other entries, or go to an external viewer.
 */
package com.cytevo.rpg.campaign.manager.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.fragments.ColorView;
import com.cytevo.framework.listeners.OnEditableTextFocused;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.framework.utils.Utils;
import com.cytevo.framework.view.EditableTextView;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.adapters.CommentsAdapter;
import com.cytevo.rpg.campaign.manager.util.AdvancedMode;
import com.cytevo.rpg.campaign.manager.view.RPGCMFormattableToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * contentObj arrives asynchronously after onCreate, so every method that reads it checks for null.
 * Until prepareContent runs, saving text and bumping the comment counter are skipped.
 */
public class ForumContentActivity extends AppCompatActivity {

    private RPGCMFormattableToolbar formatterView;
    private EditableTextView titleEdit;
    private View rootView;
    private String settingId;
    private String contentId;
    private String roleId;
    private EditableTextView descEdit;
    private ParseObject contentObj;
    private CommentsAdapter mAdapter;
    private ImageView send;
    /**
     * Set to true when a comment save starts or when saveText writes changes, and never reset to
     * false. onBackPressed and the home button read it to choose RESULT_OK over RESULT_CANCELED.
     */
    private boolean modified=false;
    private Toolbar toolbar;
    /**
     * Assigned in onCreateOptionsMenu. The focus listener returns early while it is null, so the
     * save item and the clear icon appear only after the menu has been inflated.
     */
    private Menu menu;
    /**
     * Gate for saveText. showFormatter sets it to true when an editor has focus, and
     * clearEditTexts sets it to the opposite of changeScreen. Clearing with true therefore drops
     * the pending save, while clearing with false keeps it armed.
     */
    private boolean mustSave=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title="";
        String text="";
        // A restored Bundle carries only the three ids, not the title or text. Both editors and
        // the title bar stay empty until prepareContent fills them from the loaded object.
        if (savedInstanceState!=null){
            settingId = savedInstanceState.getString("settingId", null);
            contentId = savedInstanceState.getString("contentId", null);
            roleId = savedInstanceState.getString("roleId", null);
        }else {
            settingId = getIntent().getStringExtra("settingId");
            contentId = getIntent().getStringExtra("contentId");
            roleId = getIntent().getStringExtra("roleId");
            // A link ("b:") gives only the ids: the stored title and text come in prepareContent.
            title=Objects.toString(getIntent().getStringExtra("title"), "");
            text=Objects.toString(getIntent().getStringExtra("text"), "");
        }
        setContentView(R.layout.activity_forum_content);
        rootView=findViewById(R.id.coordinator);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // When the feature is unavailable, formatterView stays null. hideFormatter, showFormatter
        // and the focus listener then skip every formatter call.
        if (AdvancedMode.canUseFeature(AdvancedMode.FEATURE_FORMATTABLE_TOOLBAR)) {
            formatterView = (RPGCMFormattableToolbar) getSupportFragmentManager().findFragmentById(R.id.formatterView);

            if (formatterView!=null) {
                formatterView.setIds(settingId, roleId);
                ColorView colorView=(ColorView)getSupportFragmentManager().findFragmentById(R.id.colorView);
                formatterView.setPopupView(colorView);
            }
        }

        titleEdit=findViewById(R.id.titleEdit);
        titleEdit.setOnEditableTextFocusable(getEditableFocused(false));
        descEdit=findViewById(R.id.descEdit);
        descEdit.setOnEditableTextFocusable(getEditableFocused(true));
        // Pre-fills the editors with the intent values so something is visible before loadContent
        // answers. prepareContent overwrites both afterwards.
        titleEdit.setUnformattedText(Utils.getInstance().getHtmlString(title.trim()));
        descEdit.setUnformattedText(Utils.getInstance().getHtmlString(text.trim()));
        titleEdit.setOnUrlClickedListener(this::clickedUrl);
        descEdit.setOnUrlClickedListener(this::clickedUrl);
        RecyclerView mRecyclerView = findViewById(R.id.my_recycler_view);
        if (mRecyclerView!=null) {
            // prepareComments may also create the adapter. The null checks keep a single instance,
            // so the list set later is the one attached here.
            if (mAdapter==null) mAdapter = new CommentsAdapter(this);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(mLayoutManager);
            DividerItemDecoration itemDecor = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
            itemDecor.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_space));
            mRecyclerView.addItemDecoration(itemDecor);
            mRecyclerView.setAdapter(mAdapter);
        }
        FloatingActionButton fab = findViewById(R.id.fabadd);
        fab.setOnClickListener(view -> {

        });
        // The two loads run independently, each with its own progress view (progress_text and
        // progress_comment), and either may finish first.
        loadContent();
        loadComments();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void hideFormatter() {
        if (formatterView!=null)
            formatterView.hideFormatter();
    }

    /**
     * Acts only while titleEdit or descEdit has focus. It also arms mustSave, so focusing an
     * editor marks its text for saving even when nothing is typed.
     */
    public void showFormatter() {
        if (formatterView!=null && isEditTextFocused()) {
            mustSave=true;
            formatterView.showFormatter();
        }
    }

    // Links are only allowed in the description, not in the title
    private OnEditableTextFocused getEditableFocused(final boolean forDescription) {
        return new OnEditableTextFocused() {
            @Override
            public void onEditableTextFocusChange(boolean isFocused) {
                if (isFocused) showFormatter();
                    else hideFormatter();
                if (isFocused) {
                    // Before the menu exists, the save item, the icon and the formatter target are
                    // all skipped, even though showFormatter has already run above.
                    if (menu==null) return;
                    menu.findItem(R.id.save).setVisible(true);
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_clear_white_24dp);
                    if (formatterView!=null) {
                        formatterView.setEditText(forDescription ? descEdit : titleEdit);
                        formatterView.setLinkEnable(forDescription);
                    }
                }
            }

            @Override
            public void onEditableTextBackCalled() {
            }
        };
    }



    /**
     * Fetches the entry with id contentId through GetQueryAndPin. Success goes to prepareContent.
     * An error hides the progress view and shows a dialog whose retry button calls loadContent
     * again. The connection-error callback here has an empty body.
     */
    private void loadContent() {
        findViewById(R.id.progress_text).setVisibility(View.VISIBLE);

        ParseQuery query = ParseQuery.getQuery("ForumContent");
        ParseUtils.getInstance().GetQueryAndPin(this, query, contentId, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object obj, HashMap<String, Object> param, boolean fromLocalDataStore) {
                ParseObject result = (ParseObject) obj;
                prepareContent(result);
            }

            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> param, boolean fromLocalDataStore) {
                e.printStackTrace();
                findViewById(R.id.progress_text).setVisibility(View.GONE);
                MaterialAlertDialogBuilder builder =new MaterialAlertDialogBuilder(ForumContentActivity.this);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.framework_something_retry);
                builder.setPositiveButton(R.string.framework_retry, (dialogInterface, i) -> loadContent());
                builder.setNegativeButton(R.string.no,(dialogInterface, i) -> {
                    // nothing, it'll just close
                });
                builder.show();
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> param) {
            }
        }, false);
    }

    /**
     * Queries the Comments whose Parent equals contentId, newest first, and includes the Owner
     * object in the same query. On error, the retry button calls loadComments again; saveComment
     * also calls it to refresh the list after a post.
     */
    private void loadComments() {
        findViewById(R.id.progress_comment).setVisibility(View.VISIBLE);

        ParseQuery query = ParseQuery.getQuery("Comments");
        query.whereEqualTo("Parent", contentId);
        query.include("Owner");
        query.orderByDescending("createdAt");
        ParseUtils.getInstance().FindQueryAndPin(this, query, null, new ParseUtils.OnQueryAndPinListener() {
            @Override
            public void onQueryCorrectly(Object obj, HashMap<String, Object> param, boolean fromLocalDataStore) {
                ArrayList<ParseObject> result = (ArrayList<ParseObject>) obj;
                prepareComments(result);
            }

            @Override
            public void onQueryError(ParseException e, HashMap<String, Object> param, boolean fromLocalDataStore) {
                e.printStackTrace();
                findViewById(R.id.progress_comment).setVisibility(View.GONE);
                MaterialAlertDialogBuilder builder =new MaterialAlertDialogBuilder(ForumContentActivity.this);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.framework_something_retry);
                builder.setPositiveButton(R.string.framework_retry, (dialogInterface, i) -> loadComments());
                builder.setNegativeButton(R.string.no,(dialogInterface, i) -> {
                    // nothing, it'll just close
                });
                builder.show();
            }

            @Override
            public void onQueryConnectionError(HashMap<String, Object> param) {
            }
        }, false);
    }

    /**
     * The comment input and send button are wired here rather than in onCreate, so posting a
     * comment only becomes possible once the entry has loaded.
     */
    private void prepareContent(ParseObject result) {
        findViewById(R.id.progress_text).setVisibility(View.GONE);
        EditText add_comment=findViewById(R.id.add_comment);
        send=findViewById(R.id.send);
        send.setOnClickListener(view -> saveComment());
        add_comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace-only input counts as empty: "   " hides send. This matches the trim
                // applied to Msg in saveComment.
                if (editable.toString().trim().isEmpty())
                    send.setVisibility(View.GONE);
                else
                    send.setVisibility(View.VISIBLE);
            }
        });
        // From here on, saveText, clearEditTexts and the CommentNum increment in saveComment can
        // act on the entry.
        contentObj=result;

        titleEdit=findViewById(R.id.titleEdit);
        titleEdit.setUnformattedText(Utils.getInstance().getHtmlString(result.getString("Title")));
        // The title bar gets the trimmed title, while the editor above receives it untrimmed.
        if (getSupportActionBar()!=null) getSupportActionBar().setTitle(Utils.getInstance().getHtmlString(result.getString("Title").trim()));
        descEdit.setUnformattedText(Utils.getInstance().getHtmlString(result.getString("Text")));
    }

    private void prepareComments(ArrayList<ParseObject> result) {
        findViewById(R.id.progress_comment).setVisibility(View.GONE);
        if (mAdapter==null) mAdapter = new CommentsAdapter(this);
        // Each load replaces the whole list, so the refresh after posting a comment shows the new
        // comment at the top, because the query is ordered newest first.
        mAdapter.setList(result);
    }

    /**
     * Builds a Comments object with the current user as Owner, contentId as Parent, settingId as
     * Setting and the trimmed input as Msg. The retry buttons call saveComment again, which
     * rereads the input field, so any text edited before retrying is what gets sent.
     */
    private void saveComment() {
        EditText add_comment=findViewById(R.id.add_comment);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(add_comment.getWindowToken(), 0);
        ParseObject newComment=new ParseObject("Comments");
        newComment.put("Owner", ParseUser.getCurrentUser());
        newComment.put("Parent", contentId);
        newComment.put("Setting", settingId);
        newComment.put("Msg", add_comment.getText().toString().trim());
        // modified is set before the save completes. modified makes the exit
        // result RESULT_OK. Send is disabled until the save answers.
        modified=true;
        // The listener callbacks below re-enable send; without that, a failed save would leave the
        // button disabled.
        send.setEnabled(false);

        ParseUtils.getInstance().PinAndSave(this, newComment, null, new ParseUtils.OnPinAndSaveListener() {
            @Override
            public void onSavedCorrectly(HashMap<String, Object> param, boolean fromLocalDataStore) {
                send.setEnabled(true);
                add_comment.setText("");
                // The parent's counter rises only after the comment save succeeds and only if the
                // entry has loaded. saveInBackground is given no callback, so its outcome is not
                // reported here.
                if (contentObj!=null) {
                    contentObj.increment("CommentNum");
                    contentObj.saveInBackground();
                }
                loadComments();
            }

            @Override
            public void onSavedError(ParseException e, HashMap<String, Object> param, boolean fromLocalDataStore) {
                send.setEnabled(true);
                e.printStackTrace();
                MaterialAlertDialogBuilder builder =new MaterialAlertDialogBuilder(ForumContentActivity.this);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.framework_something_retry);
                builder.setPositiveButton(R.string.framework_retry, (dialogInterface, i) -> saveComment());
                builder.setNegativeButton(R.string.no,(dialogInterface, i) -> {
                    // nothing, it'll just close
                });
                builder.show();
            }

            @Override
            public void onSavedConnectionError(HashMap<String, Object> param) {
                send.setEnabled(true);
                MaterialAlertDialogBuilder builder =new MaterialAlertDialogBuilder(ForumContentActivity.this);
                builder.setTitle(R.string.warning);
                builder.setMessage(R.string.framework_connection_error_retry);
                builder.setPositiveButton(R.string.framework_retry, (dialogInterface, i) -> saveComment());
                builder.setNegativeButton(R.string.no,(dialogInterface, i) -> {
                    // nothing, it'll just close
                });
                builder.show();
            }
        }, true);
    }

    /**
     * Branch order matters for the prefixes. "mp:xyz" does not start with "m:" because its second
     * character is 'p', so it reaches the map branch with markerId "xyz". "m:abc" opens
     * MarkerActivity with pinId "abc".
     */
    public void clickedUrl(String url) {
        if (url==null) return;
        // Internal links: "m:" marker, "mp:" map, "b:" forum content; anything else is opened externally
        if (url.startsWith("m:")) {
            url=url.replace("m:", "");
            Intent markerIntent=new Intent(this, MarkerActivity.class);
            markerIntent.putExtra("pinId", url);
            markerIntent.putExtra("roleId", roleId);
            markerIntent.putExtra("settingId", settingId);
            startActivity(markerIntent);
        } else if (url.startsWith("mp:")) {
            url=url.replace("mp:", "");
            Intent mapIntent=new Intent(this, MapActivity.class);
            mapIntent.putExtra("settingId", settingId);
            mapIntent.putExtra("roleId", roleId);
            mapIntent.putExtra("markerId", url);
            startActivity(mapIntent);
        } else if (url.startsWith("b:")) {
            // Opens another instance of this same activity for the linked entry, carrying over the
            // current setting and role ids.
            url=url.replace("b:", "");
            Intent contentIntent=new Intent(this, ForumContentActivity.class);
            contentIntent.putExtra("settingId", settingId);
            contentIntent.putExtra("roleId", roleId);
            contentIntent.putExtra("contentId", url);
            startActivity(contentIntent);
        } else {
            // Any other string, such as a web address, goes to ACTION_VIEW. If no app can handle
            // it, the exception is only logged.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when mustSave was set and contentObj exists, meaning the entry was changed
     * and handed to PinAndSave. Even when it returns false, the editors are reset, the home icon
     * is restored and the save item is hidden.
     */
    public boolean saveText() {
        boolean changed=false;
        if (titleEdit!=null && contentObj!=null) {
            if (mustSave) {
                // A focused editor is read through its live getText spans. An unfocused one is
                // read through getUnFormattedText, wrapped in SpannedString, so Html.toHtml
                // receives a Spanned in both cases.
                if (titleEdit.isFocused())
                    contentObj.put("Title", Html.toHtml(titleEdit.getText()).trim());
                else
                    contentObj.put("Title", Html.toHtml(new SpannedString(titleEdit.getUnFormattedText())).trim());
                changed=true;
            }
            if (getSupportActionBar() != null) {
                // The title bar is refreshed only when the title editor itself was focused.
                if (titleEdit.isFocused())
                    getSupportActionBar().setTitle(Utils.getInstance().getHtmlString(contentObj.getString("Title").trim()));
            }
        }
        if (descEdit!=null && contentObj!=null) {
            if (mustSave) {
                if (descEdit.isFocused())
                    contentObj.put("Text", Html.toHtml(descEdit.getText()).trim());
                else
                    contentObj.put("Text", Html.toHtml(new SpannedString(descEdit.getUnFormattedText())).trim());
                changed=true;
            }
        }
        // Sets mustSave to false and reloads both editors from contentObj, which by now holds the
        // newly written HTML, so the display shows what will be saved.
        clearEditTexts(true);
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        menu.findItem(R.id.save).setVisible(false);
        if (changed) {
            modified = true;
            // The listener passed here is null, so a failed save shows no dialog. The method
            // returns true as soon as the save has been started.
            ParseUtils.getInstance().PinAndSave(this, contentObj, null, null, false);
            return true;
        } else return false;
    }

    /**
     * Serves as the edit-mode test for showFormatter, the home button and back.
     */
    public boolean isEditTextFocused() {
        return (titleEdit!=null && titleEdit.isFocused()) || (descEdit!=null && descEdit.isFocused());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.savemenu, menu);
        this.menu=menu;
        return true;
    }

    /**
     * With changeScreen true, it leaves edit mode: mustSave becomes false and both editors are
     * reset from contentObj, discarding unsaved typing. With false, it only drops focus and leaves
     * mustSave set to true.
     */
    public void clearEditTexts(boolean changeScreen) {
        mustSave=!changeScreen;
        if (titleEdit!=null) {
            titleEdit.clearFocus();
            if (changeScreen) {
                if (contentObj!=null && contentObj.has("Title"))
                    titleEdit.setUnformattedText(Utils.getInstance().getHtmlString(contentObj.getString("Title").trim()));
            }
        }
        if (descEdit!=null) {
            descEdit.clearFocus();
            if (changeScreen) {
                if (contentObj!=null && contentObj.has("Text"))
                    descEdit.setUnformattedText(Utils.getInstance().getHtmlString(contentObj.getString("Text").trim()));
            }
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both editors belong to the same window, so titleEdit's token is enough to close the
        // keyboard whichever editor was focused.
        imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        // The home button has two roles. In edit mode it cancels the editing and keeps the screen
        // open; otherwise it finishes with a result chosen by modified.
        if (id == android.R.id.home) {
            // Edit mode counts as active when the navigation content description equals "cancel"
            // or when either editor has focus.
            if ((toolbar.getNavigationContentDescription()!=null && toolbar.getNavigationContentDescription().equals("cancel")) || isEditTextFocused()) {
                clearEditTexts(true);
                if (getSupportActionBar()!=null) {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setHomeButtonEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                }
                menu.findItem(R.id.save).setVisible(false);
            } else {
                Intent returnIntent=new Intent();
                if (modified)
                    setResult(RESULT_OK,returnIntent);
                else
                    setResult(RESULT_CANCELED,returnIntent);
                finish();
            }
        } else if (id == R.id.save) {
            // Always consumes the click, whether or not saveText found anything to save.
            saveText();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In edit mode, back saves instead of leaving. saveText already calls
        // clearEditTexts(true), which sets mustSave to false; the following clearEditTexts(false)
        // sets mustSave back to true without reloading the editors.
        if (isEditTextFocused()) {
            saveText();
            clearEditTexts(false);
            return;
        }
        Intent returnIntent=new Intent();
        if (modified)
            setResult(RESULT_OK,returnIntent);
        else
            setResult(RESULT_CANCELED,returnIntent);
        // The result is set before the interstitial call and before super.onBackPressed finishes
        // the activity.
        com.cytevo.rpg.campaign.manager.util.Utils.getInstance().showInterstitial(this);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the three ids survive recreation. Unsaved edits in the editors and the loaded
        // contentObj are not stored, so onCreate reloads them from the server.
        outState.putString("settingId",settingId);
        outState.putString("contentId",contentId);
        outState.putString("roleId", roleId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the same keys onCreate already took from the Bundle. The loads started in onCreate
        // used those earlier values.
        settingId = savedInstanceState.getString("settingId", null);
        contentId = savedInstanceState.getString("contentId", null);
        roleId = savedInstanceState.getString("roleId", null);
    }

    private int previousHeightDiff = 0;
}
