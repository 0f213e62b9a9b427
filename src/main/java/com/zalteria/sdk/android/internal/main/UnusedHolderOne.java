/*
 * Final class with no fields, methods or constructors declared; it cannot be subclassed.
 */
package com.zalteria.sdk.android.internal.main;

public final class UnusedHolderOne
{
}
