/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, optionally capping the available
 * space at a fraction of a chosen ancestor's size. The constructor reads the fit bits, the
 * ancestor id and the two ratios once into final fields. onMeasure first computes the content
 * space from the incoming specs minus padding and shrinks it to the ancestor cap. It then picks
 * one of three scaling modes and hands EXACTLY specs to the superclass, or the original specs when
 * no mode applies.
 */
package com.mivavan.app478937;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		// read styled attributes (indices: 0 fit flags, 1 height ratio,
		// 2 parent view id, 3 width ratio)
		final TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// The fit attribute is a bit set: bit 1 enables width fitting and bit 2 height fitting, so
		// a value of 3 sets both flags.
		fitWidth = (attributes.getInt(0, 0) & 1) == 1;
		fitHeight = (attributes.getInt(0, 0) & 2) == 2;
		// -1 means no ancestor is named, which skips the ancestor cap in onMeasure.
		parentViewId = attributes.getResourceId(2, -1);
		// Ratios default to 1.0, and when both are 1.0 the ancestor cap is skipped even if an
		// ancestor id is set.
		widthRatio = attributes.getFloat(3, 1.0f);
		heightRatio = attributes.getFloat(1, 1.0f);
		// The array is recycled only after every value has been copied into the fields, because it
		// can't be read once recycled.
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View parent;
		ViewGroup.LayoutParams layout;
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// Content space is the spec size minus padding, taken whatever the spec mode is; it can go
		// negative when padding exceeds the spec.
		double maxExpandedWidth = MeasureSpec.getSize(widthMeasureSpec)
				- paddingWidth;
		double maxExpandedHeight = MeasureSpec.getSize(heightMeasureSpec)
				- paddingHeight;

		// limit the size to a share of the given ancestor view
		if ((parentViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// Walks up the hierarchy until an ancestor's id matches; parent ends as null when no
			// match is found or a parent that isn't a View is reached.
			parent = (getParent() instanceof View) ? (View) getParent() : null;
			while (parent != null) {
				if (parent.getId() == parentViewId) {
					break;
				} else {
					parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
				}
			}
			if (parent != null) {
				layout = parent.getLayoutParams();
				if (layout != null) {
					// A positive fixed layout width is used directly; MATCH_PARENT and
					// WRAP_CONTENT are negative constants, so those fall back to the measured
					// width. For example, an ancestor 400 wide with ratio 0.5 and 20 padding gives
					// 180.
					double parentViewWidth = (layout.width >  0) ?
							layout.width : parent.getMeasuredWidth();
					parentViewWidth =  (parentViewWidth * widthRatio) - paddingWidth;
					double parentViewHeight = (layout.height >
							0) ? layout.height : parent.getMeasuredHeight();
					parentViewHeight = (parentViewHeight * heightRatio) - paddingHeight;
					// The cap only shrinks the space and is ignored when it comes out
					// non-positive; for example, 280 available against a 180 cap becomes 180.
					if ((parentViewWidth > 0) && (maxExpandedWidth > parentViewWidth)) {
						maxExpandedWidth = parentViewWidth;
					}
					if ((parentViewHeight > 0) && (maxExpandedHeight > parentViewHeight)) {
						maxExpandedHeight = parentViewHeight;
					}
				}
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (fitWidth && fitHeight) {
				// image needs to fill all available space
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();
				if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
					// Scaling by the smaller factor keeps the ratio and fits both axes: 200x300
					// available with a 100x50 drawable gives scales 2 and 6, so 2 is used and the
					// result is 200x100 plus padding. abs keeps the factors non-negative when the
					// content space is negative, and +0.5 rounds to the nearest pixel.
					double scaleX = Math.abs(maxExpandedWidth / intrinsicWidth);
					double scaleY = Math.abs(maxExpandedHeight
							/ intrinsicHeight);
					double scaleDown = Math.min(scaleX, scaleY);
					final int width = (int) (intrinsicWidth * scaleDown + 0.5)
							+ paddingWidth;
					final int height = (int) (intrinsicHeight * scaleDown + 0.5)
							+ paddingHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							height, MeasureSpec.EXACTLY));
				} else {
					// A drawable with no positive intrinsic size has no ratio to keep, so default
					// measuring is used.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitWidth) {
				// image's width needs to fill all available space
				final double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// The height follows the content width times the drawable's height-to-width
					// ratio; for example, 300 available with a 600x400 drawable gives 200 plus
					// padding. The width spec is passed on unchanged, so the ancestor cap on width
					// only affects the computed height.
					final int height = (int) (maxExpandedWidth
							* d.getIntrinsicHeight() / intrinsicWidth + 0.5)
							+ paddingHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec
							.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (fitHeight) {
				// image's height needs to fill all available space
				final double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// Mirrors the width case: the width is derived from the content height times
					// the drawable's width-to-height ratio, and the height spec is passed on
					// unchanged.
					final int width = (int) (maxExpandedHeight
							* d.getIntrinsicWidth() / intrinsicHeight + 0.5)
							+ paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width,
							MeasureSpec.EXACTLY), heightMeasureSpec);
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
