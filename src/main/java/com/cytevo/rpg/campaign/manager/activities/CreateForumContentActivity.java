/*
 * Lets a user post a titled text entry under an existing forum and saves it as a ForumContent
 * object through ParseUtils, returning RESULT_OK on success. The setting id, parent id and
 * visibility come from the launching intent or the saved bundle. They are copied onto the new
 * object unchanged, so the entry takes whatever visibility the caller passes. A failed save shows
 * a dialog that can rerun the whole create step.
 */
package com.cytevo.rpg.campaign.manager.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.rpg.campaign.manager.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.HashMap;

public class CreateForumContentActivity extends AppCompatActivity {

	private AzaProgressBar progressDialog;
	private String visibility;
	private String settingId;
	private String parentId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A saved bundle takes precedence over the intent so the ids survive recreation. Absent
		// keys become null.
		if (savedInstanceState != null) {
			settingId = savedInstanceState.getString("settingId", null);
			parentId = savedInstanceState.getString("parentId", null);
			visibility = savedInstanceState.getString("visibility", null);
		} else {
			settingId = getIntent().getStringExtra("settingId");
			parentId = getIntent().getStringExtra("parentId");
			visibility = getIntent().getStringExtra("visibility");
		}

		setContentView(R.layout.activity_create_forum_content);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.baseline_close_white_24);
			getSupportActionBar().setTitle(R.string.create_forum_content);
		}

		progressDialog =
				AzaProgressBar.createProgressBar(this, getResources().getString(R.string.loading));

		findViewById(R.id.create).setOnClickListener(view -> createForumContent());
	}

	/**
	 * Keeps the three caller values across recreation. Both onCreate and onRestoreInstanceState
	 * read them back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("settingId", settingId);
		outState.putString("parentId", parentId);
		outState.putString("visibility", visibility);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		settingId = savedInstanceState.getString("settingId", null);
		parentId = savedInstanceState.getString("parentId", null);
		visibility = savedInstanceState.getString("visibility", null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.done_menu, menu);
		menu.findItem(R.id.save).setVisible(true);
		return true;
	}

	/**
	 * Validates, shows the progress dialog and saves the new entry. Both save callbacks dismiss
	 * the dialog. Owner is stored as the current user's objectId string, and CommentNum starts at
	 * 0.
	 */
	private void createForumContent() {
		if (!validate()) {
			return;
		}

		progressDialog.show();

		EditText title = findViewById(R.id.title);
		EditText text = findViewById(R.id.text);

		ParseObject createForum = new ParseObject("ForumContent");
		createForum.put("Setting", settingId);
		createForum.put("Title", title.getText().toString());
		createForum.put("Text", text.getText().toString());
		// Parent links the entry to the forum id the caller supplied.
		createForum.put("Parent", parentId);
		createForum.put("Visibility", visibility);
		createForum.put("Owner", ParseUser.getCurrentUser().getObjectId());
		createForum.put("CommentNum", 0);

		ParseUtils.getInstance()
				.PinAndSave(this, createForum, null, new ParseUtils.OnPinAndSaveListener() {
					@Override
					public void onSavedCorrectly(HashMap<String, Object> args, boolean isSave) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						Intent resultIntent = new Intent();
						setResult(Activity.RESULT_OK, resultIntent);
						finish();
					}

					// On failure the retry button runs createForumContent again from validation,
					// building a fresh object. The negative button just closes the dialog and
					// keeps the typed text.
					@Override
					public void onSavedError(ParseException e, HashMap<String, Object> args,
							boolean isSave) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						MaterialAlertDialogBuilder builder =
								new MaterialAlertDialogBuilder(CreateForumContentActivity.this);
						builder.setTitle(R.string.warning);
						builder.setMessage(R.string.framework_something_retry);
						builder.setPositiveButton(R.string.framework_retry,
								(dialog, which) -> createForumContent());
						builder.setNegativeButton(R.string.no, (dialog, which) -> {
						});
						builder.show();
					}

					@Override
					public void onSavedConnectionError(HashMap<String, Object> args) {
						onSavedError(null, args, true);
					}
				}, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Leaving through the close icon reports RESULT_CANCELED to the caller.
			case android.R.id.home:
				Intent intent = new Intent();
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
				break;
			case R.id.save:
				createForumContent();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Only the title is required, so an empty text body still passes.
	 */
	private boolean validate() {
		boolean valid = true;
		EditText title = findViewById(R.id.title);
		if (title.getText().toString().isEmpty()) {
			title.setError(getResources().getString(R.string.forum_title_content_missing));
			valid = false;
		} else {
			title.setError(null);
		}

		return valid;
	}
}
