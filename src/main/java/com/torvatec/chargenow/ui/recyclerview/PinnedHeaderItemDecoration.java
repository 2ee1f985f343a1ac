package com.torvatec.chargenow.ui.recyclerview;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.torvatec.chargenow.datalayer.rest.model.cdr.ChargingDataRecord;

/**
 * Keeps the header of the section at the top of the list drawn over the first rows while they
 * scroll. Headers are the rows whose view type is ChargingDataRecord.TYPE_HEADER; the next header
 * pushes the pinned one up and out as it arrives.
 */
public class PinnedHeaderItemDecoration extends RecyclerView.ItemDecoration {

    private RecyclerView.Adapter mAdapter;
    private RecyclerView.ViewHolder mHeaderHolder;
    private int mHeaderPosition = RecyclerView.NO_POSITION;

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null || parent.getChildCount() == 0) {
            return;
        }
        int firstPosition = parent.getChildAdapterPosition(parent.getChildAt(0));
        int headerPosition = findHeaderPosition(adapter, firstPosition);
        if (headerPosition == RecyclerView.NO_POSITION) {
            return;
        }

        View header = getHeaderView(parent, adapter, headerPosition);

        // The first visible header below the pinned one pushes it up once they touch.
        int offset = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position > headerPosition && adapter.getItemViewType(position) == ChargingDataRecord.TYPE_HEADER) {
                offset = Math.min(0, child.getTop() - header.getHeight());
                break;
            }
        }

        canvas.save();
        canvas.translate(parent.getPaddingLeft(), offset);
        header.draw(canvas);
        canvas.restore();
    }

    /**
     * The closest header at or above the given position, or NO_POSITION when there is none.
     */
    private int findHeaderPosition(RecyclerView.Adapter adapter, int fromPosition) {
        if (fromPosition >= adapter.getItemCount()) {
            return RecyclerView.NO_POSITION;
        }
        for (int position = fromPosition; position >= 0; position--) {
            if (adapter.getItemViewType(position) == ChargingDataRecord.TYPE_HEADER) {
                return position;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @SuppressWarnings("unchecked")
    private View getHeaderView(RecyclerView parent, RecyclerView.Adapter adapter, int headerPosition) {
        // The header view is made once per adapter and bound again only when the section changes.
        if (mHeaderHolder == null || mAdapter != adapter) {
            mHeaderHolder = adapter.createViewHolder(parent, ChargingDataRecord.TYPE_HEADER);
            mAdapter = adapter;
            mHeaderPosition = RecyclerView.NO_POSITION;
        }
        if (mHeaderPosition != headerPosition) {
            adapter.bindViewHolder(mHeaderHolder, headerPosition);
            mHeaderPosition = headerPosition;
        }

        View header = mHeaderHolder.itemView;
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        ViewGroup.LayoutParams params = header.getLayoutParams();
        int heightSpec = params != null && params.height > 0
                ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.AT_MOST);
        header.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }
}
