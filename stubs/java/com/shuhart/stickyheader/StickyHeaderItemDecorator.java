// Stand-in for the stickyheader library's StickyHeaderItemDecorator (not served): draws the current section's header at the top of the list.
package com.shuhart.stickyheader;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class StickyHeaderItemDecorator extends RecyclerView.ItemDecoration {

    @SuppressWarnings("rawtypes")
    private final StickyAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder headerHolder;
    private int headerPosition = RecyclerView.NO_POSITION;

    @SuppressWarnings("rawtypes")
    public StickyHeaderItemDecorator(StickyAdapter adapter) {
        this.adapter = adapter;
        // New data may give the same header position other content: bind again on the next draw.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { headerPosition = RecyclerView.NO_POSITION; }
            @Override public void onItemRangeChanged(int start, int count) { onChanged(); }
            @Override public void onItemRangeInserted(int start, int count) { onChanged(); }
            @Override public void onItemRangeRemoved(int start, int count) { onChanged(); }
            @Override public void onItemRangeMoved(int from, int to, int count) { onChanged(); }
        });
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView == recyclerView) {
            return;
        }
        if (this.recyclerView != null) {
            this.recyclerView.removeItemDecoration(this);
        }
        this.recyclerView = recyclerView;
        headerHolder = null;
        headerPosition = RecyclerView.NO_POSITION;
        if (recyclerView != null) {
            headerHolder = adapter.onCreateHeaderViewHolder(recyclerView);
            recyclerView.addItemDecoration(this);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (headerHolder == null || parent.getChildCount() == 0) {
            return;
        }
        int topPosition = parent.getChildAdapterPosition(parent.getChildAt(0));
        if (topPosition == RecyclerView.NO_POSITION) {
            return;
        }
        int header = adapter.getHeaderPositionForItem(topPosition);
        if (header == RecyclerView.NO_POSITION) {
            return;
        }
        View view = headerHolder.itemView;
        if (header != headerPosition || view.getWidth() != parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight()) {
            adapter.onBindHeaderViewHolder(headerHolder, header);
            headerPosition = header;
            layoutHeader(parent, view);
        }
        // The first row of the next section pushes the header up as it reaches it.
        int offset = 0;
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION && adapter.getHeaderPositionForItem(position) != header) {
                offset = Math.min(0, child.getTop() - parent.getPaddingTop() - view.getHeight());
                break;
            }
        }
        canvas.save();
        canvas.translate(parent.getPaddingLeft(), parent.getPaddingTop() + offset);
        view.draw(canvas);
        canvas.restore();
    }

    private static void layoutHeader(RecyclerView parent, View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int width = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                parent.getPaddingLeft() + parent.getPaddingRight(), params == null ? ViewGroup.LayoutParams.MATCH_PARENT : params.width);
        int height = ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED),
                parent.getPaddingTop() + parent.getPaddingBottom(), params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height);
        view.measure(width, height);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
