/*
 * Holds an optional back-navigation callback. navigateBack runs it when it is set and always
 * returns true, even when no callback is set.
 */
package me.saket.cascade;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.Nullable;

public final class CascadeBackNavigator {
	@Nullable
	private Function0<Unit> onBackNavigate;

	@Nullable
	public final Function0<Unit> getOnBackNavigate$cascade_release() {
		return this.onBackNavigate;
	}

	public final boolean navigateBack() {
		Function0<Unit> callback = this.onBackNavigate;
		if (callback != null) {
			callback.invoke();
		}

		return true;
	}

	public final void setOnBackNavigate$cascade_release(@Nullable Function0<Unit> onBackNavigate) {
		this.onBackNavigate = onBackNavigate;
	}
}
