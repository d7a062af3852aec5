/*
 * Sizes an ImageView to its drawable's natural proportions along the axes picked by a bitmask
 * attribute, and can cap the room it works with to a fraction of a chosen ancestor's size. The
 * constructor reads the attributes once into final fields. onMeasure then takes the content space
 * (spec size minus padding), shrinks it by the ancestor cap, and turns it into EXACTLY specs that
 * it passes to ImageView's own measuring.
 */
package com.mivorio.dev476632.app654257;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final int ratioParentId;

	private final boolean keepWidthRatio;
	private final boolean keepHeightRatio;

	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit 0 keeps the width ratio, bit 1 keeps the height ratio
		final int keepRatioMask = styledAttributes.getInt(R.styleable.AspectRatioImageView_aspectMode, 0);

		// A mask of 3 sets both flags, 1 sets width only and 2 sets height only; 0, the default,
		// leaves both off, so onMeasure defers to ImageView.
		keepWidthRatio = (keepRatioMask & 0x01) == 0x01;
		keepHeightRatio = (keepRatioMask & 0x02) == 0x02;

		// NO_ID means no ancestor cap is applied.
		ratioParentId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);

		// Both ratios default to 1, and onMeasure skips the ancestor cap when both are still 1,
		// even if a ratio parent id is set.
		widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		styledAttributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();
		double totalRatioWidth = MeasureSpec.getSize(widthMeasureSpec)
				- paddingWidth;
		double totalRatioHeight = MeasureSpec.getSize(heightMeasureSpec)
				- paddingHeight;

		// Walks up the parents to the first ancestor with the matching id. That ancestor's fixed
		// layout size is used when positive; otherwise its measured size from an earlier pass is
		// used. The cap only shrinks the space, and only when it is positive. Example: ancestor
		// 1000 px wide, widthRatio 0.5, horizontal padding 20 gives a cap of 480, so a spec of 700
		// (680 of content) drops to 480.
		if (ratioParentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			// The top of the hierarchy is a ViewParent that is not a View
			ViewParent parent = getParent();
			while (parent instanceof View) {
				final View ancestor = (View) parent;
				if (ancestor.getId() == ratioParentId) {
					ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
					if (lp != null) {
						double ratioWidth = lp.width > 0 ? lp.width
								: ancestor.getMeasuredWidth();
						ratioWidth = ratioWidth * widthRatio - paddingWidth;

						double ratioHeight = lp.height > 0 ? lp.height
								: ancestor.getMeasuredHeight();
						ratioHeight = ratioHeight * heightRatio - paddingHeight;

						if ((ratioWidth > 0) && (totalRatioWidth > ratioWidth)) {
							totalRatioWidth = ratioWidth;
						}

						if ((ratioHeight > 0)
								&& (totalRatioHeight > ratioHeight)) {
							totalRatioHeight = ratioHeight;
						}
					}
					// The walk stops at the first id match, even when that ancestor has no layout
					// params and so gives no cap.
					break;
				} else {
					parent = ancestor.getParent();
				}
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (keepWidthRatio && keepHeightRatio) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so they are measured as a plain
				// ImageView.
				if ((intrinsicWidth <= 0) || (intrinsicHeight <= 0)) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// These locals are scale factors and hide the ancestor-ratio fields of the
					// same names. Math.abs keeps them non-negative when padding is larger than the
					// spec size.
					final double widthRatio = Math.abs(totalRatioWidth
							/ intrinsicWidth);
					final double heightRatio = Math.abs(totalRatioHeight
							/ intrinsicHeight);
					// The smaller factor makes the image fit both axes. Example: room of 480x300
					// and an intrinsic size of 200x100 give factors 2.4 and 3. With 2.4 the result
					// is 480x240 plus padding; the +0.5 rounds to the nearest pixel.
					final double minRatio = Math.min(widthRatio, heightRatio);
					super.onMeasure(
							MeasureSpec
									.makeMeasureSpec(
											(int) ((intrinsicWidth * minRatio)+0.5) + paddingWidth,
											MeasureSpec.EXACTLY),
							MeasureSpec
									.makeMeasureSpec(
											(int) ((intrinsicHeight * minRatio)+0.5) + paddingHeight,
											MeasureSpec.EXACTLY));
				}
			} else if (keepWidthRatio) {
				// Only the height is derived; the width spec passes through unchanged, so the
				// ancestor cap on width only shapes the height. Example: 480 px of content width
				// and a 200x100 drawable give a height of 240 plus padding.
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					final double intrinsicHeight = drawable
							.getIntrinsicHeight();
					super.onMeasure(widthMeasureSpec, MeasureSpec
							.makeMeasureSpec((int) ((intrinsicHeight
									* totalRatioWidth / intrinsicWidth)+0.5) + paddingHeight,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (keepHeightRatio) {
				// Mirror of the width case: the width comes from the available height scaled by
				// the drawable's width-to-height ratio, and the height spec passes through.
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					final double intrinsicWidth = drawable.getIntrinsicWidth();
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) ((intrinsicWidth * totalRatioHeight / intrinsicHeight)+0.5)
									+ paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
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
