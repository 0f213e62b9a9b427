/*
 * Holds a contact's _id and number as package-visible strings, each starting empty rather than
 * null.
 */
package com.zalteria.sdk.android.internal.main.legacy.contacts;

public class ContactModel {
	String _id = "";
	String number = "";
}
