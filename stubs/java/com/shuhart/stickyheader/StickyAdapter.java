// Stand-in for the sticky-header library (com.shuhart.stickyheader, served by no registry): our
// own small replacement. An adapter that also says which row heads each row and makes the view
// holder drawn as the sticky header by StickyHeaderItemDecorator.
package com.shuhart.stickyheader;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class StickyAdapter<SVH extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    /** Adapter position of the header row for the row at itemPosition. */
    public abstract int getHeaderPositionForItem(int itemPosition);

    public abstract SVH onCreateHeaderViewHolder(ViewGroup parent);

    public abstract void onBindHeaderViewHolder(SVH holder, int headerPosition);
}
