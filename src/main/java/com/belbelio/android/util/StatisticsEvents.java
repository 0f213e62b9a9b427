/*
 * Holds the string constants for analytics events, grouped so that each EVENT_ name is followed by
 * the PROP_ keys and VALUE_ strings used with it. Nothing is computed here. The string values, not
 * the constant names, are the identifiers, so renaming a constant is harmless but editing its
 * string changes the identifier itself.
 */
package com.belbelio.android.util;

public class StatisticsEvents {

  /**
   * The onboarding property key is lower case while its event name is upper case; both strings are
   * used exactly as written.
   */
  public static final String EVENT_ON_BOARDING   = "ONBOARDING_ACTIVTY";
  public static final String PROP_ON_BOARDING    = "onboarding";
  /**
   * Both call events share the property keys below: type, direction, state and where the call
   * started.
   */
  public static final String EVENT_CALL_END = "CALL_END";
  public static final String EVENT_CALL_ATTEMPT = "CALL_ATTEMPT";
  public static final String PROP_CALL_TYPE = "type";
  public static final String PROP_CALL_DIRECTION = "direction";
  public static final String PROP_CALL_STATE = "state";
  public static final String PROP_CALL_STARTED_FROM = "startedFrom";
  /**
   * Values for PROP_CALL_TYPE.
   */
  public static final String VALUE_CALL_TYPE_VOIP = "VOIP";
  public static final String VALUE_CALL_TYPE_PSTN = "PSTN";
  /**
   * Values for PROP_CALL_DIRECTION.
   */
  public static final String VALUE_CALL_IN = "In";
  public static final String VALUE_CALL_OUT = "Out";
  /**
   * Values for PROP_CALL_STATE. "Canceled" is the same string as
   * VALUE_PURCHASE_OPERATION_CANCELED, so only the key tells the two apart.
   */
  public static final String VALUE_CALL_STATE_ANSWERED = "Answered";
  public static final String VALUE_CALL_STATE_TIMED_OUT = "Timed out";
  public static final String VALUE_CALL_STATE_DECLINED = "Declined";
  public static final String VALUE_CALL_STATE_CANCELED = "Canceled";
  /**
   * Values for PROP_CALL_STARTED_FROM, naming where a call was started; several contain spaces.
   */
  public static final String VALUE_CALL_FROM_HOME_VIEW = "Home";
  public static final String VALUE_CALL_FROM_CONTACT_DETAIL = "Contact Detail";
  public static final String VALUE_CALL_FROM_CONTACTS = "Contacts";
  public static final String VALUE_CALL_FROM_KEYPAD = "Keypad";
  public static final String VALUE_CALL_FROM_RECALL = "Recall";
  public static final String VALUE_CALL_FROM_RECENTS = "Recents";
  public static final String VALUE_CALL_FROM_SINGLE_CHAT = "Single Chat";
  public static final String VALUE_CALL_FROM_GROUP_CHAT = "Group Chat";

  /**
   * Stands apart from the event blocks and has no matching EVENT_ or VALUE_ constant.
   */
  public static final String PEOPLE_PROPERTY_PSTN_CALLS = "PSTN Calls";

  public static final String EVENT_MESSAGING_ACTIVITY = "MESSAGING_ACTIVITY";
  /**
   * This is the same "action" string as PROP_APP_ACTIVITY_ACTION and PROP_RATE_ACTIVITY_ACTION:
   * three separate constants with one value.
   */
  public static final String PROP_MESSAGING_ACTION = "action";
  public static final String VALUE_ACTION_MESSAGE_SENT = "MessageSent";
  public static final String VALUE_ACTION_ATTACHMENT_SENT = "AttachmentSent";

  /**
   * Takes the "action" key with the values below.
   */
  public static final String EVENT_APP_ACTIVITY = "APP_ACTIVITY";
  public static final String PROP_APP_ACTIVITY_ACTION = "action";
  public static final String VALUE_APP_LAUNCH = "Launch";
  public static final String VALUE_ALLOWED_NOTIFICATION = "AllowedNotification";
  public static final String VALUE_ALLOWED_MICROPHONE_ACCESS = "AllowedMicroPhoneAccess";
  public static final String VALUE_ALLOWED_CONTACTS_ACCESS = "AllowedContactsAccess";
  public static final String VALUE_APP_INVITE_BAR_PRESSED = "InviteBarPressed";
  public static final String VALUE_APP_TOPUP_FROM_HOME_SCREEN = "TopupFromHomeScreen";

