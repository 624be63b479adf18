/*
 * Shows the campaigns (Settings objects) the current user belongs to as master or as party member,
 * grouped under two sticky headers, and lets the user open, rename, leave, delete or add them.
 * When started with an "addSettingsId" extra, it first loads the user's RPGRole, adds that id to
 * the role's Master or Party list, saves it, makes sure a personal Forum exists for that setting,
 * and then switches to the list layout. Without the extra it shows the list at once. The list is
 * built by a chain: updateSettings reuses or fetches rpgRole, getSettings queries the matching
 * Settings objects, and prepareItems turns them into header and item rows. The click handlers read
 * the rpgRole, settingList and actualCampaign fields, so that chain has to fill them before a row
 * or the add button is used.
 */
package com.cytevo.rpg.campaign.manager.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.framework.utils.AzaProgressBar;
import com.cytevo.framework.utils.ConsentHandler;
import com.cytevo.framework.utils.CrossPromotionHandler;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.RPGCampaignManagerApp;
import com.cytevo.rpg.campaign.manager.adapters.SettingsAdapter;
import com.cytevo.rpg.campaign.manager.fragments.RenameBottomSheet;
import com.cytevo.rpg.campaign.manager.items.HeaderItem;
import com.cytevo.rpg.campaign.manager.items.Item;
import com.cytevo.rpg.campaign.manager.items.Section;
import com.cytevo.rpg.campaign.manager.util.Utils;
import com.cytevo.rpg.campaign.manager.util.Const;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.shuhart.stickyheader.StickyHeaderItemDecorator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class SettingsActivity extends AppCompatActivity {
	
	// Layout Manager
	private RecyclerView.LayoutManager mLayoutManager;
	private RecyclerView mRecyclerView;
	
	/**
	 * Number of distinct setting ids in the role's Master list. getSettings resets and recounts it
	 * on every load; it is compared against the campaign limit to gate the add button and is shown
	 * as used/max in campaign_slot.
	 */
	private int actualCampaign = 0;
	
	// Reference of RoleMaster
	private ParseObject rpgRole;
	/**
	 * Settings objects returned by the last getSettings query; the row handlers find the clicked
	 * row's setting here by objectId.
	 */
	private List<ParseObject> settingList;
	
	private AzaProgressBar progressDialog;
	private SettingsAdapter mAdapter;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// A placeholder layout stays up while the join flow runs; every path that finishes the
		// join switches to loginact before calling prepareSettings, which needs that layout's
		// views.
		setContentView(R.layout.connecting);
		
		// A non-null aid means the activity was opened to join a setting; type "m" joins as
		// master, and any other value or null joins as party member.
		String aid = getIntent().getStringExtra("addSettingsId");
		String type = getIntent().getStringExtra("type");
		
		progressDialog = AzaProgressBar.createProgressBar(this, getResources().getString(R.string.loading));
		
		if(aid != null){
			if (getSupportActionBar() != null) {
				// Hidden only for the join flow; each exit path shows it again before building the
				// list.
				getSupportActionBar().hide();
			}
			ParseQuery<ParseObject> query = ParseQuery.getQuery("RPGRole");
			HashMap<String, Object> extraInfoIn = new HashMap<>();
			extraInfoIn.put("type", type);
			extraInfoIn.put("addSettingsId", aid);
			// extraInfoIn carries type and aid through the asynchronous query so saveRPGRole
			// receives them in extraInfo.
			ParseUtils.getInstance().GetQueryAndPin(this, query, ParseUser.getCurrentUser().getString("RoleId"),
					extraInfoIn, new ParseUtils.OnQueryAndPinListener() {
						@Override
						public void onQueryCorrectly(Object o, HashMap<String, Object> extraInfo, boolean updated) {
							saveRPGRole(o, extraInfo);
						}
						@Override
						public void onQueryError(ParseException e, HashMap<String, Object> extraInfo, boolean local) {
							if (getSupportActionBar() != null) {
								getSupportActionBar().show();
							}
							// On a failed role query the join is dropped and the normal list is
							// shown instead.
							setContentView(R.layout.loginact);
							prepareSettings();
						}

						@Override
						public void onQueryConnectionError(HashMap<String, Object> extraInfo) {

						}
					}, false);
		}else{
			setContentView(R.layout.loginact);
			Utils.getInstance().showTutorial(this, 9);
			
			prepareSettings();
		}
		
	}
	
	/**
	 * Casts the fetched object to rpgRole and adds the id with addUnique, so an id already in the
	 * list is not added twice; for example, joining id "x" when Party is ["x"] leaves Party
	 * unchanged. After a successful save it continues to createPersonalForum; on a save error it
	 * shows the list without a forum.
	 */
	private void saveRPGRole(Object o, HashMap<String, Object> extraInfo){
		
		rpgRole = (ParseObject) o;
		
		String type = (String) extraInfo.get("type");
		String aid = (String) extraInfo.get("addSettingsId");
		
		if (type != null && type.equals("m")) {
			rpgRole.addUnique("Master", aid);
		}
		else {
			rpgRole.addUnique("Party", aid);
		}
		
		ParseUtils.getInstance().PinAndSave(this, rpgRole, extraInfo, new ParseUtils.OnPinAndSaveListener() {
			@Override
			public void onSavedCorrectly(HashMap<String, Object> extraInfo, boolean updated) {
				String aid =  (String) extraInfo.get("addSettingsId");
				createPersonalForum(aid);
			}
			@Override
			public void onSavedError(ParseException e, HashMap<String, Object> extraInfo, boolean local) {
				if (getSupportActionBar() != null) {
					getSupportActionBar().show();
				}
				setContentView(R.layout.loginact);
				prepareSettings();
			}
			@Override
			public void onSavedConnectionError(HashMap<String, Object> extraInfo) {

			}
		}, false);
		
		
	}
	
	/**
	 * Counts Forum objects whose Visibility is the current user's objectId and whose Setting is
	 * this id, and creates one only when the count is 0, so joining the same setting again does
	 * not add a second forum. Both the save result and the "already exists" branch end by
	 * restoring the action bar and building the list.
	 */
	private void createPersonalForum(String settingName){
		
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Forum");
		query.whereEqualTo("Visibility", ParseUser.getCurrentUser().getObjectId());
		query.whereEqualTo("Setting", settingName);
		query.countInBackground((i, e) -> {
			if(i == 0){
				
				ParseObject forum = new ParseObject("Forum");
				forum.put("Setting", settingName);
				String[] palette = getResources().getStringArray(R.array.palette);
				// nextInt(palette.length) returns an index from 0 to length-1; with 8 palette
				// entries it picks one of indexes 0 to 7.
				forum.put("Color", palette[new Random().nextInt(palette.length)]);
				forum.put("Owner", ParseUser.getCurrentUser());
				// Visibility holds the owner's objectId, which is the same value the count query
				// above matches on.
				forum.put("Visibility", ParseUser.getCurrentUser().getObjectId());
				forum.put("Title", "string|forum_description");
				forum.put("SubTitle", "string|forum_description_subtitle");
				
				ParseUtils.getInstance().PinAndSave(this, forum, null, new ParseUtils.OnPinAndSaveListener() {
					@Override
					public void onSavedCorrectly(HashMap<String, Object> extraInfo, boolean updated) {
						if (getSupportActionBar() != null) {
							getSupportActionBar().show();
						}
						setContentView(R.layout.loginact);
						prepareSettings();
					}
					@Override
					public void onSavedError(ParseException e, HashMap<String, Object> extraInfo, boolean local) {
						if (getSupportActionBar() != null) {
							getSupportActionBar().show();
						}
						setContentView(R.layout.loginact);
						prepareSettings();
					}

					@Override
					public void onSavedConnectionError(HashMap<String, Object> extraInfo) {

					}
				}, false);
			}else{
				if (getSupportActionBar() != null) {
					getSupportActionBar().show();
				}
				setContentView(R.layout.loginact);
				prepareSettings();
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.logout_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getItemId() == R.id.logout){
			
			MaterialAlertDialogBuilder adb = new MaterialAlertDialogBuilder(this);
			adb.setTitle(R.string.logout);
			
			adb.setMessage(R.string.logout_msg);
			
			adb.setPositiveButton(R.string.yes, (dialog, which) -> {
				ParseUser.logOut();
				Intent intent = new Intent(getApplicationContext(), LoginMainPageActivity.class);
				startActivity(intent);
				// finishAffinity closes this activity and the ones below it in the task, so
				// pressing back from the login page does not return to screens of the logged-out
				// user.
				ActivityCompat.finishAffinity(SettingsActivity.this);
			});
			
			adb.setNegativeButton(R.string.no, (dialog, which) -> {
				//Do nothing
			});
			
			adb.show();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void launchMap(Intent intent){
		startActivity(intent);
	}
	
	/**
	 * Must run after loginact is set, because it looks up my_recycler_view, fabadd and (through
	 * updateSettings) progress in that layout. The adapter is created only once and reused on
	 * later calls. The method wires the row listener and the add button, then starts the first
	 * load.
	 */
	final void prepareSettings(){

		ConsentHandler.getInstance().checkConsent(this);
		CrossPromotionHandler.getInstance().checkCrossPromo(this, 3, 5, 0);

		mRecyclerView = findViewById(R.id.my_recycler_view);
		if(mRecyclerView != null){
			if(mAdapter == null) {
				mAdapter = new SettingsAdapter(this);
			}
			mLayoutManager = new LinearLayoutManager(this);
			mRecyclerView.setLayoutManager(mLayoutManager);
			mRecyclerView.setAdapter(mAdapter);

			// The decorator gets headers from the adapter; onConfigurationChanged attaches a fresh
			// one after rotation.
			StickyHeaderItemDecorator decorator = new StickyHeaderItemDecorator(mAdapter);
			decorator.attachToRecyclerView(mRecyclerView);
		}

		mAdapter.setListener((view, action, pview) -> {
			// "itemView" opens the map for the tapped setting; the other action, "item_menu",
			// shows that row's popup.
			if(action.equals("itemView")){
				Intent schedaPg = new Intent(SettingsActivity.this, MapActivity.class);
				Item item = (Item) view;

				ParseObject setting = null;

				// App-wide static fields are set from the tapped row before the map is launched.
				RPGCampaignManagerApp.currentSetting = item.getId();
				RPGCampaignManagerApp.currentRoleId = item.getRole();

				for(ParseObject sett : settingList){

					if(sett.getObjectId().equals(item.getId())){
						setting = sett;
						break;
					}

				}

				// For a subscribed master the setting is switched to advanced mode and saved in
				// the background without waiting, so the flag read just below is already true
				// locally.
				if (Utils.getInstance().isSubscriber(SettingsActivity.this) && item.getRole().equals("Master")) {
					setting.put("AdvancedMode", true);
					setting.saveInBackground();
				}

				RPGCampaignManagerApp.currentRootMapId = setting.getString("RootMap");
				RPGCampaignManagerApp.isAdvancedMode = setting.getBoolean("AdvancedMode");

				schedaPg.putExtra("settingId", item.getId());
				schedaPg.putExtra("roleId", item.getRole());
				schedaPg.putExtra("mainsetting", setting);
				schedaPg.putExtra("mapId", setting.getString("RootMap"));
				schedaPg.putExtra("settingType", setting.getString("SettingType"));

				launchMap(schedaPg);
			}else if(action.equals("item_menu")){

				Item item = (Item) view;

				// Masters get the delete and rename popup; party members get only the leave popup.
				PopupMenu popup = new PopupMenu(this, pview);
				if(item.getRole().equals("Master")) {
					popup.getMenuInflater().inflate(R.menu.delete_rename_menu_popup, popup.getMenu());
				}else{
					popup.getMenuInflater().inflate(R.menu.leave_popup_menu, popup.getMenu());
				}
				popup.setOnMenuItemClickListener(menuItem -> {
					if (menuItem.getItemId() == R.id.leave) {
						MaterialAlertDialogBuilder adb = new MaterialAlertDialogBuilder(this);
						adb.setTitle(R.string.warning);

						adb.setMessage(getResources().getString(R.string.leave_msg).replace("**VAR**", item.getName()));

						adb.setPositiveButton(R.string.yes, (dialog, which) -> {

							progressDialog.show();

							// Leaving removes the id from the role's Party list and saves. If the
							// save fails, the id is put back locally and an error is shown; the
							// list is reloaded in both cases, reusing the in-memory rpgRole.
							List<String> parties = rpgRole.getList("Party");
							if(parties != null){
								parties.remove(item.getId());
								rpgRole.put("Party", parties);
							}
							rpgRole.saveInBackground(e -> {
								progressDialog.dismiss();
								if (e != null) {
									rpgRole.addUnique("Party", item.getId());
									showLoadError();
								}
								updateSettings();
							});

						});

						adb.setNegativeButton(R.string.no, (dialog, which) -> {
							//Do nothing
						});

						adb.show();
					}
					if (menuItem.getItemId() == R.id.rename) {

						// The current name is looked up only to prefill the rename sheet.
						ParseObject setting = null;
						for(ParseObject sett : settingList){
							if(sett.getObjectId().equals(item.getId())){
								setting = sett;
								break;
							}
						}

						String originalName = null;
						if(setting != null){
							originalName = setting.getString("Name");
						}

						RenameBottomSheet sheet = new RenameBottomSheet();
						sheet.show(getSupportFragmentManager(), "RenameSheet");
						sheet.setOriginalName(originalName);
						// The sheet's result handler searches settingList again instead of reusing
						// the setting found above. A successful save reloads the list.
						sheet.setOnFragmentDataExchange(bundle -> {
							if(bundle != null && bundle.containsKey("rename")){
								String rename = bundle.getString("rename");

								ParseObject setting2 = null;
								for(ParseObject sett : settingList){
									if(sett.getObjectId().equals(item.getId())){
										setting2 = sett;
										break;
									}
								}
								if(setting2 != null && rename != null){
									setting2.put("Name", rename);
									ParseUtils.getInstance().PinAndSave(this, setting2, null, new ParseUtils.OnPinAndSaveListener() {
										@Override
										public void onSavedCorrectly(HashMap<String, Object> extraInfo, boolean updated) {
											updateSettings();
										}
										@Override
										public void onSavedError(ParseException e, HashMap<String, Object> extraInfo, boolean local) {

										}

										@Override
										public void onSavedConnectionError(HashMap<String, Object> extraInfo) {

										}
									}, false);
								}

							}
						});

						return true;
					}
					if (menuItem.getItemId() == R.id.delete) {
						MaterialAlertDialogBuilder adb = new MaterialAlertDialogBuilder(this);
						adb.setTitle(R.string.warning);

						adb.setMessage(getResources().getString(R.string.delete_settings_msg).replace("**VAR**", item.getName()));

						adb.setPositiveButton(R.string.yes, (dialog, which) -> {

							progressDialog.show();

							// The server-side "deleteObjects" function does the deletion. Its
							// reply is split on "|": a first field of "200" counts as success, and
							// any other code shows the second field. For example, a reply "500|Not
							// allowed" shows a dialog reading "Not allowed".
							HashMap<String, Object> params = new HashMap<>();
							params.put("settingId", item.getId());
							params.put("deleteType", 1);

							ParseCloud.callFunctionInBackground("deleteObjects", params, (FunctionCallback<String>) (strings, e) -> {
								progressDialog.dismiss();
								if (e == null) {
									if (strings != null) {
										String[] object = strings.split("\\|");
										if (object[0].equals("200")) {
											// Clearing rpgRole makes updateSettings fetch the role
											// again, since the deletion happened on the server and
											// the in-memory lists may be out of date.
											rpgRole = null;
											updateSettings();
										} else {
											MaterialAlertDialogBuilder adb1 = new MaterialAlertDialogBuilder(this);
											adb1.setMessage(object[1]);
											adb1.setPositiveButton(R.string.ok, (dialog1, which1) -> {
												//Do nothing
											});
											adb1.show();

										}
									}
								} else {
									MaterialAlertDialogBuilder adb12 = new MaterialAlertDialogBuilder(this);
									adb12.setMessage(R.string.something_wrong);
									adb12.setPositiveButton(R.string.ok, (dialog12, which1) -> {
										//Do nothing
									});
									adb12.show();
								}
							});
						});

						adb.setNegativeButton(R.string.no, (dialog, which) -> {
							//Do nothing
						});

						adb.show();
					}


					// Every popup choice is reported as handled, including leave and delete.
					return true;
				});
				popup.show();
			}
		});
		
		FloatingActionButton fabadd = findViewById(R.id.fabadd);
		
		fabadd.setOnClickListener(v -> {


			// A maxCampaign of -1 means no limit. Otherwise the user may create a campaign only
			// while the master count is below the limit: with a max of 3 and 2 master campaigns
			// the create screen opens, but with 3 the limit dialog appears. The "adv" extra is
			// false only when the limit is exactly 1.
			int maxCampaign = Utils.getInstance().getMaxCampaign(this);


			if (maxCampaign == -1 || actualCampaign < maxCampaign) {
				Intent add = new Intent(SettingsActivity.this, CreateSettingsActivity.class);
				add.putExtra("adv", maxCampaign != 1);
				startActivityForResult(add, Const.UPDATE);
			} else {
				//else code for max settings
				MaterialAlertDialogBuilder adb = new MaterialAlertDialogBuilder(this);
				if(maxCampaign == 1) {
					adb.setTitle(R.string.limited_title);
					adb.setMessage(R.string.limited_msg);
				}else{
					adb.setTitle(R.string.max_campaign);
					adb.setMessage(R.string.max_campaign_msg);
				}
				// The shop is also started with Const.UPDATE, so coming back from it with
				// RESULT_OK reloads the list as well.
				adb.setPositiveButton(R.string.shop, (dialog, which) -> {
					//Go to shop
					Intent shop = new Intent (SettingsActivity.this, ShopActivity.class);
					startActivityForResult(shop, Const.UPDATE);
				});
				adb.setNegativeButton(R.string.cancel, (dialog, which) -> {
					//Cancel
				});
				adb.show();
			}
		});
		
		updateSettings();
		
	}
	
	/**
	 * Shows the progress bar, then either goes straight to getSettings with the loaded rpgRole or
	 * first fetches the role by the user's "RoleId". The params map starts empty; getSettings adds
	 * the role to it for prepareItems.
	 */
	final void updateSettings(){
		
		((ProgressBar) findViewById(R.id.progress)).setVisibility(View.VISIBLE);
		
		ParseQuery<ParseObject> query;
		HashMap<String, Object> params = new HashMap<>();
		if(rpgRole != null){
			getSettings(params);
		}else{
			query = ParseQuery.getQuery("RPGRole");
			ParseUtils.getInstance().GetQueryAndPin(this, query, ParseUser.getCurrentUser().getString("RoleId"),
					params, new ParseUtils.OnQueryAndPinListener() {
						@Override
						public void onQueryCorrectly(Object o, HashMap<String, Object> extraInfo, boolean updated) {
							rpgRole = (ParseObject) o;
							getSettings(extraInfo);
						}
						@Override
						public void onQueryError(ParseException e, HashMap<String, Object> extraInfo, boolean local) {
							showLoadError();
						}

						@Override
						public void onQueryConnectionError(HashMap<String, Object> extraInfo) {

						}
					}, false);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Both orientations attach a new sticky-header decorator to the same adapter and list.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			StickyHeaderItemDecorator decorator = new StickyHeaderItemDecorator(mAdapter);
			decorator.attachToRecyclerView(mRecyclerView);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			StickyHeaderItemDecorator decorator = new StickyHeaderItemDecorator(mAdapter);
			decorator.attachToRecyclerView(mRecyclerView);
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Const.UPDATE is used for both the create screen and the shop; only a RESULT_OK result
		// triggers a reload.
		if(requestCode == Const.UPDATE){
			if(resultCode == RESULT_OK){//Campagna o abilitata o creata
				updateSettings();
			}
		}
		
	}
	
	/**
	 * Merges the Master ids and then the Party ids into one list without duplicates, counting only
	 * the Master ones in actualCampaign. For example, Master [a,b] and Party [b,c] give the query
	 * ids [a,b,c] and actualCampaign 2. It then queries all Settings whose objectId is in that
	 * list.
	 */
	private void getSettings(HashMap<String, Object> extraInfo){
		
		actualCampaign = 0;

		if(rpgRole == null){
			settingList = new ArrayList<>();
			if(mAdapter != null) {
				mAdapter.setList(null);
			}
			return;
		}
		// prepareItems reads the role back from extraInfo rather than from the field.
		extraInfo.put("role", rpgRole);

		List<String> masterSettingIds = rpgRole.getList("Master");
		List<String> partySettingIds = rpgRole.getList("Party");

		List<String> settings = new ArrayList<>();
		if(masterSettingIds != null){
			for(String roleSettingId: masterSettingIds){
				if(!settings.contains(roleSettingId)){
					actualCampaign++;
					settings.add(roleSettingId);
				}
			}
		}
		if(partySettingIds != null){
			for(String roleSettingId : partySettingIds){
				if(!settings.contains(roleSettingId)) {
					settings.add(roleSettingId);
				}
			}
		}

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Settings");
		query.whereContainedIn("objectId", settings);
		
		ParseUtils.getInstance().FindQueryAndPin(this, query, extraInfo, new ParseUtils.OnQueryAndPinListener() {
			@Override
			public void onQueryCorrectly(Object o, HashMap<String, Object> extraInfo, boolean updated) {
				prepareItems(o, extraInfo);
			}
			@Override
			public void onQueryError(ParseException ex, HashMap<String, Object> extraInfo, boolean local) {
				showLoadError();
			}

			@Override
			public void onQueryConnectionError(HashMap<String, Object> extraInfo) {

			}
		}, false);
	}
	
	/**
	 * Hides the progress bar so the screen does not keep showing a load after a failure.
	 */
	private void showLoadError(){
		((ProgressBar) findViewById(R.id.progress)).setVisibility(View.GONE);
		MaterialAlertDialogBuilder adb = new MaterialAlertDialogBuilder(this);
		adb.setMessage(R.string.something_wrong);
		adb.setPositiveButton(R.string.ok, (dialog, which) -> {
			//Do nothing
		});
		adb.show();
	}
	
	/**
	 * Fills the slot text ("unlimited" or used/max, such as 2/5), then builds the sections: a
	 * master header at position 0 with its items, followed by a party header at position
	 * items.size() with its items. For example, two master rows put the party header at position
	 * 3. Rows follow the order of the role's Master and Party lists, and only settings with a
	 * non-null RootMap get a row.
	 */
	private void prepareItems(Object o, HashMap<String, Object> extraInfo){

		TextView campaignSlot = findViewById(R.id.campaign_slot);
		int maxCampaign = Utils.getInstance().getMaxCampaign(this);
		if (maxCampaign == -1) {
			campaignSlot.setText(getResources().getText(R.string.available_campaign).toString().concat(" ").concat(getResources().getText(R.string.unlimited).toString()));
		}else{
			campaignSlot.setText(getResources().getText(R.string.available_campaign).toString().concat(" ").concat(actualCampaign + "/" + maxCampaign));
		}

		ParseObject rpgRoleIn = (ParseObject) extraInfo.get("role");
		settingList = (List<ParseObject>) o;

		ArrayList<Section> items = new ArrayList<>();

		HeaderItem header = new HeaderItem(0, getResources().getString(R.string.master));
		items.add(header);

		List<String> pushChannels = new ArrayList<>();

		if(rpgRoleIn != null) {
			List<String> masternames = rpgRoleIn.getList("Master");

			if (masternames != null) {
				Item masterItem;
				for (String name : masternames) {
					for (ParseObject set : settingList) {
						if (set.has("RootMap") && set.getString("RootMap") != null) {
							// Every setting with a RootMap adds its "set_"+objectId channel once,
							// whether or not it matches the current name, so the channel list
							// covers all fetched settings.
							if (!pushChannels.contains("set_" + set.getObjectId())) {
								pushChannels.add("set_" + set.getObjectId());
							}
							if (set.getObjectId().equals(name)) {
								// A color such as "0xFF336699" has "0x" removed, is parsed as hex
								// into a long, and is cast to int, which keeps the low 32 bits as
								// an ARGB value. With an FF alpha byte, as here, the result is
								// negative.
								String color = set.getString("Color").replace("0x", "");
								long lcolor = Long.parseLong(color, 16);
								masterItem = new Item(0, set.getString("Name"), (int) lcolor, set.getObjectId(), "Master");
								items.add(masterItem);
							}
						}
					}
				}
			}
		}

		header = new HeaderItem(items.size(), getResources().getString(R.string.party));
		items.add(header);

		if(rpgRoleIn != null) {
			List<String> partyNames = rpgRoleIn.getList("Party");

			if (partyNames != null) {
				Item partyItem;
				for (String name : partyNames) {
					for (ParseObject set : settingList) {
						if (set.has("RootMap") && set.getString("RootMap") != null) {
							if (!pushChannels.contains("set_" + set.getObjectId())) {
								pushChannels.add("set_" + set.getObjectId());
							}
							if (set.getObjectId().equals(name)) {
								String color = set.getString("Color").replace("0x", "");
								long lcolor = Long.parseLong(color, 16);
								// Party rows point at the party header's section position, while
								// master rows use 0, the master header's position.
								partyItem = new Item(header.sectionPosition(), set.getString("Name"), (int) lcolor, set.getObjectId(), "Party");
								items.add(partyItem);
							}
						}
					}
				}
			}
		}

		// The collected "set_" channel names are passed to the app in one call after both sections
		// are built.
		RPGCampaignManagerApp.settingPushChannels(pushChannels);

		if(mAdapter != null) {
			mAdapter.setList(items);
		}
		
		// Rebinds the list with a new layout manager on every load, then shows the add button and
		// hides the progress bar.
		mRecyclerView = findViewById(R.id.my_recycler_view);
		mLayoutManager = new LinearLayoutManager(this);
		if(mRecyclerView != null) {
			mRecyclerView.setLayoutManager(mLayoutManager);
			mRecyclerView.setAdapter(mAdapter);
		}
		((FloatingActionButton) findViewById(R.id.fabadd)).show();
		((ProgressBar) findViewById(R.id.progress)).setVisibility(View.GONE);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
		
}
