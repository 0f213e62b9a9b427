/*
 * Maps integer screen IDs to screen classes and builds fragment instances from them. For each ID,
 * a string resource holds text that is passed to Class.forName as a fully qualified class name.
 * getFragment(int) and getListFragment(int) get the class through the resolver held by Session,
 * which need not be this instance, and then call its no-arg constructor by reflection. Two IDs
 * skip the lookup and are built directly. An unknown ID, a missing class or a constructor that
 * cannot be called gives null instead of an exception, so callers must check for null.
 */
package com.belbelio.android.ui;

import android.annotation.SuppressLint;

import com.belbelio.android.R;
import com.belbelio.android.controller.Session;
import com.belbelio.android.ui.block.BlockContactListFragment;
import com.belbelio.android.ui.fragments.BaseFragment;
import com.belbelio.android.ui.fragments.BaseListFragment;
import com.belbelio.android.ui.globalrate.GlobalRateFragmentNew;
import com.belbelio.android.util.Utility;

import java.util.HashMap;
import java.util.Map;

public class DefaultScreenResolver implements IScreenResolver {
	/**
	 * This ID has no entry in screen_map, so this class's getScreen returns null for it.
	 */
	public static final int ID_EXPLICIT_FRAGMENT = -30; 
	public static final int ID_HOME_SCREEN = 1;
	public static final int ID_HOME_SCREEN_FRAGMENT = 2;
	public static final int ID_DIALPAD_FRAGMENT = 3;
	public static final int ID_RECENT_FRAGMENT = 4;
	public static final int ID_MESSAGE_FRAGMENT = 5;
	public static final int ID_CONTACTS_FRAGMENT = 6;
	public static final int ID_SUB_CONTACTS_FRAGMENT = 7;
	public static final int ID_CREDITS_FRAGMENT = 8;
	public static final int ID_GLOBAL_RATES_FRAGMENT = 9;
	public static final int ID_MYPROFILE_FRAGMENT = 10;
	public static final int ID_RECORDED_CALLS_FRAGMENT = 11;
	public static final int ID_INCALL_FRAGMENT = 12;
    public static final int ID_NEW_CONTACT_ACTIVITY = 15; 
    public static final int ID_EDIT_CONTACT_ACTIVITY = 16;
    public static final int ID_SETTING_ACTIVITY = 17;
    public static final int ID_SETTINGS_SELECT_COUNT_ACTIVITY = 18;
    public static final int ID_MYPROFILE_PINCODE_ACTIVITY = 19;
    public static final int ID_HOME_EDIT_GROUP_ACTIVITY = 20;
    public static final int ID_SUB_HOME_EDIT_GROUP_FRAGMENT = 21;
    /**
     * Neither this ID nor the next has an entry in screen_map, so getScreen resolves neither.
     */
    public static final int ID_EURO_BALANCE = 22;
    public static final int ID_GET_FREE_CREDIT = 23;
    public static final int ID_SUPPORT_SCREEN = 24;
    public static final int ID_PROFILE_SETTINGS = 25;
    public static final int ID_PROFILE_RENAME = 26;
    public static final int ID_PROFILE_SMS = 27;
    public static final int ID_PROFILE_VOICE_MAIL = 28;
    public static final int ID_INFORMATION_FRAGMENT = 29;
    public static final int ID_NEW_CREDITS = 30;
    public static final int ID_CREDIT_TRANS_CONTACT_SELECTION = 31;
    public static final int ID_CREDIT_TRANSFER = 32;
    public static final int ID_CREDIT_BUNDLE_TRANSFER_MAIN = 33;
    public static final int ID_CREDIT_BUNDLE_COUNTRY = 34;
    public static final int ID_CREDIT_BUNDLE_PURCHASE = 35;
    public static final int ID_PROFILE_AVAILABILITY = 36;
    public static final int ID_SUPPORT_FAQ = 37;
    public static final int ID_PROFILE_SETTING_VOICE_MAIL = 38;
    public static final int ID_PROFILE_SETTING_SET_VOICE_MAIL = 39;
    public static final int ID_TERMS_AND_CONDITION = 40;
    public static final int ID_PROFILE_RENEW = 41;
    public static final int ID_PROFILE_RENEW_ITEM = 42;
    public static final int ID_CREDIT_PAYMENT_TYPE = 43;
    public static final int ID_IMPORT_EXPORT_SCREEN = 44;
    /**
     * Declared out of numeric order; its value 13 sits between ID_INCALL_FRAGMENT and
     * ID_NEW_CONTACT_ACTIVITY, and no constant uses 14.
     */
    public static final int ID_CONTACT_DETAIL_ACTIVITY = 13;
	/**
	 * Has no map entry, so getFragment(int) is the only path to a screen for this ID, through its
	 * special case.
	 */
	public static final int ID_BLOCKED_CONTACT_LIST_SCREEN = 45;
	
