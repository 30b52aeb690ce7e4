/*
 * Sizes an ImageView to its drawable's aspect ratio, optionally shrinking the space it may use to
 * a fraction of a chosen ancestor's size. The constructor reads the layout attributes once into
 * final fields. Each onMeasure pass subtracts padding from the offered sizes, applies the ancestor
 * cap, and then passes EXACTLY specs to ImageView's own measuring. The incoming specs pass through
 * unchanged when there is no drawable, when no adjust bit is set, or when the intrinsic size on
 * the needed side is not positive.
 */
package com.draderen.avamaxalbumoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean widthAdjust;
    private final boolean heightAdjust;
    private final int parentId;
    /**
     * Fractions of the referenced ancestor's width and height, both 1.0 by default. When both are
     * exactly 1.0 the ancestor is never looked up, even if parentId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * This constructor is used for XML inflation and passes defStyle 0, so no default style
     * attribute is applied.
     */
    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
        // Attribute 0 is a bit mask: bit 1 sets the height from the width, bit 2 sets the width
        // from the height, and both together fit the whole drawable. The indices follow the order
        // of R.styleable.AspectRatioImageView.
        this.widthAdjust = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        this.heightAdjust = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // NO_ID means no ancestor is referenced, and it turns off the cap below.
        this.parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The values are copied into the fields before recycle, because a TypedArray must not be
        // read after it has been recycled.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Available sizes leave out padding and can go negative when padding exceeds the offered
        // size. The padding is added back when the final specs are built.
        double availableWidth = widthSize - horizontalPadding;
        double availableHeight = heightSize - verticalPadding;
        // Limit the available size to a fraction of the referenced ancestor's size
        if (this.parentId != View.NO_ID && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
            ViewParent parent = getParent();
            while (true) {
                // Walks up the tree and stops at the first ancestor whose id matches, or when
                // there are no more parent views (the window root's parent is not a View).
                View view = parent instanceof View ? (View) parent : null;
                if (view == null) {
                    break;
                } else if (view.getId() == this.parentId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        int parentWidth = layoutParams.width;
                        // WRAP_CONTENT and MATCH_PARENT are negative constants, so in those cases
                        // the ancestor's measured width is used. That width is 0 until the
                        // ancestor has been measured, and the check below ignores a cap of 0 or
                        // less.
                        if (parentWidth <= 0) {
                            parentWidth = view.getMeasuredWidth();
                        }
                        // Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
                        // horizontal padding gives maxWidth 480. An offered 900 px of usable width
                        // then shrinks to 480.
                        double maxWidth = (parentWidth * this.widthRatio) - horizontalPadding;
                        int parentHeight = layoutParams.height;
                        double maxHeight;
                        if (parentHeight > 0) {
                            maxHeight = (parentHeight * this.heightRatio) - verticalPadding;
                        } else {
                            maxHeight = (view.getMeasuredHeight() * this.heightRatio) - verticalPadding;
                        }
                        if (maxWidth > 0.0d && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                        if (maxHeight > 0.0d && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                    }
                    break;
                } else {
                    parent = view.getParent();
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (this.widthAdjust && this.heightAdjust) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // The smaller scale keeps the whole drawable inside both limits. A 400x200
                // drawable in 300x300 of space gives scales 0.75 and 1.5, so 0.75 is used and the
                // content becomes 300x150. abs keeps the scale positive when padding made a size
                // negative, and adding 0.5 before the int cast rounds to the nearest pixel.
                double min = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                super.onMeasure(View.MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * min) + 0.5d) + horizontalPadding, MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec((int) ((intrinsicHeight * min) + 0.5d) + verticalPadding, MeasureSpec.EXACTLY));
            } else if (this.widthAdjust) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0d) {
                    // Height follows the available width: 300 px of width and a 400x200 drawable
                    // give 0.5 + 300*200/400 = 150.5, truncated to 150, plus vertical padding. The
                    // width spec passes through unchanged.
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(((int) (0.5d + (availableWidth * drawable.getIntrinsicHeight()) / intrinsicWidth)) + verticalPadding, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (this.heightAdjust) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0d) {
                    // Width follows the available height the same way: 300 px of height and a
                    // 400x200 drawable give a content width of 600 plus horizontal padding. The
                    // height spec stays as offered.
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(((int) (0.5d + (availableHeight * drawable.getIntrinsicWidth()) / intrinsicHeight)) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
