/*
 * Measures an image view from its drawable's intrinsic aspect ratio. onMeasure takes the content
 * box the parent offers, which is the spec size minus padding. It may shrink that box to a ratio
 * of the first ancestor whose id matches the referenceView attribute. It then derives one or both
 * sides from the drawable and passes EXACTLY specs to ImageView.onMeasure. The constructor reads
 * all configuration from styled attributes once, into final fields.
 */
package com.pritafen.musicforstudy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself to the aspect ratio of its drawable, optionally limited
 * to a fraction of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Bit 1 of the adjust attribute enables width adjustment and bit 2 height adjustment, so a
	 * value of 3 enables both.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Id of the ancestor to measure against; -1, the default, means none.
	 */
	private final int referenceViewId;
	/**
	 * Both ratios default to 1.0; when both stay 1.0 the ancestor search in onMeasure is skipped
	 * even if a reference view is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Every value is copied into a final field before the TypedArray is recycled, so nothing
        // reads it afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    	int measureSpecWidthMode = MeasureSpec.getMode(widthMeasureSpec);
    	int measureSpecHeightMode = MeasureSpec.getMode(heightMeasureSpec);

    	int measureSpecWidth = MeasureSpec.getSize(widthMeasureSpec);
    	int measureSpecHeight = MeasureSpec.getSize(heightMeasureSpec);

    	int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
    	int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();

    	// Content size offered by the parent; it becomes negative when padding exceeds the spec
    	// size.
    	double desiredImageWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double desiredImageHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View view = (View)getParent();
			while (view != null) {
				if (view.getId() == referenceViewId) {
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					if (layoutParams != null) {
						// An explicit positive layout size wins; MATCH_PARENT and WRAP_CONTENT are
						// negative, so they fall back to the measured size. Width 1000, widthRatio
						// 0.5 and padding 20 give a limit of 480.
						double referenceWidth = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
						double referenceHeight;

						double referenceLimitWidth = referenceWidth * widthRatio - horizontalPadding;
						if (layoutParams.height > 0) {
							referenceHeight = layoutParams.height;
						} else {
							referenceHeight = view.getMeasuredHeight();
						}
						double referenceLimitHeight = referenceHeight * heightRatio - verticalPadding;
						// Limits only shrink the desired size, and a non-positive limit is
						// ignored.
						if (referenceLimitWidth > 0 && desiredImageWidth > referenceLimitWidth)
							desiredImageWidth = referenceLimitWidth;
						if (referenceLimitHeight > 0 && desiredImageHeight > referenceLimitHeight)
							desiredImageHeight = referenceLimitHeight;
					}
					// Only the nearest matching ancestor counts; if none matches, no limit
					// applies.
					break;
				}
				view = (View)view.getParent();
			}
		}

    	Drawable d = getDrawable();

    	if (d != null) {
    		if (adjustWidth && adjustHeight) {
            	double dw = d.getIntrinsicWidth();
            	double dh = d.getIntrinsicHeight();
                // A drawable without an intrinsic size reports -1, so both sides must be positive
                // to scale.
                if (dw > 0 && dh > 0) {
                    // The smaller scale fits both sides: desired 400x300 with a 200x100 drawable
                    // gives factors 2 and 3, so 2, and an exact 400x200 plus padding.
                    double factor = Math.min(Math.abs(desiredImageWidth / dw), Math.abs(desiredImageHeight / dh));
                    super.onMeasure(
                    		MeasureSpec.makeMeasureSpec((int)((dw * factor) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                    		MeasureSpec.makeMeasureSpec((int)((dh * factor) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else {
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
    		} else if (adjustWidth) {
	        	int dw = d.getIntrinsicWidth();
                if (dw > 0) {
                    double dh = d.getIntrinsicHeight();
                    // The width spec passes through unchanged and the height follows the
                    // drawable's ratio, rounded: desired width 300 with a 200x100 drawable gives
                    // 150 plus padding.
                    int h = verticalPadding + (int)(desiredImageWidth * dh / dw + 0.5);
                	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                } else {
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
    		} else if (adjustHeight) {
	            int dh = d.getIntrinsicHeight();
                if (dh > 0) {
                    double dw = d.getIntrinsicWidth();
                    // Mirror of the width case: the height spec is kept and the width is desired
                    // height times dw/dh, rounded, plus padding.
                    int w = horizontalPadding + (int)(desiredImageHeight * dw / dh + 0.5);
                	super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
    		} else {
    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		}
    	} else {
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }
}
