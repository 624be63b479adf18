/*
 * Lets a user create a forum for a setting and save it through ParseUtils, ending with RESULT_OK
 * on success. The setting id, the caller's role id and a visibility value come from the launching
 * intent and are kept across recreation in the instance-state bundle. When the role id is
 * "Master", onCreate runs getPartyRoles, then findPlayers, then prepareAdapter to fill a
 * visibility spinner with Party, Master and each party member. Otherwise the spinner is hidden and
 * the passed-in visibility is used. createForum reads the spinner only once that adapter exists,
 * so which branch it takes depends on whether the loading chain has finished.
 */
package com.cytevo.rpg.campaign.manager.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.adapters.SpimmerVisibilityAdapter;
import com.cytevo.rpg.campaign.manager.items.RoleItem;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class CreateForumActivity extends AppCompatActivity {

	/**
	 * Spinner entries in display order. Entry i matches label i in the adapter, and createForum
	 * uses this list to map a chosen label back to its objectID.
	 */
	private ArrayList<RoleItem> roleItemArrayList = new ArrayList<>();
	/**
	 * Stays null until prepareAdapter runs, which happens only for the Master role. createForum
	 * uses that null to decide whether to read the spinner.
	 */
	private SpimmerVisibilityAdapter spimmerVisibilityAdapter;
	private AzaProgressBar progressDialog;
	private String settingId;
	private String roleId;
	private String visibility;
	/**
	 * Party members resolved by findPlayers, with the current user first when they own a matching
	 * role. prepareAdapter and getOwner read this list.
	 */
	private List<ParseUser> members;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A saved bundle takes precedence over the intent so the values survive recreation.
		// Missing keys become null.
		if (savedInstanceState != null) {
			settingId = savedInstanceState.getString("settingId", null);
			roleId = savedInstanceState.getString("roleId", null);
			visibility = savedInstanceState.getString("visibility", null);
		} else {
			settingId = getIntent().getStringExtra("settingId");
			roleId = getIntent().getStringExtra("roleId");
			visibility = getIntent().getStringExtra("visibility");
		}

		setContentView(R.layout.activity_create_forum);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.baseline_close_white_24);
			getSupportActionBar().setTitle(R.string.create_forum);
		}

		progressDialog =
				AzaProgressBar.createProgressBar(this, getResources().getString(R.string.loading));

		// Only a master picks visibility. The progress dialog stays up until findPlayers or its
		// query callback dismisses it.
		if (roleId.equals("Master")) {
			progressDialog.show();
			getPartyRoles();
		} else {
			findViewById(R.id.visibility).setVisibility(View.GONE);
			findViewById(R.id.visibility_input).setVisibility(View.GONE);
		}

		findViewById(R.id.create).setOnClickListener(view -> createForum());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("settingId", settingId);
		outState.putString("roleId", roleId);
		outState.putString("visibility", visibility);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		settingId = savedInstanceState.getString("settingId", null);
		roleId = savedInstanceState.getString("roleId", null);
		visibility = savedInstanceState.getString("visibility", null);
	}

	/**
	 * Loads the RPGRole objects whose Party field matches the setting and hands them to
	 * findPlayers through the args map. That map also carries settingId into the callback.
	 */
	private void getPartyRoles() {
		ParseQuery<ParseObject> query =
				ParseQuery.getQuery("RPGRole");
		query.whereEqualTo("Party", settingId);
		HashMap<String, Object> args = new HashMap<>();
		args.put("settingId", settingId);
		ParseUtils.getInstance().FindQueryAndPin(this, query, args,
				new ParseUtils.OnQueryAndPinListener() {
					@Override
					public void onQueryCorrectly(Object objects, HashMap<String, Object> args,
							boolean isPinned) {
						args.put("roles", (List<ParseObject>) objects);
						findPlayers(args);
					}

					@Override
					public void onQueryError(ParseException e, HashMap<String, Object> args,
							boolean isPinned) {
						// A failed load offers a retry, which reruns the whole query, or closes
						// the screen.
						MaterialAlertDialogBuilder builder =
								new MaterialAlertDialogBuilder(CreateForumActivity.this);
						builder.setTitle(R.string.warning);
						builder.setMessage(R.string.framework_something_retry);
						builder.setPositiveButton(R.string.framework_retry,
								(dialog, which) -> getPartyRoles());
						builder.setNegativeButton(R.string.no, (dialog, which) -> finish());
						builder.show();
					}

					@Override
					public void onQueryConnectionError(HashMap<String, Object> args) {

					}
				}, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.done_menu, menu);
		menu.findItem(R.id.save).setVisible(true);
		return true;
	}

	/**
	 * Builds and saves a Forum object from the form. For a master whose spinner is loaded, the
	 * chosen label decides Visibility and possibly Owner. For example, picking the Party label
	 * gives Visibility "Party" with the current user as Owner. Picking a member's name gives that
	 * member's objectId as Visibility and that member as Owner.
	 */
	private void createForum() {
		if (!validate()) {
			return;
		}

		progressDialog.show();

		EditText title = findViewById(R.id.title);
		EditText subtitle = findViewById(R.id.subtitle);

		ParseObject createForum = new ParseObject("Forum");
		String[] colors = getResources().getStringArray(R.array.palette);
		// Each call, including a retry, draws a new random palette entry.
		createForum.put("Color", colors[new Random().nextInt(colors.length)]);
		createForum.put("Setting", settingId);
		createForum.put("Title", title.getText().toString());
		createForum.put("Owner", ParseUser.getCurrentUser().getObjectId());
		createForum.put("SubTitle", subtitle.getText().toString());
		if (spimmerVisibilityAdapter != null) {
			// Map the selected spinner label back to its role id
			Spinner visi = findViewById(R.id.visibility);
			String selectedItem = visi.getSelectedItem().toString();
			String selectedVisibility = "";
			// The first role item whose name equals the label wins, so two members sharing a name
			// resolve to the earlier one. With no match the value stays empty, and getOwner then
			// falls back to the current user.
			for (int i = 0; i < roleItemArrayList.size(); i++) {
				if (roleItemArrayList.get(i).name.equals(selectedItem)) {
					selectedVisibility = roleItemArrayList.get(i).objectID;
					break;
				}
			}
			if (!roleId.equals("Master") || selectedVisibility.equals("Master") ||
					selectedVisibility.equals("Party")) {
				createForum.put("Owner", ParseUser.getCurrentUser());
			} else {
				ParseUser owner = getOwner(selectedVisibility);
				createForum.put("Owner", owner);
			}
			createForum.put("Visibility", selectedVisibility);
		} else {
			// Without a loaded spinner, the caller's visibility is stored as given and the current
			// user owns the forum in both branches.
			if (visibility.equals(ParseUser.getCurrentUser().getObjectId())) {
				createForum.put("Visibility", ParseUser.getCurrentUser().getObjectId());
				createForum.put("Owner", ParseUser.getCurrentUser());
			} else {
				createForum.put("Visibility", visibility);
				createForum.put("Owner", ParseUser.getCurrentUser());
			}
		}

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

					// The retry button reruns createForum from validation onward. The negative
					// button only closes the dialog and leaves the form as typed.
					@Override
					public void onSavedError(ParseException e, HashMap<String, Object> args,
							boolean isSave) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						MaterialAlertDialogBuilder builder =
								new MaterialAlertDialogBuilder(CreateForumActivity.this);
						builder.setTitle(R.string.warning);
						builder.setMessage(R.string.framework_something_retry);
						builder.setPositiveButton(R.string.framework_retry,
								(dialog, which) -> createForum());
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

	/**
	 * Searches members linearly by objectId. An unknown id, including an empty one, yields the
	 * current user.
	 */
	private ParseUser getOwner(String objectId) {
		for (ParseUser user : members) {
			if (user.getObjectId().equals(objectId)) {
				return user;
			}
		}
		return ParseUser.getCurrentUser();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Closing reports RESULT_CANCELED, and after the break the call still reaches the
			// superclass.
			case android.R.id.home:
				Intent intent = new Intent();
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
				break;
			case R.id.save:
				createForum();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Collects the distinct Owner ids of roles whose Party list contains the setting id, then
	 * fetches those users. The current user is taken from the session instead of being queried, so
	 * a party made up only of the current user needs no second request. The success and error
	 * paths both end in prepareAdapter, so the spinner is built even when the user lookup fails,
	 * just without the queried members.
	 */
	private void findPlayers(HashMap<String, Object> args) {
		List<ParseObject> roles = (List<ParseObject>) args.get("roles");
		ArrayList<String> userIds = new ArrayList<>();
		String parentId = (String) args.get("settingId");
		if (roles != null) {
			for (ParseObject role : roles) {
				List<String> parties = role.getList("Party");
				if (parties != null && parties.contains(parentId) &&
						!userIds.contains(role.getString("Owner"))) {
					userIds.add(role.getString("Owner"));
				}
			}
		}
		members = new ArrayList<>();
		if (userIds.contains(ParseUser.getCurrentUser().getObjectId())) {
			members.add(ParseUser.getCurrentUser());
			userIds.remove(ParseUser.getCurrentUser().getObjectId());
		}
		if (!userIds.isEmpty()) {
			ParseQuery<ParseUser> query = ParseUser.getQuery();
			query.whereContainedIn("objectId", userIds);
			ParseUtils.getInstance()
					.FindQueryAndPin(this, query, args,
							new ParseUtils.OnQueryAndPinListener() {
								@Override
								public void onQueryCorrectly(Object objects,
															 HashMap<String, Object> args,
															 boolean isPinned) {
									progressDialog.dismiss();
									List<ParseUser> users = (List<ParseUser>) objects;
									members.addAll(users);
									prepareAdapter();
								}

								@Override
								public void onQueryError(ParseException e,
														 HashMap<String, Object> args,
														 boolean isPinned) {
									progressDialog.dismiss();
									prepareAdapter();
								}

								@Override
								public void onQueryConnectionError(HashMap<String, Object> args) {

								}
							}, false);
		} else {
			prepareAdapter();
			progressDialog.dismiss();
		}
	}

	/**
	 * Rebuilds the spinner from scratch: Party, then Master, then one entry per member labelled by
	 * its name field. Clearing first keeps repeated calls from stacking entries. For example, two
	 * members give four labels, with the members at indices 2 and 3.
	 */
	private void prepareAdapter() {
		roleItemArrayList.clear();
		RoleItem party = new RoleItem();
		party.name = getResources().getString(R.string.party);
		party.objectID = "Party";
		roleItemArrayList.add(party);

		RoleItem master = new RoleItem();
		master.name = getResources().getString(R.string.master);
		master.objectID = "Master";
		roleItemArrayList.add(master);

		for (ParseUser user : members) {
			RoleItem roleItem = new RoleItem();
			roleItem.name = user.getString("name");
			roleItem.objectID = user.getObjectId();
			roleItemArrayList.add(roleItem);
		}

		String[] elements = new String[roleItemArrayList.size()];
		for (int i = 0; i < roleItemArrayList.size(); i++) {
			elements[i] = roleItemArrayList.get(i).name;
		}
		spimmerVisibilityAdapter =
				new SpimmerVisibilityAdapter(this, R.layout.simple_fontable_view, elements);
		Spinner visi = findViewById(R.id.visibility);
		spimmerVisibilityAdapter.setDropDownViewResource(R.layout.simple_fontable_view);
		visi.setAdapter(spimmerVisibilityAdapter);
	}

	/**
	 * Checks both fields before returning, so each empty one shows its own error at the same time.
	 * A filled field has any earlier error cleared.
	 */
	private boolean validate() {
		boolean valid = true;
		EditText title = findViewById(R.id.title);
		if (title.getText().toString().isEmpty()) {
			title.setError(getResources().getString(R.string.forum_title_missing));
			valid = false;
		} else {
			title.setError(null);
		}

		EditText subtitle = findViewById(R.id.subtitle);

		if (subtitle.getText().toString().isEmpty()) {
			subtitle.setError(getResources().getString(R.string.forum_subtitle_missing));
			valid = false;
		} else {
			subtitle.setError(null);
		}

		return valid;
	}
}
