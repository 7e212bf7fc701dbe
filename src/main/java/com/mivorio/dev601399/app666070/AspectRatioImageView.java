/*
 * An image view that picks its own measured size so the box follows the drawable's intrinsic
 * aspect ratio. The constructor reads a mode bit set, an optional ancestor id and two ratio
 * factors from styled attributes. onMeasure first shrinks the usable content area to a scaled size
 * of a matching ancestor. It then derives height from width, width from height, or both so the
 * whole drawable fits, and hands EXACTLY specs to the normal ImageView measurement. With no
 * drawable, no mode, or an intrinsic size that is not positive, the incoming specs pass through
 * unchanged.
 */
package com.mivorio.dev601399.app666070;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Id of the ancestor whose size caps this view; -1 turns the cap off.
     */
    private final int parentId;

    private final boolean useWidthForHeight;
    private final boolean useHeightForWidth;

    /**
     * Factors applied to the ancestor's size; both default to 1, and with both at 1 the ancestor
     * is never looked up.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The mode is a bit set. Bit 1 means width drives height, bit 2 means height drives
        // width, and the value 3 fits the whole drawable.
        this.useWidthForHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        this.useHeightForWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioParent, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioWidth, 1F);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioHeight, 1F);

        // The TypedArray must not be read after recycle, so every attribute is copied into a field
        // first.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int widthMode = MeasureSpec.getMode(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        int widthSize = MeasureSpec.getSize(widthSpec);
        int heightSize = MeasureSpec.getSize(heightSpec);

        int wPad = getPaddingLeft() + getPaddingRight();
        int hPad = getPaddingTop() + getPaddingBottom();
        // Content sizes without padding, in double so the ratio math keeps fractions until the
        // final rounding.
        double iw = MeasureSpec.getSize(widthSpec) - wPad;
        double ih = MeasureSpec.getSize(heightSpec) - hPad;

        // See if we should consider using a parent's scale
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Traverse the parents to find one with the appropriate ID value
            View ancestor = (View)getParent();
            while (ancestor != null) {
                if (ancestor.getId() == parentId) {
                    // Got it
                    ViewGroup.LayoutParams params = ancestor.getLayoutParams();
                    if (params != null) {
                        double ancestorW = 0, ancestorH = 0;
                        // Only a positive value is an explicit pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative and fall back to the ancestor's last measured
                        // size. Example: measured width 1000, widthRatio 0.5, wPad 20 gives 480.
                        if (params.width > 0)
                            ancestorW = params.width * widthRatio - wPad;
                        else
                            ancestorW = ancestor.getMeasuredWidth() * widthRatio - wPad;
                        if (params.height > 0)
                            ancestorH = params.height * heightRatio - hPad;
                        else
                            ancestorH = ancestor.getMeasuredHeight() * heightRatio - hPad;

                        // The cap can only shrink the space: with iw 700 and ancestorW 480, iw
                        // becomes 480. A result of zero or less is ignored.
                        if (ancestorW > 0 && iw > ancestorW)
                            iw = ancestorW;
                        if (ancestorH > 0 && ih > ancestorH)
                            ih = ancestorH;
                    }

                    // The walk stops at the first ancestor with the id, even when it has no layout
                    // params.
                    break;
                }
                // The root's parent is not a View, so the walk ends there.
                ancestor = ancestor.getParent() instanceof View ? (View)ancestor.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (useWidthForHeight && useHeightForWidth) {
                // Full fit
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // Example: iw 400, ih 300 and a 200x100 drawable give scales 2 and 3. The
                    // smaller one, 2, yields 400x200 plus padding.
                    double widthScale = Math.abs(iw / drawableWidth);
                    double heightScale = Math.abs(ih / drawableHeight);
                    double scale = Math.min(widthScale, heightScale);
                    iw = (int)(drawableWidth * scale + 0.5D) + wPad;
                    ih = (int)(drawableHeight * scale + 0.5D) + hPad;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)iw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)ih, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else if (useWidthForHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    double drawableHeight = drawable.getIntrinsicHeight();
                    // iw now holds the derived height. Example: width 300 and a 200x100 drawable
                    // give 150, rounded, plus hPad. The width spec is passed on untouched.
                    iw = iw * drawableHeight / drawableWidth;
                    super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec((int)(iw + 0.5D) + hPad, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else if (useHeightForWidth) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    double drawableWidth = drawable.getIntrinsicWidth();
                    // ih now holds the derived width. Example: height 300 and a 100x200 drawable
                    // give 150, rounded, plus wPad.
                    ih = ih * drawableWidth / drawableHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(ih + 0.5D) + wPad, MeasureSpec.EXACTLY), heightSpec);
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else {
                super.onMeasure(widthSpec, heightSpec);
            }
        } else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
