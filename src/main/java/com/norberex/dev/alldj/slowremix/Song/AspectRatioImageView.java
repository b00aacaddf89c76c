/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio inside a bounding box. The box
 * starts as the measure-spec sizes minus padding. It can be lowered to a fraction of a chosen
 * ancestor's size. The aspectRatioFlags attribute picks whether the width, the height or both are
 * fixed to that box, and the other side follows from the drawable's intrinsic proportions. All
 * settings are read from XML attributes in the constructor and are final.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * This {@link ImageView} provides a method to scale the drawable to an aspect ratio that is
 * (optionally) specified in reference to another view.
 * @see R.styleable#AspectRatioImageView
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Bit 1 of aspectRatioFlags. When only this bit is set, the width spec is kept and the height
     * is derived from it.
     */
    private final boolean useWidthRatio;
    /**
     * Bit 2 of aspectRatioFlags. When only this bit is set, the height spec is kept and the width
     * is derived; with both bits set (value 3), the drawable is fitted inside both limits.
     */
    private final boolean useHeightRatio;

    /**
     * Id of the ancestor whose size, times widthRatio and heightRatio, may cap the limits.
     * View.NO_ID, the default, skips that step.
     */
    private final int targetViewId;
    /**
     * Fractions of the target ancestor's width and height. Both default to 1, and when both are 1
     * the ancestor lookup is skipped entirely.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        this.useWidthRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 1) == 1;
        this.useHeightRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 2) == 2;

        this.targetViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // The TypedArray goes back to the system pool here, so every attribute must be read before
        // this line.
        typedArray.recycle();
    }

    /**
     * Builds a content-size limit, may lower it from the target ancestor, then passes EXACTLY
     * specs built from the drawable's proportions to ImageView. Any case it does not handle falls
     * back to the original specs.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onMeasure(int origWidthMeasureSpec, int origHeightMeasureSpec) {
        //noinspection UnusedDeclaration
        final int modeWidth = MeasureSpec.getMode(origWidthMeasureSpec);
        //noinspection UnusedDeclaration
        final int modeHeight = MeasureSpec.getMode(origHeightMeasureSpec);
        //noinspection UnusedDeclaration
        final int sizeWidth = MeasureSpec.getSize(origWidthMeasureSpec);
        //noinspection UnusedDeclaration
        final int sizeHeight = MeasureSpec.getSize(origHeightMeasureSpec);

        final int calcPadding = getPaddingLeft() + getPaddingRight();
        final int vertPadding = getPaddingTop() + getPaddingBottom();
        // Limits are content sizes: padding is removed here and added back when the final spec is
        // built.
        double calcMaxWidth = MeasureSpec.getSize(origWidthMeasureSpec) - calcPadding;
        double calcMaxHeight = MeasureSpec.getSize(origHeightMeasureSpec) - vertPadding;

        // optionally, calculate max width/height based on our preference
        // relative to containing view
        if (targetViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // The walk ends at the root, whose parent is the window's and not a View.
            ViewParent parent = getParent();
            // Only the nearest ancestor with the target id is used. If none matches before the
            // root, the limits stay as they are.
            while (parent instanceof View) {
                final View ancestor = (View) parent;
                if (ancestor.getId() == targetViewId) {
                    final ViewGroup.LayoutParams params = ancestor.getLayoutParams();
                    if (params != null) {
                        // A positive layout width is a fixed size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so in those cases the ancestor's last
                        // measured width is used. Example: width 600, widthRatio 0.5 and
                        // horizontal padding 20 give 280.
                        double fixedWidth = (params.width > 0 ? params.width
                                : ancestor.getMeasuredWidth()) * widthRatio - calcPadding;
                        double fixedHeight;
                        if (params.height > 0) {
                            fixedHeight = params.height * heightRatio - vertPadding;
                        } else {
                            fixedHeight = ancestor.getMeasuredHeight() * heightRatio - vertPadding;
                        }
                        // The target can only lower a limit, never raise it. A result of zero or
                        // below, such as from an ancestor not yet measured, is ignored.
                        if (fixedWidth > 0 && calcMaxWidth > fixedWidth) {
                            calcMaxWidth = fixedWidth;
                        }
                        if (fixedHeight > 0 && calcMaxHeight > fixedHeight) {
                            calcMaxHeight = fixedHeight;
                        }
                    }
                    // The loop stops at the first matching ancestor even when that ancestor has no
                    // layout params.
                    break;
                }

                parent = ancestor.getParent();
            }
        }

        // ImageView measures with the original specs in these cases: there is no drawable, neither
        // flag is set, or the needed intrinsic size is not positive (drawables without an
        // intrinsic size report -1).
        final Drawable d = getDrawable();
        if (d != null) {
            if (useWidthRatio && useHeightRatio) {
                final double width = d.getIntrinsicWidth();
                final double height = d.getIntrinsicHeight();
                if (width > 0 && height > 0) {
                    // Math.abs keeps the scale positive when padding exceeds the spec size and the
                    // limit has gone negative.
                    final double ratioX = Math.abs(calcMaxWidth / width);
                    final double ratioY = Math.abs(calcMaxHeight / height);

                    // The smaller factor makes the drawable fit both limits. Example: limits
                    // 300x400 and drawable 100x200 give ratioX 3 and ratioY 2, so the scale is 2
                    // and the result is 200x400 before padding.
                    final double adjustToScale = Math.min(ratioX, ratioY);
                    // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
                    final int widthSize = (int)(0.5 + (width * adjustToScale)) + calcPadding;
                    final int heightSize = (int)(0.5 + (height * adjustToScale)) + vertPadding;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
                }
            } else if (useWidthRatio) {
                // increase or decrease height to match our preference width
                final double width = d.getIntrinsicWidth();
                if (width > 0) {
                    final int drawableHeight = d.getIntrinsicHeight();
                    // The height follows the width limit at the drawable's proportions, and the
                    // width spec is passed on unchanged. Example: limit 300 and drawable 100x50
                    // give 150, plus vertical padding.
                    final int calcHeightSize =
                            (int)(0.5 + calcMaxWidth * drawableHeight / width) +
                            vertPadding;
                    super.onMeasure(
                            origWidthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(calcHeightSize, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
                }
            } else if (useHeightRatio) {
                // increase or decrease width to match our preference height
                final double height = d.getIntrinsicHeight();
                if (height > 0) {
                    final int drawableWidth = d.getIntrinsicWidth();
                    // The width follows the height limit in the same way, and the height spec is
                    // passed on unchanged.
                    final int calcWidthSize =
                            (int)(0.5 + calcMaxHeight * drawableWidth / height) +
                            calcPadding;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(calcWidthSize, MeasureSpec.EXACTLY),
                            origHeightMeasureSpec);
                } else {
                    super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
                }
            } else {
                super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
            }
        } else {
            super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
        }
    }
}
