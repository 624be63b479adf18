/*
 * Shows a published map's details, taken from a Parse object, and works out which of four button
 * states applies by comparing that object with a local copy. The local copy is either a
 * MapMakerMapFile or a private Parse object. Setters may be called before or after the view
 * exists: prepareView does nothing until a published object is set, and checkState returns early
 * until the views are bound. Button taps go to the registered listener according to the state at
 * the moment of the tap. Users who do not own the map can rate it, which updates a per-user
 * "TiledMapRating" record and the map's running totals and average.
 */
package com.cytevo.advmapmaker.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cytevo.advmapmaker.R;
import com.cytevo.advmapmaker.items.MapMakerMapFile;
import com.cytevo.advmapmaker.listeners.MapMakerOnMapDetailsPageListener;
import com.cytevo.framework.utils.ParseUtils;
import com.cytevo.framework.utils.Utils;
import com.github.razir.progressbutton.DrawableButtonExtensionsKt;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import kotlin.Unit;

public class MapMakerMapDetailsPageFragment extends Fragment {


    /**
     * Button modes: not on the device (download), on the device but older than the published
     * version (update), current (open), and a local copy newer than the published one that belongs
     * to the same owner (send update).
     */
    public static final int STATE_DOWNLOADABLE = 0, STATE_UPDATABLE = 1, STATE_DOWNLOADED = 2, STATE_SEND_UPDATE = 3;

