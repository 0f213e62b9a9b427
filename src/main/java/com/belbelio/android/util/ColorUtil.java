/*
 * Picks contact circle colors from resources, and darkens or lightens colors by shifting the HSV
 * value component.
 */
package com.belbelio.android.util;

import android.graphics.Color;

import com.belbelio.android.R;
import com.jaltebex.VykeApplication;
import com.zalteria.sdk.android.internal.common.ZKLog;

public class ColorUtil {
	/**
	 * @param contactId
	 * @return for contact setup
	 */
	public static int getNumericContactColor(int contactId) {

		// Ids cycle through five colors; 7 gives 2, the light grey. A negative id gives a negative
		// remainder such as -3, which falls to the default green.
		int position = contactId % 5;
		ZKLog.d("getNumericContactColor", "getNumericContactColor position " + position);

		switch (position) {

			case 1:
				return makeDarkColor(Utility.getColorResource(R.color.contact_circle_green_button_color), 0.4f);
			case 2:
				return VykeApplication.getApplication().getResources().getColor(R.color.contact_circle_light_grey);
			case 3:
				return VykeApplication.getApplication().getResources().getColor(R.color.contact_circle_greyish);
			case 4:
				return makeDarkColor(Utility.getColorResource(R.color.contact_circle_green_button_color), 0.2f);
			default:
				return Utility.getColorResource(R.color.contact_circle_green_button_color);
		}
	}

	public static int makeDarkColor(int color, float brightnessReductionFactor) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		// The value component runs from 0 to 1, so 0.9 reduced by 0.4 gives 0.5; a result below
		// zero is clamped to 0.
		hsv[2] -= brightnessReductionFactor; //value component
		hsv[2] = hsv[2] > 0 ? hsv[2] : 0;
		return Color.HSVToColor(hsv);
	}

	public static int makeLightColor(int color, float brightnessIncremenetFactor) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] += brightnessIncremenetFactor; //value component
		// A sum of 100 or more is replaced by 0; below that it passes on unchanged.
		hsv[2] = hsv[2] < 100 ? hsv[2] : 0;
		return Color.HSVToColor(hsv);
	}

}
