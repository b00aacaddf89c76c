/*
 * Adds a themed divider and extra end spacing between RecyclerView items. getItemOffsets reserves
 * room before each divided child, the divider thickness plus padding, and adds spacing at the
 * first content item and the last item. onDraw then paints the divider into the room reserved
 * before each child. Both methods decide through shouldDivide and skip position 0, so reserved
 * space and drawn dividers stay in step.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    private boolean showDividerDefault;
    /**
     * When true, the leading spacing goes to position 1 instead of 0, leaving the first item
     * outside it.
     */
    private boolean hasHeader;
    /**
     * Added before every divided child, while spacing, set to the same value here, is added only
     * at the list's start and end.
     */
    private int padding;
    private int spacing;

    /**
     * The divider comes from the theme's listDivider attribute; orientation must be
     * LinearLayout.HORIZONTAL or VERTICAL, otherwise IllegalArgumentException is thrown after the
     * drawable is already read.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final int[] attributes = new int[]{android.R.attr.listDivider};
        TypedArray a = context.obtainStyledAttributes(attrs, attributes);
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
        this.hasHeader = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = padding;
    }

    /**
     * A holder implementing Dividable decides for its own item; every other holder gets
     * showDividerDefault.
     */
    private boolean shouldDivide(View child, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(child);
        if (viewHolder instanceof Dividable) {
            Dividable dividable = (Dividable) viewHolder;
            return dividable.isDividable();
        }

        return this.showDividerDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);

        int startSpacing = 0;
        int endSpacing = 0;
        // Because of the else-if, an item that is both the first content item and the last gets
        // only the leading spacing; for example, with a header and two items, position 1 gets
        // start spacing and no end spacing.
        if (position == (this.hasHeader ? 1 : 0)) {
            startSpacing = this.spacing;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            endSpacing = this.spacing;
        }

        // Example, vertical, padding and spacing 16, divider height 1, header, ten items: position
        // 1 gets top 1+16+16=33 and bottom 0; position 9 gets top 1+16=17 and bottom 16.
        if (position > 0 && shouldDivide(view, parent)) {
            startSpacing += this.padding;
            if (this.orientation == LinearLayout.VERTICAL) {
                outRect.set(0, this.divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, this.divider.getIntrinsicHeight() + startSpacing, 0, endSpacing);
            } else {
                outRect.set(this.divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(this.divider.getIntrinsicWidth() + startSpacing, 0, endSpacing, 0);
            }
        } else {
            if (this.orientation == LinearLayout.VERTICAL) {
                outRect.set(0, startSpacing, 0, endSpacing);
            } else {
                outRect.set(startSpacing, 0, endSpacing, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (this.orientation == LinearLayout.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int count = parent.getChildCount();
            int intrinsicHeight = this.divider.getIntrinsicHeight();

            // Position 0 gets no divider, matching the offsets, while a first attached child
            // further down the list does. The divider sits in the space reserved above the
            // child's top margin.
            for (int i = 0; i < count; ++i) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDivide(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the int cast rounds a non-negative translation to the
                    // nearest pixel, so dividers follow children that are being animated.
                    int translationY = (int) (child.getTranslationY() + 0.5F);
                    int top = child.getTop() - params.topMargin + translationY;
                    int bottom = top + intrinsicHeight;
                    this.divider.setBounds(left, top, right, bottom);
                    this.divider.draw(c);
                }
            }

        } else {
            // Horizontal dividers span the parent's height inside its padding and sit just before
            // each child's left margin, in the width reserved by getItemOffsets.
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int count = parent.getChildCount();
            int intrinsicWidth = this.divider.getIntrinsicWidth();

            for (int i = 0; i < count; ++i) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDivide(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int translationX = (int) (child.getTranslationX() + 0.5F);
                    int left = child.getLeft() - params.leftMargin + translationX;
                    int right = left + intrinsicWidth;
                    this.divider.setBounds(left, top, right, bottom);
                    this.divider.draw(c);
                }
            }
        }
    }

    /**
     * Lets each view holder choose whether a divider comes before its item, overriding
     * showDividerDefault.
     */
    public interface Dividable {
        boolean isDividable();
    }
}
