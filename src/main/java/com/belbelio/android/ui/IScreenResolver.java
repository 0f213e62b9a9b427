/*
 * Contract for turning integer screen IDs into screen classes and fragment instances.
 */
package com.belbelio.android.ui;

import com.belbelio.android.ui.fragments.BaseFragment;

public interface IScreenResolver {
	Class<?> getScreen(int screen_id);
	BaseFragment getFragment(int screen_id);
}
