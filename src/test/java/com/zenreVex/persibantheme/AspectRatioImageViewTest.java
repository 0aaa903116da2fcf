/*
 * Checks AspectRatioImageView's measuring against a 200×100 bitmap, a 2:1 ratio, for each value of
 * its adjust attribute.
 */
package com.zenreVex.persibantheme;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private AspectRatioImageView view(String adjust) {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		// Giving the bitmap the display density keeps the drawable unscaled, so its intrinsic size
		// stays 200×100.
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bitmap.setDensity(activity.getResources().getDisplayMetrics().densityDpi);
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
		return view;
	}

	@Test
	public void measuresToTheImageRatio() {
		AspectRatioImageView width = view("width");
		// With an exact width of 300 the height becomes 300 × 100 / 200 = 150, which is within the
		// 1000 limit.
		width.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());

		AspectRatioImageView both = view("width|height");
		// With both sides at most 300, the width fills 300 and the derived height of 150 fits
		// under 300.
		both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());

		// In a scrolling parent the height is not limited, so the width alone is fitted.
		both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}
}
