/*
 * Lists the non-public "TiledMaps" records attached to the host activity's current pin and
 * forwards row taps and popup-menu choices to MarkerActivity. loadMaps fetches the pin's records
 * into arrayList and gives them to the adapter. It then calls checkPublicMaps, which looks up the
 * public records that those maps name in "PublicMapParent" and stores them in publicMaps, keyed by
 * the private map's objectId. checkMenu reads publicMaps to pick a menu variant for each row.
 * update reloads everything, updateSingle refreshes one record in place, and roleId survives
 * recreation through the saved-state bundle.
 */
package com.cytevo.rpg.campaign.manager.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.advmapmaker.adapter.MapMakerMapListPrivateAdapter;
import com.cytevo.framework.listeners.OnParseObjectsLoaded;
import com.cytevo.framework.utils.FrameworkKotlinMenu;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.rpg.campaign.manager.R;
import com.cytevo.rpg.campaign.manager.activities.MarkerActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MarkerMapsFragment extends Fragment {
    private MapMakerMapListPrivateAdapter adapter;
    private ProgressBar progress_bar;

    /**
     * Read from saved state first and from the arguments only when there is none; in this class
     * only the value "Master" changes behaviour, through the adapter flag.
     */
    private String roleId;
    /**
     * Maps shown for the current pin, shared by loadMaps, loadMap, getMap, removeMap and
     * checkPublicMaps; it stays null until the first load succeeds.
     */
    private ArrayList<ParseObject> arrayList;
    /**
     * Keyed by the private map's objectId, with the matching public record as the value; each
     * successful checkPublicMaps replaces it, and it is null before the first one.
     */
    private HashMap<String,ParseObject> publicMaps;
    /**
     * Refreshed from MarkerActivity in onCreateView, update and updateSingle; while it is null no
     * query is started.
     */
    private ParseObject currentPin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_list, container, false);

        //Get the pin
        if (getActivity()!=null && getActivity() instanceof MarkerActivity) {
            // The pin comes only from a MarkerActivity host, so under any other activity
            // currentPin stays null and nothing loads.
            currentPin = ((MarkerActivity) getActivity()).getCurrentPin();
        }
        //Check roleID
        if (savedInstanceState!=null){
            //Get Saved role
            roleId = savedInstanceState.getString("roleId");
        } else if (getArguments()!=null){
            //Get role
            roleId = getArguments().getString("roleId");
        }

        RecyclerView mRecyclerView = view.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter flag is true unless the role is "Master" or the pin's Owner equals the
        // current user's id. A missing roleId or currentPin counts as not matching.
        adapter = new MapMakerMapListPrivateAdapter(("Master".equals(roleId)||(currentPin!=null && ParseUser.getCurrentUser().getObjectId()
                .equals(currentPin.getString("Owner"))))
                ?false:true);
        // The adapter reports an item, an action string and a view; only "item_menu" and
        // "itemView" are handled and any other action is ignored.
        adapter.setListener((item, action,view1) -> {
            // Every branch below checks getActivity again before the cast, because the callback
            // can run after the fragment has left its activity.
            if (getActivity()==null) return;
            ParseObject object = (ParseObject) item;
            if (action.equals("item_menu")) {
                if (object!=null){
                    // Orientation is read each time a menu opens and passed on as the last
                    // argument of setMenu: true in portrait, false otherwise.
                    int orientation = getResources().getConfiguration().orientation;
                    new FrameworkKotlinMenu().setMenu(getActivity(), object.getString("Title"), (menuId) -> {
                        if (menuId == R.id.edit_map) {
                            if (getActivity()==null) return;
                            ((MarkerActivity) getActivity()).openMap(object);
                        } else if (menuId == R.id.export) {
                            if (getActivity()==null) return;
                            ((MarkerActivity) getActivity()).openMapPDF(object);
                        } else if (menuId == R.id.edit_text) {
                            if (getActivity()==null) return;
                            ((MarkerActivity) getActivity()).editText(object);
                        } else if (menuId == R.id.delete_map) {
                            if (getActivity()==null) return;
                            ((MarkerActivity) getActivity()).deleteMap(object);
                        } else if (menuId == R.id.share) {
                            if (getActivity()==null) return;
                            ((MarkerActivity) getActivity()).shareMap(object);
                        } else if (menuId == R.id.adv_map_maker_update) {
                            // Update asks for confirmation first; on yes it calls updateMap only
                            // when publicMaps holds a public record for this map's objectId, and
                            // otherwise does nothing.
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                            builder.setTitle(R.string.adv_map_maker_map_update);
                            builder.setMessage(R.string.adv_map_maker_map_update_msg);
                            builder.setPositiveButton(R.string.adv_map_maker_yes, (dialogInterface, i) -> {
                                ParseObject publicMap = null;
                                publicMap = publicMaps.get(object.getObjectId());
                                if (publicMap != null) {
                                    if (getActivity()==null) return;
                                    ((MarkerActivity) getActivity()).updateMap(object,publicMap);
                                }
                            });
                            builder.setNegativeButton(R.string.adv_map_maker_no, (dialogInterface, i) -> {});
                            builder.show();
                        } else if (menuId == R.id.send_update) {
                            if (getActivity()==null) return;
                            ((MarkerActivity) getActivity()).sendUpdate(object,true);
                        } else if (menuId == R.id.share_server) {
                            if (getActivity()==null) return;
                            ((MarkerActivity) getActivity()).shareServer(object);
                        }
                    },checkMenu(object),(orientation == Configuration.ORIENTATION_PORTRAIT)?true:false);
                }
            } else if (action.equals("itemView")) {
                if (getActivity()==null) return;
                ((MarkerActivity) getActivity()).viewMap(object);
            }
        });

        progress_bar = view.findViewById(R.id.progress_bar);

        mRecyclerView.setAdapter(adapter);

        // With no pin the list stays empty until update or updateSingle finds one.
        if (currentPin!=null){
            loadMaps();
        }
        return view;
    }


    /**
     * Picks a menu resource from the version rule. If a public record exists, is owned by the
     * current user and has a lower MapVersion (public 2, private 3), the send-update menu is used.
     * If its MapVersion is higher (public 4, private 3), the update menu is used; anything else
     * gets the no-update menu. With no public entry, a map whose Owner is set to another user gets
     * the no-update menu. Every other case, including a key mapped to null, falls through to the
     * full menu.
     */
    private int checkMenu(ParseObject map){
        if (publicMaps!=null && publicMaps.containsKey(map.getObjectId())){
            ParseObject publicMap = publicMaps.get(map.getObjectId());
            if (publicMap!=null){
                if (publicMap.getString("Owner").equals(ParseUser.getCurrentUser().getObjectId())
                    && publicMap.getInt("MapVersion")<map.getInt("MapVersion")){
                    return R.menu.adv_map_maker_map_list_send_update_menu;
                } else if (publicMap.getInt("MapVersion")>map.getInt("MapVersion")){
                    return R.menu.adv_map_maker_map_list_update_menu;
                }else{
                    return R.menu.adv_map_maker_map_list_no_update_menu;
                }
            }
        }else {
            if (map.getString("Owner")!=null && !ParseUser.getCurrentUser().getObjectId().equals(map.getString("Owner"))){
                return R.menu.adv_map_maker_map_list_no_update_menu;
            }
        }
        return R.menu.adv_map_maker_map_list_menu;
    }

    /**
     * Queries "TiledMaps" rows whose PinParent is the current pin's objectId and whose Public flag
     * is false.
     */
    private void loadMaps(){
        ParseUtils parseUtils = ParseUtils.getInstance();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("TiledMaps");
        query.whereEqualTo("PinParent",currentPin.getObjectId());
        query.whereEqualTo("Public",false);
        parseUtils.FindQueryAndPin(getContext(), query, null,
                new ParseUtils.OnQueryAndPinListener() {
                    @Override
                    public void onQueryCorrectly(Object data, HashMap<String, Object> dataReference, boolean fromPin) {
                        if (progress_bar!=null) progress_bar.setVisibility(View.GONE);
                        List<ParseObject> list = (List<ParseObject>) data;
                        if (arrayList == null){
                            arrayList = new ArrayList<>();
                        }
                        // Results are appended, not replaced, so a full reload has to clear
                        // arrayList first, as update does.
                        arrayList.addAll(list);
                        if (adapter!=null){
                            adapter.setList(arrayList);
                        }
                        // The public-record lookup runs after every successful load so that the
                        // menus follow the current list.
                        checkPublicMaps();
                    }

                    @Override
                    public void onQueryError(ParseException error, HashMap<String, Object> dataReference, boolean fromPin) {
                        if (progress_bar!=null) progress_bar.setVisibility(View.GONE);
                        // The toast needs a context and a message; without either, the only
                        // visible effect is the hidden progress bar.
                        if (getContext()!=null && error!=null && error.getLocalizedMessage()!=null) {
                            Toast.makeText(getContext(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onQueryConnectionError(HashMap<String, Object> dataReference) {

                    }
                }, false);
    }

    /**
     * Fetches one "TiledMaps" record by objectId. On success it passes the record to the listener
     * under the key "Map" and merges it into arrayList. It then refreshes the adapter and the
     * public lookup. On error the listener gets onFailed with the request's dataReference.
     */
    private void loadMap(String objectId,OnParseObjectsLoaded listener){
        ParseUtils parseUtils = ParseUtils.getInstance();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("TiledMaps");
        parseUtils.GetQueryAndPin(getContext(), query, objectId,null,
                new ParseUtils.OnQueryAndPinListener() {
                    @Override
                    public void onQueryCorrectly(Object data, HashMap<String, Object> dataReference, boolean fromPin) {
                        if (progress_bar!=null) progress_bar.setVisibility(View.GONE);
                        ParseObject object = (ParseObject)data;
                        if (object!=null){
                            HashMap<String,Object> objects = new HashMap<>();
                            objects.put("Map",object);
                            if (listener!=null){
                                listener.onLoaded(objects);
                            }
                        }
                        if (arrayList!=null){
                            // Entries are matched by objectId, so a fresh copy replaces the old
                            // one at the same index instead of being added twice; for example, an
                            // id found at index 2 is overwritten at index 2, and an unknown id is
                            // appended at the end.
                            ParseObject oldBoard = null;
                            for (ParseObject obj : arrayList){
                                if (obj.getObjectId().equals(object.getObjectId())){
                                    oldBoard = obj;
                                    break;
                                }
                            }
                            if (oldBoard!=null){
                                arrayList.set(arrayList.indexOf(oldBoard),object);
                            }else {
                                arrayList.add(object);
                            }
                        }else {
                            arrayList = new ArrayList<>();
                            arrayList.add(object);
                        }

                        if (adapter!=null){
                            adapter.setList(arrayList);
                        }
                        checkPublicMaps();
                    }

                    @Override
                    public void onQueryError(ParseException error, HashMap<String, Object> dataReference, boolean fromPin) {
                        if (progress_bar!=null) progress_bar.setVisibility(View.GONE);
                        if (listener!=null){
                            listener.onFailed(dataReference);
                        }
                    }

                    @Override
                    public void onQueryConnectionError(HashMap<String, Object> dataReference) {

                    }
                }, false);
    }

    /**
     * Linear search by objectId that skips null entries; it returns null when nothing is loaded or
     * the id is absent.
     */
    public ParseObject getMap(String mapId){
        if (arrayList!=null){
            for (ParseObject o : arrayList){
                if (o!=null && o.getObjectId().equals(mapId)){
                    return o;
                }
            }
        }
        return null;
    }

    /**
     * Clears both collections and pushes the empty list so the old rows disappear before the
     * reload. It reads the pin again and reloads only if one exists; if arrayList was never
     * created, the adapter is left as it is.
     */
    public void update(){
        if (arrayList!=null) arrayList.clear();
        if (publicMaps!=null) publicMaps.clear();
        if (adapter!=null && arrayList!=null){
            adapter.setList(arrayList);
        }
        if (getActivity()!=null && getActivity() instanceof MarkerActivity) {
            currentPin = ((MarkerActivity) getActivity()).getCurrentPin();
        }
        if (currentPin!=null){
            loadMaps();
        }
    }

    /**
     * Reads the pin again first; with no pin nothing is fetched and the loaded callback is never
     * called.
     */
    public void updateSingle(String objectId,OnParseObjectsLoaded loaded){
        if (getActivity()!=null && getActivity() instanceof MarkerActivity) {
            currentPin = ((MarkerActivity) getActivity()).getCurrentPin();
        }
        if (currentPin!=null){
            loadMap(objectId,loaded);
        }
    }

    public void updateSingle(String objectId){
        updateSingle(objectId,null);
    }

    /**
     * Removes the map from the local list and redraws; no query is made here.
     */
    public void removeMap(ParseObject map){
        if (arrayList!=null) {
            arrayList.remove(map);
        }
        if (adapter!=null){
            adapter.setList(arrayList);
        }
    }

    /**
     * Gathers each non-null PublicMapParent id from arrayList and queries the "Public" records
     * with those objectIds. Each returned record is then paired with the loaded map that points to
     * it.
     */
    private void checkPublicMaps(){
        ParseUtils parseUtils = ParseUtils.getInstance();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("TiledMaps");
        ArrayList<String> ids = new ArrayList<>();
        for (ParseObject o  : arrayList){
            if (o.has("PublicMapParent")
                    && o.getString("PublicMapParent")!=null){
                ids.add(o.getString("PublicMapParent"));
            }
        }
        query.whereContainedIn("objectId",ids);
        query.whereEqualTo("Public",true);
        parseUtils.FindQueryAndPin(getContext(), query, null,
                new ParseUtils.OnQueryAndPinListener() {
                    @Override
                    public void onQueryCorrectly(Object data, HashMap<String, Object> dataReference, boolean fromPin) {
                        // The list may have been dropped by the time this result arrives; in that
                        // case publicMaps is left untouched.
                        if (arrayList==null) return;
                        List<ParseObject> list = (List<ParseObject>) data;
                        // A new map replaces the old one, so public records that are no longer
                        // referenced disappear from it.
                        publicMaps = new HashMap<>();
                        for (ParseObject o : list){
                            for (ParseObject a : arrayList){
                                if (a.has("PublicMapParent")
                                        && a.getString("PublicMapParent")!=null
                                        && a.getString("PublicMapParent").equals(o.getObjectId())){
                                    publicMaps.put(a.getObjectId(),o);
                                    // Only the first loaded map that names a given public record
                                    // gets an entry; a second map with the same parent has no key,
                                    // so checkMenu treats it as having no public record.
                                    break;
                                }
                            }
                        }
                        if (adapter!=null){
                            adapter.setUpList(publicMaps);
                        }
                    }

                    @Override
                    public void onQueryError(ParseException error, HashMap<String, Object> dataReference, boolean fromPin) {

                    }

                    @Override
                    public void onQueryConnectionError(HashMap<String, Object> dataReference) {

                    }
                }, false);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written here so that onCreateView can restore it before it falls back to the arguments.
        outState.putString("roleId",roleId);
        super.onSaveInstanceState(outState);
    }
}
