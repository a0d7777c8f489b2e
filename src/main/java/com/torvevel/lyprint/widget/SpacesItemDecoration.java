/*
 * Adds fixed padding around every RecyclerView item, either the same on all sides or separate
 * values per side.
 */
package com.torvevel.lyprint.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表项间距：每一项四周留出给定的空白
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int left, top, right, bottom;

    public SpacesItemDecoration(int space) {
        this(space, space, space, space);
    }

    public SpacesItemDecoration(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Each item gets the full offset on all four sides, so two neighbours are separated by
        // both offsets. For example, a space of 8 leaves 16 between items but 8 at the list edges.
        outRect.set(left, top, right, bottom);
    }
}