  public static final String EVENT_REG_SIGN_UP = "REG_SIGN_UP";
  /**
   * This is the same "state" string as PROP_CALL_STATE, reused for the registration steps listed
   * below.
   */
  public static final String PROP_REG_STATE = "state";
  public static final String VALUE_REG_SMS_SENT = "SMS Sent";
  public static final String VALUE_REG_CODE_OK = "Code OK";
  public static final String VALUE_REG_CODE_WRONG = "Code Wrong";
  public static final String VALUE_REG_MIGRATED = "Migrated";

  /**
   * Takes the "action" key with a positive or negative value.
   */
  public static final String EVENT_RATE_ACTIVITY = "RATE_ACTIVITY";
  public static final String PROP_RATE_ACTIVITY_ACTION = "action";
  public static final String VALUE_RATE_BAR_POSITIVE = "RateBarPositiveAction";
  public static final String VALUE_RATE_BAR_NEGATIVE = "RateBarNegativeAction";

  public static final String EVENT_INVITE  = "INVITE";
  /**
   * Values for this key are "SMS" and "Email".
   */
  public static final String PROP_INVITE_MEDIA = "media";
  public static final String VALUE_INVITE_MEDIA_SMS = "SMS";
  public static final String VALUE_INVITE_MEDIA_EMAIL = "Email";

  public static final String EVENT_USER_ACTIVITY  = "USER_ACTIVTY_TYPE";
  /**
   * The key's value is mixed case, unlike the other PROP_ keys in this class.
   */
  public static final String PROP_USER_EVENT = "UserEventType";
  /**
   * VALUE_GETS_FREE_NUMBER and VALUE_GET_FREE_NUMBER are different strings, "GetsFreeNumber" and
   * "GetFreeNumber", so swapping one for the other changes the value.
   */
  public static final String VALUE_GETS_FREE_NUMBER = "GetsFreeNumber";
  public static final String VALUE_MAKES_A_FREE_CALL = "MakesAFreeCall";
  public static final String VALUE_CLICK_BUY_CREDITS = "ClickBuyCredits";
  public static final String VALUE_BUYS_CREDITS = "BuysCredits";
  public static final String VALUE_MAKES_CHARGABLE_CALL = "MakesChargableCall";
  public static final String VALUE_MAKES_CHARGABLE_SMS = "MakesChargableSms";
  public static final String VALUE_SENDS_A_MESSAGE = "SendsAMessage";
  public static final String VALUE_INVITES_A_FRIEND = "InvitesAFriend";
  public static final String VALUE_VIEWED_ALL_TIP_SCREENS = "ViewedAllTipScreens";
  public static final String VALUE_PIN_NUMBER_ENTERED = "PinNumberEntered";
  public static final String VALUE_PHONE_NUMBER_ENTERED = "PhoneNumberEntered";
  public static final String VALUE_BUYS_NUMBER = "BuysNumber";
  public static final String VALUE_GET_FREE_NUMBER = "GetFreeNumber";

  /**
   * Purchase events take two keys: product, with the three size values below, and operation.
   */
  public static final String EVENT_PURCHASE  = "PURCHASE";
  public static final String PROP_PURCHASE_PRODUCT = "product";
  public static final String VALUE_PURCHASE_PRODUCT_LARGE = "Large";
  public static final String VALUE_PURCHASE_PRODUCT_MEDIUM = "Medium";
  public static final String VALUE_PURCHASE_PRODUCT_SMALL = "Small";

  /**
   * Values for PROP_PURCHASE_OPERATION, one per step of a purchase.
   */
  public static final String PROP_PURCHASE_OPERATION = "operation";
  public static final String VALUE_PURCHASE_OPERATION_VIEWED = "Viewed";
  public static final String VALUE_PURCHASE_OPERATION_PURCHASED = "Purchased";
  public static final String VALUE_PURCHASE_OPERATION_PURCHASE_INIT = "PurchaseInitiated";
  public static final String VALUE_PURCHASE_OPERATION_CANCELED = "Canceled";
  public static final String VALUE_PURCHASE_OPERATION_VERIFICATION_FAILED = "VerificationFailed";

}