    /**
     * The published map whose fields fill the page; nothing is shown until it is set.
     */
    private ParseObject currentParseObject;
    private int currentState = STATE_DOWNLOADABLE;
    private RatingBar ratingBar;
    private TextView feedback;
    private Button downloadButton;
    private TextView title, desc, rating, downloads, mapV, updateT, downloadInfo, author, editorV, lang;
    private SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    /**
     * This user's rating record for the map; it is null until the user rates or a record is passed
     * in, and a null value marks the first rating.
     */
    private ParseObject rateObj;
    private MapMakerMapFile currentMapFile;
    /**
     * A second Parse copy of the map, compared with the published one by owner and version when
     * there is no local file.
     */
    private ParseObject privateParseObject;
    private boolean notDownloaded = false;
    private MapMakerOnMapDetailsPageListener listener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.adv_map_maker_fragment_map_detail_page, container, false);
        ratingBar = inflate.findViewById(R.id.adv_map_maker_feedback_rating);
        feedback = inflate.findViewById(R.id.adv_map_maker_feedback_text);
        downloadButton = inflate.findViewById(R.id.adv_map_maker_download);
        title = inflate.findViewById(R.id.adv_map_maker_title);
        desc = inflate.findViewById(R.id.adv_map_maker_shot_desc);
        rating = inflate.findViewById(R.id.adv_map_maker_rating);
        downloads = inflate.findViewById(R.id.adv_map_maker_downloads);
        mapV = inflate.findViewById(R.id.adv_map_maker_version);
        updateT = inflate.findViewById(R.id.adv_map_maker_map_update_time);
        downloadInfo = inflate.findViewById(R.id.adv_map_maker_map_downloads);
        author = inflate.findViewById(R.id.adv_map_maker_map_author);
        editorV = inflate.findViewById(R.id.adv_map_maker_map_editor_version);
        lang = inflate.findViewById(R.id.adv_map_maker_map_language);
        prepareView();
        return inflate;
    }

    /**
     * Once the view exists (lang is bound), the whole page is refreshed. Before that, only the
     * state is worked out, and onCreateView later draws it through prepareView.
     */
    public void setCurrentParseObject(ParseObject parseObject, ParseObject rate) {
        currentParseObject = parseObject;
        rateObj = rate;
        if (lang != null) {
            prepareView();
        } else {
            checkMapRatingState();
        }
    }

    /**
     * A null file marks the map as not downloaded and drops the stored file, so the downloadable
     * state can apply unless a private object is still set.
     */
    public void setCurrentMap(MapMakerMapFile mapFile) {
        if (mapFile == null) {
            notDownloaded = true;
            currentMapFile = null;
        } else {
            notDownloaded = false;
            currentMapFile = mapFile;
        }
        checkMapRatingState();
    }


    /**
     * A null argument only sets notDownloaded. Any earlier privateParseObject is kept, and because
     * checkMapRatingState tests that field first, the downloadable state is reached only when no
     * local copy is known at all.
     */
    public void setCurrentMap(ParseObject parseObject) {
        if (parseObject == null) {
            notDownloaded = true;
        } else {
            notDownloaded = false;
            privateParseObject = parseObject;
        }
        checkMapRatingState();
    }

    /**
     * Stores the state even when the views do not exist yet; checkState applies it once they do.
     */
    public void changeStatus(int state) {
        currentState = state;
        checkState();
    }

    /**
     * The local file wins over the private object. If either the published object or a local copy
     * is missing, the state becomes downloadable only when notDownloaded is set; otherwise it is
     * left as it was.
     */
    private void checkMapRatingState() {
        if (privateParseObject != null || currentMapFile != null) {
            if (currentParseObject != null) {
                if (currentMapFile != null) {
                    currentMapFile.setUpdateCheck(currentParseObject.getInt("MapVersion"), currentParseObject.getString("Owner"));
                    if (currentMapFile.canSendUpdate()) {
                        changeStatus(MapMakerMapDetailsPageFragment.STATE_SEND_UPDATE);
                    } else {
                        if (currentMapFile.isUpdateAvailable()) {
                            changeStatus(MapMakerMapDetailsPageFragment.STATE_UPDATABLE);
                        } else {
                            changeStatus(MapMakerMapDetailsPageFragment.STATE_DOWNLOADED);
                        }
                    }
                } else {
                    if (privateParseObject != null) {
                        // Example: with the same owner, a private version of 5 against a published
                        // 4 gives send update. Private 3 against 4 gives updatable. Equal
                        // versions, or a different owner with a higher version, give downloaded.
                        if (privateParseObject.getString("Owner").equals(currentParseObject.getString("Owner")) && privateParseObject.getInt("MapVersion") > currentParseObject.getInt("MapVersion"))  {
                            changeStatus(MapMakerMapDetailsPageFragment.STATE_SEND_UPDATE);
                        } else if (privateParseObject.getInt("MapVersion") < currentParseObject.getInt("MapVersion")) {
                            changeStatus(MapMakerMapDetailsPageFragment.STATE_UPDATABLE);
                        } else {
                            changeStatus(MapMakerMapDetailsPageFragment.STATE_DOWNLOADED);
                        }
                    }
                }
                return;
            }
        }
        if (notDownloaded) {
            changeStatus(MapMakerMapDetailsPageFragment.STATE_DOWNLOADABLE);
        }
    }

    private void checkState() {
        if (ratingBar == null) {
            return;
        }
        // The listener is set again on every state change. The fromUser check keeps the setRating
        // calls below from opening the dialog again.
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            if (fromUser) {
                MapMakerSendRateFragment fragment = new MapMakerSendRateFragment();
                Bundle bundle = new Bundle();
                bundle.putFloat("ratingValue", rating);
                fragment.setArguments(bundle);
                fragment.show(getChildFragmentManager(), "rate");
                fragment.setOnFragmentDataExchange(bundle1 -> {
                    // A logged-in user is required only when no rating record exists yet, because
                    // that is when the record needs the user's id as its owner.
                    if (bundle1 != null && (rateObj != null || ParseUser.getCurrentUser() != null)) {

                        float r = bundle1.getFloat("Rate");


                        ratingBar.setRating(r);
                        float oldRate = 0;
                        // Only a first rating adds to TotalRated. A changed rating keeps the count
                        // and replaces its old value in the sum.
                        if (rateObj == null) {
                            rateObj = new ParseObject("TiledMapRating");
                            rateObj.put("MapObj", currentParseObject.getObjectId());
                            rateObj.put("Owner", ParseUser.getCurrentUser().getObjectId());
                            currentParseObject.increment("TotalRated");
                        } else {
                            oldRate = (float) rateObj.getDouble("Rate");
                        }


                        // Example: with totals 7 and 2, a first rating of 4 makes them 11 and 3,
                        // so the average is 11/3, about 3.67. Changing that 4 to 5 later adds 1 to
                        // make 12, and the count of 3 gives an average of 4.
                        currentParseObject.increment("TotalRate", (-oldRate) + r);
                        int tRated = currentParseObject.getInt("TotalRated");
                        float s = (float) currentParseObject.getDouble("TotalRate");
                        currentParseObject.put("Rate", s / (tRated));
                        currentParseObject.saveInBackground();
                        rateObj.put("Rate", r);
                        // Refreshes the page so the new average shows at once, before the rating
                        // record is saved.
                        prepareView();
                        ParseUtils.getInstance().Save(getContext(), rateObj, null, new ParseUtils.OnPinAndSaveListener() {
                            @Override
                            public void onSavedConnectionError(HashMap<String, Object> tag) {

                            }

                            @Override
                            public void onSavedCorrectly(HashMap<String, Object> tag, boolean wasLocal) {

                            }

                            @Override
                            public void onSavedError(ParseException e, HashMap<String, Object> tag, boolean wasLocal) {

                            }
                        }, true);
                        ParseQuery<ParseObject> query = new ParseQuery<>("TiledMapRating");

                    }
                });
            }
        });
        // Resets the visibility at the start, because the downloaded state may have hidden the
        // button on an earlier call.
        downloadButton.setVisibility(View.VISIBLE);
        switch (currentState) {
            case STATE_SEND_UPDATE:
                feedback.setVisibility(View.GONE);
                ratingBar.setVisibility(View.GONE);
                downloadButton.setText(R.string.adv_map_maker_send_update);
                break;
            case STATE_DOWNLOADED:
                // The rating bar is shown only to non-owners. First the logged-in user is compared
                // with the published owner. Without a user, the local file's owner is compared.
                // Without a file, or when the file matches, the private object's owner decides,
                // and a missing private object hides the bar.
                if (ParseUser.getCurrentUser() != null && !ParseUser.getCurrentUser().getObjectId().equals(currentParseObject.getString("Owner"))) {
                    feedback.setVisibility(View.VISIBLE);
                    ratingBar.setVisibility(View.VISIBLE);
                } else if (currentMapFile != null) {
                    if (!currentMapFile.getParseOwnerObjectId().equals(currentParseObject.getString("Owner"))) {
                        feedback.setVisibility(View.VISIBLE);
                        ratingBar.setVisibility(View.VISIBLE);
                    } else {
                        if (privateParseObject == null || privateParseObject.getString("Owner").equals(currentParseObject.getString("Owner"))) {
                            feedback.setVisibility(View.GONE);
                            ratingBar.setVisibility(View.GONE);
                        } else {
                            feedback.setVisibility(View.VISIBLE);
                            ratingBar.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (privateParseObject == null || privateParseObject.getString("Owner").equals(currentParseObject.getString("Owner"))) {
                        feedback.setVisibility(View.GONE);
                        ratingBar.setVisibility(View.GONE);
                    } else {
                        feedback.setVisibility(View.VISIBLE);
                        ratingBar.setVisibility(View.VISIBLE);
                    }
                }
                if (rateObj != null) {
                    ratingBar.setRating((float) rateObj.getDouble("Rate"));
                }
                // With only a private Parse copy there is no file to open, so the button is
                // hidden.
                if (privateParseObject == null) {
                    downloadButton.setText(R.string.adv_map_maker_map_open);
                } else {
                    downloadButton.setVisibility(View.GONE);
                }
                break;
            // The visibility rules are the same as for the downloaded state; only the button label
            // differs.
            case STATE_UPDATABLE:
                if (ParseUser.getCurrentUser() != null && !ParseUser.getCurrentUser().getObjectId().equals(currentParseObject.getString("Owner"))) {
                    feedback.setVisibility(View.VISIBLE);
                    ratingBar.setVisibility(View.VISIBLE);
                } else if (currentMapFile != null) {
                    if (!currentMapFile.getParseOwnerObjectId().equals(currentParseObject.getString("Owner"))) {
                        feedback.setVisibility(View.VISIBLE);
                        ratingBar.setVisibility(View.VISIBLE);
                    } else {
                        if (privateParseObject == null || privateParseObject.getString("Owner").equals(currentParseObject.getString("Owner"))) {
                            feedback.setVisibility(View.GONE);
                            ratingBar.setVisibility(View.GONE);
                        } else {
                            feedback.setVisibility(View.VISIBLE);
                            ratingBar.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (privateParseObject == null || privateParseObject.getString("Owner").equals(currentParseObject.getString("Owner"))) {
                        feedback.setVisibility(View.GONE);
                        ratingBar.setVisibility(View.GONE);
                    } else {
                        feedback.setVisibility(View.VISIBLE);
                        ratingBar.setVisibility(View.VISIBLE);
                    }
                }
                if (rateObj != null) {
                    ratingBar.setRating((float) rateObj.getDouble("Rate"));
                }
                downloadButton.setText(R.string.adv_map_maker_map_update);
                break;
            case STATE_DOWNLOADABLE:
                feedback.setVisibility(View.GONE);
                ratingBar.setVisibility(View.GONE);
                downloadButton.setText(R.string.adv_map_maker_map_download);
                break;
        }
    }

    public void setMapMakerOnMapDetailsPageListener(MapMakerOnMapDetailsPageListener listener) {
        this.listener = listener;
    }

    /**
     * Shows a white spinner on the button and disables it, which blocks repeat taps until
     * clearLoad is called. The gravity value 2 is passed to the library as is.
     */
    private void showProgressCenter() {
        DrawableButtonExtensionsKt.showProgress(downloadButton, drawableButtonProgressParams -> {
            drawableButtonProgressParams.setProgressColor(Color.WHITE);
            drawableButtonProgressParams.setGravity(2);
            return Unit.INSTANCE;
        });
        downloadButton.setEnabled(false);
    }

    /**
     * Does nothing before the view exists; callers call it when the started download, update or
     * send has finished.
     */
    public void clearLoad() {
        if (downloadButton != null) {
            downloadButton.setEnabled(true);
            DrawableButtonExtensionsKt.hideProgress(downloadButton);
        }
    }

    /**
     * Recomputes the state first, so the click handler and the rating visibility match the current
     * data.
     */
    public void prepareView() {
        if (currentParseObject == null) {
            return;
        }
        checkMapRatingState();
        downloadButton.setOnClickListener(v -> {
            // The state is read at tap time, not when the listener is attached. Every action
            // except open shows progress, even when no listener is registered.
            switch (currentState) {
                case STATE_DOWNLOADABLE:
                    if (listener != null)
                        listener.downloadClicked();
                    showProgressCenter();
                    break;
                case STATE_DOWNLOADED:
                    if (listener != null)
                        listener.openClicked();
                    break;
                case STATE_UPDATABLE:
                    if (listener != null)
                        listener.updateClicked();
                    showProgressCenter();
                    break;
                case STATE_SEND_UPDATE:
                    if (listener != null)
                        listener.sendUpdateClicked();
                    showProgressCenter();
                    break;
            }
        });
        title.setText(currentParseObject.getString("Title"));
        desc.setText(currentParseObject.getString("Desc"));
        // The average is shown with one decimal; for example 3.666 becomes "3.7".
        rating.setText(String.format(Locale.getDefault(), "%.01f", currentParseObject.getDouble("Rate")));
        downloads.setText(currentParseObject.getInt("DownloadNumber") + "");
        mapV.setText(currentParseObject.getInt("MapVersion") + "");
        updateT.setText(formatter.format(currentParseObject.getUpdatedAt()));
        downloadInfo.setText(currentParseObject.getInt("DownloadNumber") + "");
        author.setText(currentParseObject.getString("Author"));
        editorV.setText(currentParseObject.getString("EditorVersionString"));
        // The language is stored as a code and shown here as its display name, the same conversion
        // the details form uses.
        lang.setText(Utils.getInstance().getLanguageFromCode(currentParseObject.getString("Language")));
    }
}
