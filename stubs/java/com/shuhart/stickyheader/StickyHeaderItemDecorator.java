// Stand-in for the sticky-header library (com.shuhart.stickyheader, served by no registry): our
// own small replacement. Draws the header of the first visible row's section over the top of the
// list, pushed up by the next header as it arrives.
package com.shuhart.stickyheader;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class StickyHeaderItemDecorator extends RecyclerView.ItemDecoration {
    private final StickyAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder header;

    public StickyHeaderItemDecorator(StickyAdapter adapter) {
        this.adapter = adapter;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView == recyclerView) return;
        if (this.recyclerView != null) this.recyclerView.removeItemDecoration(this);
        this.recyclerView = recyclerView;
        if (recyclerView != null) recyclerView.addItemDecoration(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildCount() == 0) return;
        int topPosition = parent.getChildAdapterPosition(parent.getChildAt(0));
        if (topPosition == RecyclerView.NO_POSITION) return;
        int headerPosition = adapter.getHeaderPositionForItem(topPosition);
        if (headerPosition < 0 || headerPosition >= adapter.getItemCount()) return;

        if (header == null) header = adapter.onCreateHeaderViewHolder(parent);
        adapter.onBindHeaderViewHolder(header, headerPosition);
        View view = header.itemView;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        int heightSpec = lp != null && lp.height >= 0
                ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // The next section's header pushes this one up when it reaches it.
        int offset = 0;
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getTop() >= view.getMeasuredHeight() + parent.getPaddingTop()) break;
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && position != headerPosition
                    && adapter.getHeaderPositionForItem(position) == position) {
                offset = Math.min(0, child.getTop() - parent.getPaddingTop() - view.getMeasuredHeight());
                break;
            }
        }

        c.save();
        c.translate(parent.getPaddingLeft(), parent.getPaddingTop() + offset);
        view.draw(c);
        c.restore();
    }
}