	/**
	 * Keys are the ID constants above and values are R.string resource IDs. The map is static,
	 * filled once by the initializer below and shared by every instance. The annotation silences
	 * lint's suggestion to use SparseArray.
	 */
	@SuppressLint("UseSparseArrays")
	private static Map<Integer, Integer> screen_map = new HashMap<Integer, Integer>();
	
	static {
		screen_map.put(ID_HOME_SCREEN, R.string.id_screen_home);
		screen_map.put(ID_HOME_SCREEN_FRAGMENT, R.string.id_home_screen_fragment);
		screen_map.put(ID_DIALPAD_FRAGMENT, R.string.id_dialpad_fragment);
		screen_map.put(ID_RECENT_FRAGMENT, R.string.id_recent_fragment);
		screen_map.put(ID_MESSAGE_FRAGMENT, R.string.id_messages_fragment);
		screen_map.put(ID_CONTACTS_FRAGMENT, R.string.id_contacts_fragment);
		screen_map.put(ID_SUB_CONTACTS_FRAGMENT, R.string.id_sub_contacts_fragment);
		screen_map.put(ID_CREDITS_FRAGMENT, R.string.id_credits_fragment);
		screen_map.put(ID_GLOBAL_RATES_FRAGMENT, R.string.id_global_rates_fragment);
		screen_map.put(ID_MYPROFILE_FRAGMENT, R.string.id_myprofile_fragment);
		screen_map.put(ID_RECORDED_CALLS_FRAGMENT, R.string.id_recorded_calls_fragment);
		screen_map.put(ID_INCALL_FRAGMENT, R.string.id_incall_fragment);
		screen_map.put(ID_CONTACT_DETAIL_ACTIVITY, R.string.id_contactdetail_activity);
		screen_map.put(ID_NEW_CONTACT_ACTIVITY, R.string.id_newcontact_activity);
		screen_map.put(ID_EDIT_CONTACT_ACTIVITY, R.string.id_editcontact_activity);
		screen_map.put(ID_SETTING_ACTIVITY, R.string.id_setting_activity);
		screen_map.put(ID_SETTINGS_SELECT_COUNT_ACTIVITY, R.string.id_setting_select_count_activity);
		screen_map.put(ID_MYPROFILE_PINCODE_ACTIVITY, R.string.id_myprofile_pin_code_activity);
		screen_map.put(ID_HOME_EDIT_GROUP_ACTIVITY, R.string.id_home_edit_group_activity);
		screen_map.put(ID_SUB_HOME_EDIT_GROUP_FRAGMENT, R.string.id_sub_home_edit_group_fragment);
		screen_map.put(ID_SUPPORT_SCREEN, R.string.id_suport_fragment);
		screen_map.put(ID_PROFILE_SETTINGS, R.string.id_profile_settings);
		screen_map.put(ID_PROFILE_RENAME, R.string.id_profile_rename);
		screen_map.put(ID_PROFILE_SMS, R.string.id_profile_sms);
		screen_map.put(ID_PROFILE_VOICE_MAIL, R.string.id_profile_voice_mail);
		screen_map.put(ID_INFORMATION_FRAGMENT, R.string.id_information_fragment);
		screen_map.put(ID_NEW_CREDITS, R.string.id_new_credits);
		screen_map.put(ID_CREDIT_TRANS_CONTACT_SELECTION, R.string.id_credit_transfer_contact_selection);
		screen_map.put(ID_CREDIT_TRANSFER, R.string.id_credit_transfer);
		screen_map.put(ID_CREDIT_BUNDLE_TRANSFER_MAIN, R.string.id_credit_bundle_main);
		screen_map.put(ID_CREDIT_BUNDLE_COUNTRY, R.string.id_credit_bundle_country);
		screen_map.put(ID_CREDIT_BUNDLE_PURCHASE, R.string.id_credit_bundle_purchase);
		screen_map.put(ID_PROFILE_AVAILABILITY, R.string.id_profile_availability);
		screen_map.put(ID_SUPPORT_FAQ, R.string.id_support_faq);
		screen_map.put(ID_PROFILE_SETTING_VOICE_MAIL, R.string.id_profile_setting_voice_mail);
		screen_map.put(ID_PROFILE_SETTING_SET_VOICE_MAIL, R.string.id_profile_setting_set_voice_mail);
		screen_map.put(ID_TERMS_AND_CONDITION, R.string.id_terms_and_service);
		screen_map.put(ID_PROFILE_RENEW, R.string.id_profile_renew);
		screen_map.put(ID_PROFILE_RENEW_ITEM, R.string.id_profile_renew_item);
		screen_map.put(ID_CREDIT_PAYMENT_TYPE, R.string.id_credit_payment_type);
		screen_map.put(ID_IMPORT_EXPORT_SCREEN, R.string.id_import_export_fragment);
	}
	
