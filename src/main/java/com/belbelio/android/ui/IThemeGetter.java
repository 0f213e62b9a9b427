/*
 * Contract for supplying the style resource ID used as the app theme.
 */
package com.belbelio.android.ui;

public interface IThemeGetter {
	int getThemeResourceID();
}
