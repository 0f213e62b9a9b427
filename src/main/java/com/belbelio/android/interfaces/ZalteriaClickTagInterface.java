package com.belbelio.android.interfaces;

/**
 * Marks a click handler whose buttons carry an Integer key code as their view tag. The handler
 * reads the tag in onClick to tell the buttons apart, instead of matching view ids.
 */
public interface ZalteriaClickTagInterface {
}
