/*
 * Builds a bottom sheet from a menu resource. setMenu inflates the resource into a standalone
 * MenuBuilder, copies the visible items into a list, and hands that list to a one-off RecyclerView
 * adapter inside a BottomSheetDialog. The portrait flag chooses both the list orientation and the
 * item layout that each holder inflates. ItemHolder keeps the icon and title views, so binding
 * works the same for either layout.
 */
package com.cytevo.framework.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.cytevo.framework.databinding.FrameworkBottomSheetHorizontalListBinding;
import com.cytevo.framework.databinding.FrameworkItemGridBinding;
import com.cytevo.framework.databinding.FrameworkItemLinearBinding;
import com.cytevo.framework.listeners.OnItemActionClick;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;

/**
 * Shows the visible items of a menu resource in a bottom sheet: icon-and-title rows in a vertical
 * list in portrait, icon-over-title cells in a horizontal list otherwise. A tap reports the item
 * id and closes the sheet.
 */
public class FrameworkKotlinMenu {

    /**
     * Binds either item layout through one holder type; the binding is used only for its root
     * view.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        ItemHolder(ViewBinding binding, ImageView icon, TextView title) {
            super(binding.getRoot());
            this.icon = icon;
            this.title = title;
        }
    }

    public void setMenu(Activity activity, String title, OnItemActionClick onItemActionClick, int menuRes, boolean portrait) {
        // MenuBuilder gives a Menu that can be inflated without touching the activity's own
        // options menu.
        Menu menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(menuRes, menu);
        ArrayList<MenuItem> items = new ArrayList<>();
        // Hidden items are filtered out once, here, so adapter positions index straight into
        // items. An item that becomes hidden later still shows.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                items.add(menu.getItem(i));
            }
        }

        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        FrameworkBottomSheetHorizontalListBinding sheet = FrameworkBottomSheetHorizontalListBinding.inflate(activity.getLayoutInflater());
        sheet.textTitle.setText(title);
        sheet.recyclerView.setLayoutManager(new LinearLayoutManager(activity,
                portrait ? LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL, false));
        sheet.recyclerView.setAdapter(new RecyclerView.Adapter<ItemHolder>() {
            @NonNull
            @Override
            public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                // portrait is fixed for the adapter's whole life, so there is one view type and no
                // getItemViewType override is needed.
                if (portrait) {
                    FrameworkItemLinearBinding row = FrameworkItemLinearBinding.inflate(inflater, parent, false);
                    return new ItemHolder(row, row.imageIcon, row.textTitle);
                }
                FrameworkItemGridBinding cell = FrameworkItemGridBinding.inflate(inflater, parent, false);
                return new ItemHolder(cell, cell.imageIcon, cell.textTitle);
            }

            @Override
            public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
                MenuItem item = items.get(position);
                holder.icon.setImageDrawable(item.getIcon());
                holder.title.setText(item.getTitle());
                // Each bind sets a new listener that captures this position's item, so a recycled
                // holder reports the id of the item it currently shows.
                holder.itemView.setOnClickListener(v -> {
                    onItemActionClick.onItemActionClick(item.getItemId());
                    // The listener runs before the sheet closes.
                    dialog.dismiss();
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });
        // The content view is set before show, so the sheet opens with its list already in place.
        dialog.setContentView(sheet.getRoot());
        dialog.show();
    }
}
