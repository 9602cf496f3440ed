package com.obmeren.twicebdz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView layout with the following options:
 * <ul>
 *   <li>fitWidth: resizes the height of the ImageView to match the intrinsic
 *       aspect ratio of its image while keeping the width as provided by the
 *       containing view.
 *   <li>fitHeight: resizes the width of the ImageView to match the intrinsic
 *       aspect ratio of its image while keeping the height as provided by the
 *       containing view.
 *   <li>parentId + widthRatio: restricts the width to the specified ratio of
 *       the width of the ancestor view with id parentId
 *   <li>parentId + heightRatio: restricts the height to the specified ratio of
 *       the height of the ancestor view with id parentId
 * </ul>
 */
public class AspectRatioImageView extends ImageView {
    private final int parentId;
    private final boolean fitWidth, fitHeight;
    private final double widthRatio, heightRatio;
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public AspectRatioImageView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
        // The defaults View.NO_ID and 1.0 mean no ancestor limit.
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // bit 1 of the fit axis flags: fit width, bit 2: fit height
        fitWidth = (array.getInt(R.styleable.AspectRatioImageView_fit, 0)
                        & 1) == 1;
        fitHeight = (array.getInt(R.styleable.AspectRatioImageView_fit, 0)
                       & 2) == 2;
        // View.NO_ID means no ancestor was given, and onMeasure then skips the ancestor lookup
        // entirely.
        parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId,
                                   View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio,
                                1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio,
                                 1.0f);
        // All values are copied into final fields first, because the TypedArray must not be read
        // after recycle().
        array.recycle();
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // Horizontal and vertical padding are removed so the sizing math works on the content box.
        // They are added back when building the EXACTLY specs.
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // The ancestor limit applies only when an id is set and at least one ratio differs from
        // 1.0. With both ratios at 1.0 the ancestor is never looked up.
        if (parentId != View.NO_ID
            && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = getParent();
            View parentView = null;
            // Walk up the parent chain. parentView is reset after each miss, so it ends up null
            // when no ancestor has the id.
            while (parent instanceof View) {
                parentView = (View) parent;
                if (parentView.getId() == parentId) {
                    break;
                }
                parentView = null;
                parent = parent.getParent();
            }
            if (parentView != null) {
                ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                if (lp != null) {
                    // A fixed positive layout width wins over the measured width. Example:
                    // lp.width 400, widthRatio 0.5, horizontalPadding 20 gives a limit of 180.
                    double parentWidth = ((lp.width > 0) ?
                                          lp.width :
                                          parentView.getMeasuredWidth())
                                         * widthRatio - horizontalPadding;
                    double parentHeight;
                    if (lp.height > 0) {
                        parentHeight = lp.height * heightRatio - verticalPadding;
                    } else {
                        parentHeight = parentView.getMeasuredHeight()
                                       * heightRatio
                                       - verticalPadding;
                    }
                    // A limit of zero or less, such as from an ancestor not yet measured, is
                    // ignored. The limit can only shrink the size, never grow it.
                    if (parentWidth > 0.0 && width > parentWidth) {
                        width = parentWidth;
                    }
                    if (parentHeight > 0.0 && height > parentHeight) {
                        height = parentHeight;
                    }
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (fitWidth && fitHeight) {
                double dw = drawable.getIntrinsicWidth();
                double dh = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall back to default
                // measuring.
                if (dw <= 0.0 || dh <= 0.0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    // The smaller scale keeps the image inside both bounds. Example: a 300x300 box
                    // and a 600x400 image give sx 0.5, sy 0.75, s 0.5, so the content is 300x200.
                    double sx = Math.abs(width / dw);
                    double sy = Math.abs(height / dh);
                    double s = Math.min(sx, sy);
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is
                    // re-added so the exact spec covers the whole view.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)
                                                                (dw * s + 0.5)
                                                                + horizontalPadding,
                                                                MeasureSpec.
                                                                EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int)
                                                                (dh * s + 0.5)
                                                                + verticalPadding,
                                                                MeasureSpec.
                                                                EXACTLY));
                }
            } else {
                if (fitWidth) {
                    double iw = drawable.getIntrinsicWidth();
                    if (iw > 0.0) {
                        // Height follows the width. Example: width 300 and a 600x400 image give
                        // 200.
                        double targetHeight = width * drawable.getIntrinsicHeight() / iw;
                        // The width spec is passed on unchanged, so the ancestor width limit only
                        // affects the derived height.
                        super.onMeasure(widthMeasureSpec, MeasureSpec.
                                makeMeasureSpec((int) (targetHeight + 0.5)
                                                + verticalPadding,
                                                MeasureSpec.EXACTLY));
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else {
                    if (fitHeight) {
                        double ih = drawable.getIntrinsicHeight();
                        if (ih > 0.0) {
                            // Width follows the height. Example: height 200 and a 600x400 image
                            // give 300.
                            double targetWidth = height * drawable.getIntrinsicWidth() / ih;
                            super.onMeasure(MeasureSpec.
                                            makeMeasureSpec((int) (targetWidth
                                                                   + 0.5)
                                                                  + horizontalPadding,
                                                            MeasureSpec.
                                                            EXACTLY),
                                            heightMeasureSpec);
                        } else {
                            super.onMeasure(widthMeasureSpec,
                                            heightMeasureSpec);
                        }
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
