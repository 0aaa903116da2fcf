/*
 * Sizes an ImageView so that its drawable keeps its intrinsic proportions while fitting the space
 * it is offered, and that space can be further capped by a fraction of a chosen ancestor's size.
 * The constructor reads the layout attributes once into final fields. Each onMeasure pass then
 * works out the content box, shrinks it against the ancestor, picks a branch by the adjust flags
 * and hands exact measure specs to ImageView.onMeasure.
 */
package com.zenreVex.persibantheme;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * <p>An {@link ImageView} with aspect ratio unchanged.</p>
 */

public class AspectRatioImageView extends ImageView {
	/**
	 * When this flag is set alone, the offered width spec is kept and the height is derived from
	 * it, so the flag names the axis that drives the other.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Id of an ancestor whose size, scaled by widthRatio and heightRatio, caps the content box;
	 * the default of -1 turns the cap off.
	 */
	private final int ratioViewId;
	/**
	 * Both ratios default to 1, and when both are 1 the ancestor lookup is skipped even if an id
	 * is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Every attribute is read before recycle, because the TypedArray may not be used once it
		// has been recycled.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// the adjustment flags: bit 1 = width, bit 2 = height
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int padding_h = getPaddingLeft() + getPaddingRight();
		int padding_v = getPaddingTop() + getPaddingBottom();
		// Content box excluding padding; it is negative when padding exceeds the offered size. An
		// unspecified size sets no limit.
		double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - padding_h;
		double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - padding_v;

		// Walks up the parents until it leaves the View tree and uses only the first ancestor with
		// the id. Example: the ancestor is 1000 px wide, widthRatio is 0.5 and padding_h is 20, so
		// w = 480, which lowers maxWidth only if maxWidth was larger; results that are not
		// positive are ignored.
		if (ratioViewId != -1 && (widthRatio != 1d || heightRatio != 1d)) {
			ViewParent v = getParent();
			while (v instanceof View) {
				if (((View) v).getId() == ratioViewId) {
					ViewGroup.LayoutParams lp = ((View) v).getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed pixel size; otherwise the ancestor's
						// last recorded measured width is used.
						double viewWidth = (lp.width > 0) ? lp.width : ((View) v).getMeasuredWidth();
						double viewHeight = (lp.height > 0) ? lp.height : ((View) v).getMeasuredHeight();
						double w = viewWidth * widthRatio - padding_h;
						double h = viewHeight * heightRatio - padding_v;
						if (w > 0 && maxWidth > w) maxWidth = w;
						if (h > 0 && maxHeight > h) maxHeight = h;
					}
					break;
				}
				v = v.getParent();
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, and with no limit on either axis
				// there is nothing to fit, so the normal measure is used.
				if (intrinsicWidth > 0 && intrinsicHeight > 0 && !Double.isInfinite(Math.min(maxWidth, maxHeight))) {
					// Takes the smaller scale so both axes fit. Example: maxWidth 400, maxHeight
					// 300 and a 200x100 drawable give scales 2 and 3, so 2 is used and the content
					// becomes 400x200; an infinite bound never wins the min.
					double ratio = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
					// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
					int measuredWidth = (int)(intrinsicWidth * ratio + 0.5);
					int measuredHeight = (int)(intrinsicHeight * ratio + 0.5);

					// Padding is added back because measure specs cover the whole view, not only
					// the content box.
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth + padding_h, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight + padding_v, MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (adjustWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && !Double.isInfinite(maxWidth)) {
					// Example: maxWidth 300 and a 200x100 drawable give a height of 150, which is
					// fixed exactly while the width spec passes through unchanged.
					int measuredHeight = (int)(maxWidth * intrinsicHeight / intrinsicWidth + 0.5);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight + padding_v, MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (adjustHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicHeight > 0 && !Double.isInfinite(maxHeight)) {
					// Mirrors the width case: maxHeight 150 and a 200x100 drawable give a width of
					// 300.
					int measuredWidth = (int)(maxHeight * intrinsicWidth / intrinsicHeight + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth+ padding_h, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
