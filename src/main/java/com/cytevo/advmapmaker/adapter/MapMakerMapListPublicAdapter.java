/*
 * Shows a list of Parse map records in a RecyclerView, one row per record, and marks each row by
 * looking up its object id in a second map of records supplied through setDlList. setList and
 * setDlList each replace their data and rebind every row. onBindViewHolder fills the texts, then
 * picks one of three states: the looked-up record has a lower MapVersion, it does not, or there is
 * no looked-up record, in which case rating and download count appear when nonzero. Taps on the
 * row and on the menu icon reach the listener tagged "itemView" or "item_menu".
 */
package com.cytevo.advmapmaker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.cytevo.advmapmaker.R;
import com.cytevo.framework.listeners.OnClickListenerAdapterItemView;
import com.cytevo.framework.view.FontableTextView;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MapMakerMapListPublicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<ParseObject> listItems;
    /**
     * Keyed by Parse object id and starts empty, so binding before setDlList finds no match and
     * every row takes the no-match branch.
     */
    private HashMap<String, ParseObject> dlListItems;
    private OnClickListenerAdapterItemView listener;

    public MapMakerMapListPublicAdapter() {
        dlListItems = new HashMap<>();
    }

    public void setList(ArrayList<ParseObject> listItems) {
        // The caller's list reference is kept as is, so later changes to it show only after
        // another notify call.
        this.listItems = listItems;
        notifyDataSetChanged();
    }

    public void setDlList(HashMap<String, ParseObject> dlListItems) {
        this.dlListItems = dlListItems;
        notifyDataSetChanged();
    }

    public void setListener(OnClickListenerAdapterItemView listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adv_map_maker_adapter_map_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ParseObject map = listItems.get(position);
        ViewHolder h = (ViewHolder) holder;
        h.name.setText(map.getString("Title"));
        h.shortDesc.setText(map.getString("Desc"));
        h.author.setText(map.getString("Author"));
        h.item = map;

        // Holders are recycled, so all four badges are hidden first; otherwise a row could keep a
        // badge shown for an earlier record.
        h.update.setVisibility(View.GONE);
        h.downloaded.setVisibility(View.GONE);

        h.rating.setVisibility(View.GONE);
        h.downloads.setVisibility(View.GONE);

        h.langText.setText(map.getString("Language"));


        ParseObject ref = dlListItems.get(map.getObjectId());
        // Example: looked-up MapVersion 2 against listed MapVersion 3 gives 2 < 3, so menu and
        // update show; equal or higher versions hide the menu and show downloaded instead.
        if (ref != null) {
            // check version
            if (ref.getInt("MapVersion") < map.getInt("MapVersion")) {
                h.menu.setVisibility(View.VISIBLE);
                h.update.setVisibility(View.VISIBLE);
            } else {
                h.menu.setVisibility(View.GONE);
                h.downloaded.setVisibility(View.VISIBLE);
            }
        } else {
            h.menu.setVisibility(View.VISIBLE);

            // A rate of 4.0 is shown as "4.0", with the decimal mark of the device locale.
            if (map.getDouble("Rate") != 0) {
                h.rating.setVisibility(View.VISIBLE);
                h.rating.setText(String.format(Locale.getDefault(), "%.01f", map.getDouble("Rate")));
            }

            // The count badge stays hidden for zero.
            if (map.getInt("DownloadNumber") != 0) {
                h.downloads.setVisibility(View.VISIBLE);
                h.downloads.setText("" + map.getLong("DownloadNumber"));
            }

        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so the adapter can be attached before setList.
        return listItems == null ? 0 : listItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Reassigned on each bind so the click lambdas report the record currently shown, not the
         * one the holder was created for.
         */
        ParseObject item;

        FontableTextView name;
        FontableTextView shortDesc;
        FontableTextView author;
        FontableTextView rating;
        FontableTextView downloads;
        AppCompatImageView menu;
        FontableTextView update;
        FontableTextView downloaded;
        FontableTextView langText;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(v -> {
                // The listener field is read at click time, so setListener also affects holders
                // created earlier.
                if (listener != null) {
                    listener.onClickItem(item, "itemView", v);
                }
            });
            name = itemView.findViewById(R.id.adv_map_maker_name);
            shortDesc = itemView.findViewById(R.id.adv_map_maker_shortDesc);
            menu = itemView.findViewById(R.id.adv_map_maker_menu);
            rating = itemView.findViewById(R.id.adv_map_maker_rating);
            downloads = itemView.findViewById(R.id.adv_map_maker_downloads);
            update = itemView.findViewById(R.id.adv_map_maker_update);
            downloaded = itemView.findViewById(R.id.adv_map_maker_downloaded);
            author = itemView.findViewById(R.id.adv_map_maker_author);
            langText = itemView.findViewById(R.id.adv_map_maker_languages);

            menu.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onClickItem(item, "item_menu", v);
                }
            });
        }
    }

    public int getItemPosition(ParseObject item) {
        // Uses ParseObject equality and returns -1 when the record is not in the list.
        return listItems.indexOf(item);
    }

}
