/*
 * Supplies R.style.AppTheme as the theme resource for IThemeGetter callers.
 */
package com.belbelio.android.ui;

import com.belbelio.android.R;

public class DefaultThemeGetter implements IThemeGetter {
	
	@Override
	public int getThemeResourceID(){
		return R.style.AppTheme;
	}
}
