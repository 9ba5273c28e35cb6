/*
 * Measures a RecyclerView whose size is not fixed by its parent by measuring the adapter's
 * children one at a time: sizes along the scroll axis are added up, and the cross-axis size comes
 * from the first child only. onMeasure drives the work. It seeds childSize through
 * applyDefaultSize, then calls measureChildForLayout for each position until the running total
 * reaches the available size, and finally clamps the padded total to the spec. childSize is state
 * shared across measure passes and is reset only by setOrientation. When a RecyclerView was passed
 * in with OVER_SCROLL_IF_CONTENT_SCROLLS, every measure turns its over-scroll on or off depending
 * on whether the content fits.
 */
package com.i2e1.swapp.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;

/**
 * LayoutManager that, when wrapping its contents, measures better.
 *
 * In the vertical orientation the heights of the children are summed up, while only
 * the width of the first child view is taken (and the other way round for horizontal).
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    ///////////////////////////////////////////////////////////////////////////
    // Constructors without a RecyclerView
    // recyclerView stays null here, so its uses are null-checked
    ///////////////////////////////////////////////////////////////////////////

    private final RecyclerView recyclerView; // this is to control the over-scroll mode
    /**
     * Without a RecyclerView, the over-scroll adjustment at the end of onMeasure never runs.
     */
    public MyLinearLayoutManager(Context context) {
        super(context);
        recyclerView = null;
    }

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        recyclerView = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////

    private boolean skipChildMeasure;
    // To keep the child's width and height measured
    private final int[] childSize = new int[2];

    /**
     * Placeholder child extent along the scroll axis, used by applyDefaultSize before any child
     * has been measured; nothing in this class changes it.
     */
    private int defaultSize = 100;
    /**
     * Over-scroll mode read from the RecyclerView at construction; only
     * OVER_SCROLL_IF_CONTENT_SCROLLS enables the adjustment in onMeasure, which changes the view's
     * mode but never this field.
     */
    private int overScrollMode = View.OVER_SCROLL_ALWAYS;
    /**
     * Reflective handle to the mInsetsDirty field of RecyclerView.LayoutParams, shared by all
     * instances and looked up on first use.
     */
    private static Field insetsDirtyField = null;
    /**
     * Switched off for the whole process after the first failed lookup or write, so the reflection
     * is not retried.
     */
    private static boolean reflectionEnabled = true;
    /**
     * Scratch rect reused for calculateItemDecorationsForChild, so measuring does not allocate one
     * per child.
     */
    private final Rect childDecorRect = new Rect();


    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Constructor
     * <p/>
     * @param recyclerView reference to the recycler view;
     * to update the over-scroll mode in some cases
     */
    public MyLinearLayoutManager(final RecyclerView recyclerView) {
        // The RecyclerView must be non-null, since its context feeds the superclass and its
        // current over-scroll mode is remembered.
        super(recyclerView.getContext());
        this.recyclerView = recyclerView;
        overScrollMode = recyclerView.getOverScrollMode();
    }

    /**
     * Constructor
     * <p/>
     * @param recyclerView reference to the recycler view
     * @param orientation orientation of the views
     * @param reverseLayout should layout be reversed or not
     */
    public MyLinearLayoutManager(
            final RecyclerView recyclerView,
            final int orientation,
            final boolean reverseLayout
    ) {
        super(recyclerView.getContext(), orientation, reverseLayout);
        this.recyclerView = recyclerView;
        overScrollMode = recyclerView.getOverScrollMode();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overrides
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onMeasure(
            final RecyclerView.Recycler recycler,
            final RecyclerView.State state,
            final int widthSpec,
            final int heightSpec
    ) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);


        // "Defined" means the parent imposes a bound (AT_MOST or EXACTLY); "has...MeasureSpec"
        // means that size is fixed exactly.
        final boolean widthDefined = widthMode != View.MeasureSpec.UNSPECIFIED;
        final boolean heightDefined = heightMode != View.MeasureSpec.UNSPECIFIED;
        final boolean hasWidthMeasureSpec = widthMode == View.MeasureSpec.EXACTLY;
        final boolean hasHeightMeasureSpec = heightMode == View.MeasureSpec.EXACTLY;

        // Zero size with no limit, given to the scroll axis so each child reports its natural
        // length.
        final int unspecifiedSpec = MyLinearLayoutManager.unspecifiedMeasureSpec();
        // Running totals: the sum along the scroll axis and the first child's size across it.
        int width = 0, height = 0;

        // skip the custom measuring if we have fixed dimensions for this layout
        if (hasWidthMeasureSpec && hasHeightMeasureSpec) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }


        final boolean isVertical = this.getOrientation() == LinearLayoutManager.VERTICAL;
        // Seeds childSize only while it is still 0x0, so a position that is not measured below
        // still adds a non-zero amount; e.g. vertical with widthSize 300 gives childSize {300,
        // 100}.
        applyDefaultSize(widthSize, heightSize, isVertical);

        // Drops the recycler's scrap views before positions are fetched one by one below.
        recycler.clear();

        // Positions at or beyond the state's item count are not measured, but the loop still
        // counts them using the last value in childSize.
        final int stateItemCount = state.getItemCount();
        final int adapterItemCount = this.getItemCount();

        // childSize keeps the previous child's size (or the default) whenever a position is
        // skipped or cannot be fetched, so such positions count as copies of it.
        for (int i = 0; i < adapterItemCount; i++) {
            if (isVertical) {
                if (!this.skipChildMeasure && i < stateItemCount) {
                    this.measureChildForLayout(recycler, i, widthSize, unspecifiedSpec, childSize);
                }


                height += childSize[1]; // add the height
                if (i == 0) {
                    width = childSize[0]; // only cater for the first child's width
                }

                // Stops once the stacked heights reach a bounded height, since the clamp below
                // caps the result anyway; e.g. heightSize 500 with 120px rows breaks after the
                // fifth row, at 600.
                if (heightDefined && height >= heightSize) {
                    break;
                }

            } else {
                if (!this.skipChildMeasure && i < stateItemCount) {
                    this.measureChildForLayout(recycler, i, unspecifiedSpec, heightSize, childSize);
                }

                // Mirror of the vertical branch: widths are summed, the height comes from the
                // first child, and the loop stops once width reaches a bounded widthSize.
                width += childSize[0];
                if (i == 0) {
                    height = childSize[1];
                }

                if (widthDefined && width >= widthSize) {
                    break;
                }
            }
        }


        // determine the size of this view
        int finalWidth;
        if (hasWidthMeasureSpec) {
            finalWidth = widthSize;
        } else {
            // Content width plus this layout's padding, capped only under AT_MOST, because EXACTLY
            // is handled above and UNSPECIFIED has no bound; e.g. 280 + 16 + 16 under AT_MOST 300
            // gives 300.
            finalWidth = width + this.getPaddingLeft() + this.getPaddingRight();

            if (widthDefined) {
                finalWidth = Math.min(finalWidth, widthSize);
            }
        }

        int finalHeight;
        if (hasHeightMeasureSpec) {
            finalHeight = heightSize;
        } else {
            // e.g. three 100px rows plus 8 + 8 padding give 316; under AT_MOST 500 that stays 316,
            // while under UNSPECIFIED nothing caps it.
            finalHeight = height + this.getPaddingTop() + this.getPaddingBottom();

            if (heightDefined) {
                finalHeight = Math.min(finalHeight, heightSize);
            }
        }

        this.setMeasuredDimension(finalWidth, finalHeight);

        // Applies only when a RecyclerView was supplied and its mode at construction was
        // OVER_SCROLL_IF_CONTENT_SCROLLS.
        if (recyclerView != null && overScrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS) {
            // all content fits within the bounds
            final boolean contentFits = (isVertical && (!heightDefined || finalHeight < heightSize))
                    || (!isVertical && (!widthDefined || finalWidth < widthSize));

            // e.g. vertical under AT_MOST 500: a finalHeight of 316 turns over-scroll off, while a
            // height clamped to exactly 500 turns it on, because the check needs strictly less
            // than the bound.
            recyclerView.setOverScrollMode(
                    contentFits ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_ALWAYS);
        }
    }

    /**
     * Set default size for this measure if the childSize is not set.
     * <p/>
     *
     * @param widthSize   available width
     * @param heightSize  available height
     * @param isVertical  check if LinearLayoutManager current scroll direction is vertical or not
     */
    private void applyDefaultSize(final int widthSize,
                                  final int heightSize,
                                  final boolean isVertical
    ) {
        // Only an all-zero childSize counts as unset, so the default is applied on the first
        // measure and after an orientation change; later passes start from the last measured
        // child.
        if (childSize[0] == 0 && childSize[1] == 0) {
            if (isVertical) {
                childSize[0] = widthSize;
                childSize[1] = defaultSize;
            } else {
                childSize[0] = defaultSize;
                childSize[1] = heightSize;
            }
        }
    }


    @Override
    public void setOrientation(final int orientation) {
        // The null check matters if the superclass constructor calls this override, because this
        // class's field initialisers have not run at that point. Resetting to 0x0 makes the next
        // onMeasure reapply the default for the new axis.
        if (childSize != null && this.getOrientation() != orientation) {
            childSize[0] = 0;
            childSize[1] = 0;
        }
        super.setOrientation(orientation);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helper Methods
    ///////////////////////////////////////////////////////////////////////////

    public static int unspecifiedMeasureSpec() {
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    private void measureChildForLayout(final RecyclerView.Recycler recycler,
                                       final int position,
                                       final int widthSpec,
                                       final int heightSpec,
                                       final int[] bounds
    ) {
        View view;
        try {
            // Positions the recycler cannot supply are skipped, and bounds is left untouched so
            // the caller reuses the previous size.
            view = recycler.getViewForPosition(position);
        } catch (final IndexOutOfBoundsException ignored) {
            return;
        }

        final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();

        // view padding
        final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();

        // view margin
        final int horizontalMargin = params.leftMargin + params.rightMargin;
        final int verticalMargin = params.topMargin + params.bottomMargin;

        // view decoration
        MyLinearLayoutManager.forceInsetsDirty(params);
        this.calculateItemDecorationsForChild(view, childDecorRect);
        final int horizontalDecorations = this.getRightDecorationWidth(view) + this.getLeftDecorationWidth(view);
        final int verticalDecorations = this.getTopDecorationHeight(view) + this.getBottomDecorationHeight(view);

        // the actual columnWidthMeasureSpec will have padding, margin and item decoration
        final int columnWidthMeasureSpec = RecyclerView.LayoutManager.getChildMeasureSpec(
                widthSpec,
                (horizontalPadding + horizontalMargin + horizontalDecorations),
                params.width,
                this.canScrollHorizontally()
        );

        // the actual rowHeightMeasureSpec will have padding, margin and item decoration
        final int rowHeightMeasureSpec = RecyclerView.LayoutManager.getChildMeasureSpec(
                heightSpec,
                (verticalPadding + verticalMargin + verticalDecorations),
                params.height,
                this.canScrollVertically()
        );

        view.measure(columnWidthMeasureSpec, rowHeightMeasureSpec);

        // calculate the child size after measure
        bounds[0] = this.getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin;
        bounds[1] = this.getDecoratedMeasuredHeight(view) + params.bottomMargin + params.topMargin;

        // Marked dirty again so the real layout pass recalculates insets instead of reusing the
        // ones computed for this measurement.
        MyLinearLayoutManager.forceInsetsDirty(params);

        // Hands the view back to the recycler so the following layout can reuse it.
        recycler.recycleView(view);
    }

    /**
     * Marks the insets of the given params as dirty (via reflection), so that the
     * item decorations are calculated again.
     *
     * @param params the view parameters
     */
    private static void forceInsetsDirty(final RecyclerView.LayoutParams params) {
        if (MyLinearLayoutManager.reflectionEnabled) {
            try {
                if (MyLinearLayoutManager.insetsDirtyField == null) {
                    // Looked up once and cached statically; setAccessible is needed because the
                    // field is not public.
                    MyLinearLayoutManager.insetsDirtyField = RecyclerView.LayoutParams.class
                            .getDeclaredField("mInsetsDirty");
                    MyLinearLayoutManager.insetsDirtyField.setAccessible(true);
                }

                MyLinearLayoutManager.insetsDirtyField.set(params, true);
            } catch (final NoSuchFieldException | IllegalAccessException e) {
                // A missing or inaccessible field turns the reflection off for good, and measuring
                // goes on with whatever insets are cached.
                MyLinearLayoutManager.disableReflection();
            }
        }
    }

    private static void disableReflection() {
        MyLinearLayoutManager.reflectionEnabled = false;
    }


}