	/**
	 * The class needs an accessible no-arg constructor, or null is returned. A class that does not
	 * extend BaseFragment makes the cast throw ClassCastException, which is not caught.
	 */
	public BaseFragment getFragment(Class<?> fragment_class){
		BaseFragment rv_fragment = null;
		try {
			rv_fragment = (BaseFragment) fragment_class.newInstance();
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		}
		return rv_fragment;
	}
	
	/**
	 * Same as getFragment(Class) but casts to BaseListFragment, with the same null and cast
	 * behaviour.
	 */
	public BaseListFragment getListFragment(Class<?> fragment_class){
		BaseListFragment rv_fragment = null;
		try {
			rv_fragment = (BaseListFragment) fragment_class.newInstance();
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {
		}
		return rv_fragment;
	}

	@Override
	public Class<?> getScreen(int screen_id) {
		Class<?> rv_clazz = null;		
		try {
			// For an ID with no map entry, get returns null. The NullPointerException that follows
			// is caught below, as is ClassNotFoundException for a string that names no class, and
			// both cases return null.
			rv_clazz = Class.forName(Utility.getStringResource(screen_map.get(screen_id)));
		} catch (ClassNotFoundException e) {
		} catch (NullPointerException e) {}
		return rv_clazz;
	}
	
	@Override
	public BaseFragment getFragment(int screen_id) {
		BaseFragment rv_fragment = null;
		// These checks run before any lookup. ID_GLOBAL_RATES_FRAGMENT also has a map entry, but
		// this method never uses it. ID_BLOCKED_CONTACT_LIST_SCREEN has none, so it resolves only
		// here.
		if (screen_id==ID_GLOBAL_RATES_FRAGMENT){
			return new GlobalRateFragmentNew();
		}else if(screen_id == ID_BLOCKED_CONTACT_LIST_SCREEN){
			return new BlockContactListFragment();
		}

		// The class comes from whichever IScreenResolver Session holds, not from this.getScreen.
		// The instance is then built by this class's getFragment(Class).
		Class<?> rebuild_class_ref = Session.getInstance().getScreenResolver().getScreen(screen_id);	 		
		if(rebuild_class_ref != null) {
			rv_fragment = getFragment(rebuild_class_ref);
		}
		return rv_fragment;
	}
	
	/**
	 * Has no special cases, unlike getFragment(int); it resolves through Session's resolver and
	 * builds the instance with getListFragment(Class).
	 */
	public BaseListFragment getListFragment(int screen_id) {
		BaseListFragment rv_fragment = null;
		Class<?> rebuild_class_ref = Session.getInstance().getScreenResolver().getScreen(screen_id);	 
		if(rebuild_class_ref != null) {
			rv_fragment = getListFragment(rebuild_class_ref);
		}
		return rv_fragment;
	}

}
