/*
 * Offers two view helpers: a hit test of a touch event against a rectangle, with coordinates
 * truncated to ints, and the sum of a view's vertical padding.
 */
package me.saket.cascade;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public final class HeightAnimatableViewFlipperKt {
	static final boolean contains(Rect rect, MotionEvent event) {
		return rect.contains((int)event.getX(), (int)event.getY());
	}

	static final int getVerticalPadding(View view) {
		return view.getPaddingTop() + view.getPaddingBottom();
	}
}
