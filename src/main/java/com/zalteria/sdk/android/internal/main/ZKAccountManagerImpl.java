/*
 * Runs an app's account life cycle against the web API: phone registration with an SMS, email or
 * voice code, phone number change, email registration and update, login, logout, account deletion
 * and a Play Integrity token request. Most public entry points check their arguments on the
 * caller's thread, start a named thread, and go through a static start helper to a private
 * background method. Every step of a verification flow writes its state to SettingsManager under
 * the keys below: the target number, region, validation token and type, and the waiting and
 * can-show flags. The next step reads that state back, so a code can only be validated after the
 * request that stored its token. A successful validation logs in, stores the user, starts the IM
 * and SIP services and clears the temporary state. Results go to the callbacks on the worker
 * thread, or on a Play services listener for integrity tokens.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityServiceException;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.zalteria.sdk.android.ZKAccountManager;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.ZKPhoneNumber;
import com.zalteria.sdk.android.ZKReturnCode;
import com.zalteria.sdk.android.ZKSignInUser;
import com.zalteria.sdk.android.ZKSmsReceiver;
import com.zalteria.sdk.android.ZKTelephony;
import com.zalteria.sdk.android.ZalteriaSDK;
import com.zalteria.sdk.android.internal.block.BlockManager;
import com.zalteria.sdk.android.internal.common.DeviceUuidHelper;
import com.zalteria.sdk.android.internal.common.NetworkConnectionChangeNotifier;
import com.zalteria.sdk.android.internal.common.NetworkUtility;
import com.zalteria.sdk.android.internal.common.PaymentUtils;
import com.zalteria.sdk.android.internal.common.ServiceCommander;
import com.zalteria.sdk.android.internal.common.SettingsManager;
import com.zalteria.sdk.android.internal.common.ZKLog;
import com.zalteria.sdk.android.internal.common.ZKPhoneNumberUtil;
import com.zalteria.sdk.android.internal.common.webapi.AbstractWebApiClient;
import com.zalteria.sdk.android.internal.common.webapi.FEResponseParser;
import com.zalteria.sdk.android.internal.common.webapi.WebApiClientV2;
import com.zalteria.sdk.android.internal.im.MessageRunnable;
import com.zalteria.sdk.android.internal.im.ZKChatImpl;
import com.zalteria.sdk.android.internal.im.ZKIMDataManager;
import com.zalteria.sdk.android.internal.im.ZKIMProcessHandler;
import com.zalteria.sdk.android.internal.innerapi.IAAccountManager;
import com.zalteria.sdk.android.internal.innerapi.model.PendingInvitationItem;
import com.zalteria.sdk.android.internal.innerapi.model.TopUpPackage;
import com.zalteria.sdk.android.internal.innerapi.model.TransactionHistory;
import com.zalteria.sdk.android.internal.innerapi.model.User;
import com.zalteria.sdk.android.internal.main.contacts.ContactsSyncManager;
import com.zalteria.sdk.android.internal.main.contacts.ContactsZalteriaInfoCacher;
import com.zalteria.sdk.android.internal.main.dao.AddressBookContactsDAO;
import com.zalteria.sdk.android.internal.main.dao.CallLogDAO;
import com.zalteria.sdk.android.internal.main.dao.CallSubLogDAO;
import com.zalteria.sdk.android.internal.main.dao.ContactGroupIdentifiersTable;
import com.zalteria.sdk.android.internal.main.dao.ContactImageQueueDAO;
import com.zalteria.sdk.android.internal.main.dao.IMChatDAO;
import com.zalteria.sdk.android.internal.main.dao.PendingInvitationItemDAO;
import com.zalteria.sdk.android.internal.main.dao.ProfileDAO;
import com.zalteria.sdk.android.internal.main.dao.UserDao;
import com.zalteria.sdk.android.internal.main.dao.ZalteriaConnectionDAO;
import com.zalteria.sdk.android.internal.main.helper.LatestArchiveIdHelper;
import com.zalteria.sdk.android.internal.profile.ZKProfileDataManager;
import com.zalteria.sdk.android.internal.service.PhoneNumberVerifier;
import com.zalteria.sdk.android.internal.service.ServiceNetworkMonitor;
import com.zalteria.sdk.android.model.Country;
import com.zalteria.sdk.android.model.CreditInfo;
import com.zalteria.sdk.android.model.Language;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For user registration/login.
 * 
 */
public class ZKAccountManagerImpl implements ZKAccountManager, IAAccountManager{
	private static final boolean DBG = false;
	private static final String TAG = ZKAccountManagerImpl.class.getSimpleName();

	/**
	 * SettingsManager keys for the state a start step leaves for its validation step. They hold
	 * the bare target number, the validation type the server chose, the customer id and the
	 * region.
	 */
	private static final String NORMALIZED_TARGET_PHONE_NUMBER_KEY = "NormalizeTargetPhoneNumber";
	private static final String VALIDATION_TYPE_KEY = "ValidationType";
	private static final String CUSTOMER_ID_KEY = "CustomerId";
	private static final String REGION_CODE_TARGET_PHONE_NUMBER_KEY = "RegionCodeOfTargetPhoneNumber";
	/**
	 * Despite its name, this key holds the validation token for every flow here: registration,
	 * number change, voice call, email registration and email update all overwrite it, and the
	 * validate methods send it back.
	 */
	private static final String VALIDATION_ID_CHANGE_PHONE_KEY = "ValidationIdForChangingPhoneNumber";
	private static final String NORMALIZED_TARGET_EMAIL_KEY = "NORMALIZED_TARGET_EMAIL_KEY";
	/**
	 * LOCAL_AUTH and LOCAL_USER hold the auth JSON and user name returned by an SMS validation
	 * that still needs email registration. registerEmail and the email branch of code validation
	 * read them back.
	 */
	private static final String MASKED_EMAIL = "MASKED_EMAIL";
	private static final String IS_EMAIL_REGISTRATION = "IS_EMAIL_REGISTRATION";
	private static final String NEED_EMAIL_REGISTRATION = "NEED_EMAIL_REGISTRATION";
	private static final String DIGITS_FOR_VALIDATION = "digits_for_vaidation";
	private static final String CAN_SHOW_SMS_VERIFICATION = "CAN_SHOW_SMS_VERIFICATION";
	private static final String LOCAL_AUTH = "LOCAL_AUTH";
	private static final String LOCAL_USER = "LOCAL_USER";


	/**
	 * Waiting flags that the waitingFor methods expose, so a UI can resume a pending code entry.
	 * clearTempDataOfRegOrChangeNumber does not reset them; only the explicit clear methods and
	 * the flows below do.
	 */
	private static final String WAITING_FOR_SMS_OTP = "WAITING_FOR_SMS_OTP";
	private static final String WAITING_FOR_EMAIL_OTP = "WAITING_FOR_EMAIL_OTP";

	private static final String WAITING_FOR_SETTING_EMAIL_OTP = "WAITING_FOR_SETTING_EMAIL_OTP";
	/**
	 * Set from the server's email_verification_allowed during account creation. The later SMS
	 * validation reads it to decide whether to ask for email registration.
	 */
	private static final String EMAIL_VERIFICATION_ALLOWED = "EMAIL_VERIFICATION_ALLOWED";


	/**
	 * Returned by isCompletelyNewRegistration and reset by clearCompletelyNewRegistrationFlag. It
	 * lives only in memory, so it starts false in each new process.
	 */
	private boolean mIsCompletelyNewRegisteredUser;

	/**
	 * The instance of the SDK.
	 */
	private static ZKAccountManagerImpl mInstance = null;

	/**
	 * The one pending integrity retry timer. exponentialIntegrityCheck cancels and replaces it, so
	 * at most one scheduled retry exists per instance.
	 */
	private Timer integrityTimer;

	/**
	 * Voice validation flag, written by account creation, number change, the voice call request
	 * and updateEmail, and read by canShowVoiceValidation.
	 */
	private static final String CAN_SHOW_VV = "can_show_vv";

	/**
	 * Requests a validation call or message for the stored target number.
	 * makeCallToDeviceWithLanguageCode calls doInBackground and onPostExecute directly on its own
	 * thread, so AsyncTask's executor and main thread hand-off are not used. doInBackground reads
	 * params 2 to 5: language code, request id, digit count as a decimal string, and validation
	 * type.
	 */
	class MakeCallTask extends AsyncTask<String, Void, Pair<Integer, String>> {
		ResponseHandler responseHandler = null;

		public MakeCallTask(ResponseHandler responseHandler) {
			this.responseHandler = responseHandler;
		}


		@Override
		protected Pair<Integer, String> doInBackground(String... params) {
			// The number and region come from the earlier registration or change step, not from
			// params[0]. The same number is passed as both target and source number.
			String normalizeNumber = SettingsManager.getInstance().fetchString(NORMALIZED_TARGET_PHONE_NUMBER_KEY);
			String regionCode = SettingsManager.getInstance().fetchString(REGION_CODE_TARGET_PHONE_NUMBER_KEY);

			// parseInt throws NumberFormatException for a non-numeric params[4]. The one caller
			// here builds it with String.valueOf(int), so it always parses.
			NetworkUtility.Response response = WebApiClientV2.makeCallForValidation(normalizeNumber, Integer.parseInt(params[4]), regionCode, params[5], normalizeNumber, params[2], params[3]);

			JSONObject jsonObject = null;
			if(response != null) {
				switch (response.responseCode) {
					case 200:
					case 201:

						// A 2xx with an empty body is reported as the failure pair (107,
						// "Unknown"). A body that is not JSON gets the same pair.
						if(TextUtils.isEmpty(response.responseValue)) {
							return new Pair<Integer, String>(107, "Unknown");
						} else {
							try {
								jsonObject = new JSONObject(response.responseValue);
								String validationToken = jsonObject.optString("validation_token");
								String validationType = jsonObject.optString("validation_type");
								boolean canShowVoiceValidation = jsonObject.optBoolean("voice_verification_allowed", false);
								int digitsCount = jsonObject.optInt("digits", 4);
								// The type and token are stored for every validation type, so the
								// following validateRegistration or validateChangingPhoneNumber
								// sends the token of this call.
								SettingsManager.getInstance().saveString(VALIDATION_TYPE_KEY, validationType);
								SettingsManager.getInstance().saveString(VALIDATION_ID_CHANGE_PHONE_KEY, validationToken);
								// Only the sms type changes the flags: it marks an SMS code as
								// awaited, clears the email wait, hides the SMS alternative and
								// stores whether voice is allowed. Other types leave all four
								// flags as they were.
								if (params[5].equalsIgnoreCase("sms")) {
									SettingsManager.getInstance().commitBoolean(WAITING_FOR_SMS_OTP, true);
									SettingsManager.getInstance().commitBoolean(WAITING_FOR_EMAIL_OTP, false);
									SettingsManager.getInstance().commitBoolean(CAN_SHOW_SMS_VERIFICATION, false);
									SettingsManager.getInstance().commitBoolean(CAN_SHOW_VV, canShowVoiceValidation);
								}

								// Success is reported here, inside doInBackground. The method then
								// returns the (-1, "Success") pair, so onPostExecute reports
								// nothing a second time.
								responseHandler.onSuccess(digitsCount);
							} catch(JSONException ex) {
								return new Pair<Integer, String>(107, "Unknown");
							}
						}
						break;
					default:
						// Any non-2xx code reaches the callback unchanged, with the server's error
						// message.
						return new Pair<Integer, String>(response.responseCode, response.errorMessage);
				}

			} else {
				return new Pair<Integer, String>(107, "Unknown");
			}
			return new Pair<Integer, String>(-1, "Success");
		}

		@Override
		protected void onPostExecute(Pair<Integer, String> result) {
			// -1 marks success. Any other first value is a failure code that the handler forwards
			// with its message.
			if(result.first != -1) {
				responseHandler.onFailure(result.first, result.second);
			}
		}
	}

	/**
	 * Bridges MakeCallTask to a ZKGenericCallback. onSuccess receives the digit count the server
	 * announced, or 4 when it sent none.
	 */
	public interface ResponseHandler {
		void onSuccess(int digits);
		void onFailure(int code, String message);
	}

	/**
	 * Set by listenForSMS. The notify methods drop their events while it is null.
	 */
	private ZKSmsReceiver mZkSmsReceiver;

	/**
	 * Private, so getInstance is the only way to get an instance and all callers share one set of
	 * fields.
	 */
	private ZKAccountManagerImpl() {
	}

	 /**
	  * Static trampolines that the worker threads call. Each just forwards to the matching private
	  * background method of the given instance.
	  */
	 static void startChangePhoneNumber(ZKAccountManagerImpl instance, String number, String regionCode, int bizCode, boolean canSkipVV, ZKCallbacks.ZKGenericCallback<Integer> callback) {
		 instance.doChangePhoneNumberInBackground(number, regionCode, bizCode, canSkipVV, callback);
	}

	static void startCreateAccount(ZKAccountManagerImpl instance, String normalizedPhoneNumber, String regionCode, String customerId, int bizCode, String sipRegisterId, String gcmId, ZKCallbacks.ZKGenericCallback<Integer> callback) {
		 instance.doCreateAccountInBackground(normalizedPhoneNumber, regionCode, customerId, bizCode, sipRegisterId, gcmId, callback);
	}

	/**
	 * Resets the temporary registration and change state to empty strings and false.
	 * TextUtils.isEmpty checks in hadPreValidation and in the validate methods then treat the flow
	 * as not started. The waiting flags, the digit count, CAN_SHOW_VV, EMAIL_VERIFICATION_ALLOWED
	 * and the target email are not reset.
	 */
	private void clearTempDataOfRegOrChangeNumber() {
		SettingsManager.getInstance().saveString(NORMALIZED_TARGET_PHONE_NUMBER_KEY, "");
		SettingsManager.getInstance().saveString(VALIDATION_TYPE_KEY, "");
		SettingsManager.getInstance().saveString(CUSTOMER_ID_KEY, "");
		SettingsManager.getInstance().saveString(REGION_CODE_TARGET_PHONE_NUMBER_KEY, "");
		SettingsManager.getInstance().saveString(VALIDATION_ID_CHANGE_PHONE_KEY, "");
		SettingsManager.getInstance().saveString(LOCAL_AUTH, "");
		SettingsManager.getInstance().saveString(LOCAL_USER, "");
		SettingsManager.getInstance().commitBoolean(IS_EMAIL_REGISTRATION, false);
		SettingsManager.getInstance().commitBoolean(NEED_EMAIL_REGISTRATION, false);
		SettingsManager.getInstance().commitBoolean(CAN_SHOW_SMS_VERIFICATION, false);
		SettingsManager.getInstance().saveString(MASKED_EMAIL, "");
	}

	/**
	 * Requests a code for a new phone number. An empty number fails at once with
	 * NUMBER_NOT_CORRECT. Otherwise the number is reduced to its bare form and sent with bizCode
	 * and the voice skip flag, and on a JSON 2xx the method stores what
	 * validateChangingPhoneNumber needs.
	 */
	private void doChangePhoneNumberInBackground(String number, String regionCode, int bizCode, boolean canSkipVoiceValidation, ZKCallbacks.ZKGenericCallback<Integer> callback) {
		if(TextUtils.isEmpty(number)) {
			callback.onError(ZKReturnCode.NUMBER_NOT_CORRECT, ZKReturnCode.getCodeText(ZKReturnCode.NUMBER_NOT_CORRECT));
			return;
		}
		ZKPhoneNumberUtil.PhoneNumberDetailInfo detailInfo = new ZKPhoneNumberUtil.PhoneNumberDetailInfo();
		// Fills detailInfo in place. Its phoneNumber field is both the number sent to the server
		// and the number saved as the target.
		ZKPhoneNumberUtil.toBareFormatWithResult(number, regionCode, detailInfo);
		String bareNumber = detailInfo.phoneNumber;

		NetworkUtility.Response response = WebApiClientV2.changeMobileNumber(bareNumber, bizCode, canSkipVoiceValidation);

		JSONObject jsonObject = null;
		if(response != null) {
			switch (response.responseCode) {
			case 200:
			case 201:
			// This flow also accepts 202, which account creation does not.
			case 202:

				if(TextUtils.isEmpty(response.responseValue)) {
					callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
					break;
				}
				try {
					jsonObject = new JSONObject(response.responseValue);
					jsonObject.optString("href");
					String validationToken = jsonObject.optString("validation_token");
					String validationType = jsonObject.optString("validation_type");
					int digitsCount = jsonObject.optInt("digits", 4);

					// State is written only after a parseable 2xx, so a failed request leaves the
					// values cleared by changePhoneNumber, or those of a previous request for
					// makeVVChangeSIMNumber.
					SettingsManager.getInstance().saveString(NORMALIZED_TARGET_PHONE_NUMBER_KEY, bareNumber);
					SettingsManager.getInstance().saveString(REGION_CODE_TARGET_PHONE_NUMBER_KEY, regionCode);
					SettingsManager.getInstance().saveString(VALIDATION_TYPE_KEY, validationType);
					SettingsManager.getInstance().saveString(VALIDATION_ID_CHANGE_PHONE_KEY, validationToken);
					boolean canShowVoiceValidation = jsonObject.optBoolean("voice_verification_allowed", false);
					SettingsManager.getInstance().commitBoolean(CAN_SHOW_VV, canShowVoiceValidation);

					callback.onSuccess(Integer.valueOf(digitsCount));
				} catch(JSONException ex) {
					callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
				}
				break;
			case 400:
				// For 400 the server's message is preferred; when it is null or empty a generic
				// text is sent instead.
				if(response.errorMessage != null && response.errorMessage.length() > 0) {
					callback.onError(response.responseCode, response.errorMessage);
				} else {
					callback.onError(response.responseCode, "Internal server error");
				}
				break;
			case 401:
				callback.onError(response.responseCode, "Invalid basic authentication");
				break;
			case 409:
				callback.onError(response.responseCode, "User already exists");
				break;
			case 500:
				callback.onError(response.responseCode, "Internal server error");
				break;
			default:
				callback.onError(response.responseCode, response.errorMessage);
				break;
			}
		} else {
			callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
		}
	}

	/**
	 * Empties the local contact, connection, group, call log, chat, sub-call log and contact image
	 * tables. It also resets the archive id, drops the IM and profile managers, clears the chat
	 * caches and the message runnables, and unblocks every blocked user.
	 */
	private void doClearDataInDatabase() {
		AddressBookContactsDAO.getInstance().deleteAllAddressbookContacts();
		ZalteriaConnectionDAO.getInstance().deleteAllFreephooConnections();
		ContactGroupIdentifiersTable.getInstance().deleteAllItemsInThisTable();
		CallLogDAO.getInstance().deleteAllCallLogs();
		IMChatDAO.getInstance().deleteAllChat();
		new CallSubLogDAO().deleteAllSubCallLogs();
		ContactImageQueueDAO.getInstance().deleteAllItemInQueue();
		LatestArchiveIdHelper.forceUpdateEmptyArchiveId(ZalteriaSDK.getApplicationContext());
		ZKIMDataManager.clearInstance();

		ZKProfileDataManager.clearInstance();
		ZKChatImpl.clearArchiveFetchedCompletedChats();
		ZKChatImpl.clearParticipantsCache();
		MessageRunnable.clear();
		
		BlockManager.getInstance().unBlockAllUsers();
	}

	/**
	 * Creates the account and starts its verification. On a parseable 2xx it stores the target,
	 * region, masked email, validation type and token, customer id and digit count, then reports
	 * the digit count. registerPhoneNumber calls it with the bare number as normalizedPhoneNumber,
	 * the caller's normalized number as customerId, digitCount as bizCode and the name as
	 * sipRegisterId.
	 */
	private void doCreateAccountInBackground(String normalizedPhoneNumber, String regionCode, String customerId, int bizCode, String sipRegisterId, String gcmId, ZKCallbacks.ZKGenericCallback<Integer> callback) {
		String iso = "";
		PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
		// The region sent is the one libphonenumber assigns to the parsed number, so it can differ
		// from regionCode, which only serves as the default for parsing. If parsing fails iso
		// stays empty and the request is still sent.
		try {
			Phonenumber.PhoneNumber localPhoneNumber = phoneNumberUtil.parse(normalizedPhoneNumber, regionCode);
			iso = phoneNumberUtil.getRegionCodeForNumber(localPhoneNumber);
		} catch (NumberParseException ex) {
		}
		NetworkUtility.Response response = WebApiClientV2.createAccount(normalizedPhoneNumber, iso, customerId, bizCode, sipRegisterId, gcmId);

		JSONObject jsonObject = null;
		if(response != null) {
			switch (response.responseCode) {
			case 200:
			case 201:

				if(TextUtils.isEmpty(response.responseValue)) {
					callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
					break;
				}
				try {
					jsonObject = new JSONObject(response.responseValue);
					jsonObject.optString("href");
					String validationToken = jsonObject.optString("validation_token");
					String validationType = jsonObject.optString("validation_type");
					String maskedEmail = jsonObject.optString("masked_email", "");
					boolean needEmailRegistration = jsonObject.optBoolean("email_verification_required", false);
					boolean canShowEmailAlternative = jsonObject.optBoolean("email_verification_allowed", false);
					int digitsCount = jsonObject.optInt("digits", 4);
					boolean canShowVoiceValidation = jsonObject.optBoolean("voice_verification_allowed", false);


					SettingsManager.getInstance().saveString(NORMALIZED_TARGET_PHONE_NUMBER_KEY, normalizedPhoneNumber);
					SettingsManager.getInstance().saveString(REGION_CODE_TARGET_PHONE_NUMBER_KEY, regionCode);
					SettingsManager.getInstance().saveString(MASKED_EMAIL, maskedEmail);
					SettingsManager.getInstance().saveString(VALIDATION_TYPE_KEY, validationType);
					SettingsManager.getInstance().saveString(CUSTOMER_ID_KEY, customerId);
					SettingsManager.getInstance().saveString(VALIDATION_ID_CHANGE_PHONE_KEY, validationToken);
					SettingsManager.getInstance().saveInteger(DIGITS_FOR_VALIDATION, digitsCount);
					// The SMS alternative is offered only when the server chose email and allows
					// the email alternative. For an sms type the flag becomes false.
					SettingsManager.getInstance().commitBoolean(CAN_SHOW_SMS_VERIFICATION, validationType.equalsIgnoreCase("email") && canShowEmailAlternative);
					SettingsManager.getInstance().commitBoolean(CAN_SHOW_VV, canShowVoiceValidation);
					SettingsManager.getInstance().commitBoolean(EMAIL_VERIFICATION_ALLOWED, canShowEmailAlternative);

					// Only sms and email set a waiting flag. Any other type sets none and clears
					// neither flag.
					if (validationType.equalsIgnoreCase("sms")) {
						SettingsManager.getInstance().commitBoolean(WAITING_FOR_SMS_OTP, true);
					} else if (validationType.equalsIgnoreCase("email")) {
						SettingsManager.getInstance().commitBoolean(WAITING_FOR_EMAIL_OTP, true);
					}

					callback.onSuccess(Integer.valueOf(digitsCount));
				} catch(JSONException ex) {
					callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
				}
				break;
			case 400:
				callback.onError(response.responseCode, "Malformed URI/Parameters");
				break;
			case 401:
				callback.onError(response.responseCode, "Invalid basic authentication");
				break;
			case 409:
				callback.onError(response.responseCode, "User already exists");
				break;
			case 500:
				callback.onError(response.responseCode, "Internal server error");
				break;
			default:
				callback.onError(response.responseCode, response.errorMessage);
				break;
			}
		} else {
			callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
		}		
	}

	/**
	 * Sends invitations for the numbers that are not empty and not landlines. Numbers of UNKNOWN
	 * or any other type pass the filter. For example, an empty string, a landline and a mobile
	 * number yield a request for the mobile number alone; when nothing is left, no request is
	 * made.
	 */
	private void doInviteInBackground(List<String> list) {
		if(list == null) {
			return;
		}
		List<String> newList = new ArrayList<String>();
		for(int i = 0; i < list.size(); i++) {
			String one = list.get(i);
			if(!TextUtils.isEmpty(one)) {
				ZKTelephony.ZKPhoneNumberType numberType = ZKPhoneNumberUtil.getPhoneNumberType(one);
				if(numberType != ZKTelephony.ZKPhoneNumberType.LANDLINE) {
					newList.add(one);
				}
			}
		}
		if(newList.size() == 0) {
			return;
		}
		WebApiClientV2.invite(newList);
	}

	/**
	 * Final step of a registration. It records the first install and prepares the file directories
	 * before logging in. On success it stores a User built from ZKConfigHelper's domain
	 * credentials and the server's user and auth, and inserts the principal SIM profile.
	 */
	private void doLoginInBackground(String normalizedPhoneNumber, String regionCode, String userName, String userToken, String securityCheckDomainName, String securityCheckDomainUser, ZKCallbacks.ZKCommonCallback callback) {
		InnerZalteriaSDK.updateFirstInstall();
		InnerZalteriaSDK.initFileDirs();

		boolean success = WebApiClientV2.login(normalizedPhoneNumber, regionCode, userName, userToken, securityCheckDomainName, securityCheckDomainUser, true);
		if(success) {
			User user = new User();
			user.domainName = ZKConfigHelper.getInstance().getDomainName();
			user.domainUserName = ZKConfigHelper.getInstance().getUserName();
			user.domainPassword = ZKConfigHelper.getInstance().getPassword();
			user.user = userName;
			user.userToken = userToken;
			user.customerId = normalizedPhoneNumber;
			// addNewUser is used here, while the number change path uses updateChangeUser. The
			// logged message is the same in both paths.
			UserDao.getInstance().addNewUser(user);
			ZKLog.d(TAG, "User has been added into the DB and marked as active.");
			ProfileDAO.getInstance().insertProfile("principal", normalizedPhoneNumber, "", "SIM Profile", regionCode, "", "", "", true);

			// The caller is told of success before the profiles are fetched and the XMPP and SIP
			// services started, so those may still be running when onSuccess returns.
			callback.onSuccess();

			ZKProfileManagerImpl.getInstance().getAllProfiles();
			ServiceCommander.startXMPPAndSipIfNeed(ZalteriaSDK.getApplicationContext());
		} else {
			callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
		}
	}

	/**
	 * This function would make a call for login.
	 */
	private void doLoginInBackgroundForChangeMobileNumber(String normalizedPhoneNumber, String regionCode, String userName, String userToken, String securityCheckDomainName, String securityCheckDomainUser, ZKCallbacks.ZKCommonCallback callback) {
		boolean success = WebApiClientV2.login(normalizedPhoneNumber, regionCode, userName, userToken, securityCheckDomainName, securityCheckDomainUser, true);
		if(success) {
			ServiceCommander.killService(ZalteriaSDK.getApplicationContext());

			User user = new User();
			user.domainName = ZKConfigHelper.getInstance().getDomainName();
			user.domainUserName = ZKConfigHelper.getInstance().getUserName();
			user.domainPassword = ZKConfigHelper.getInstance().getPassword();
			user.user = userName;
			user.userToken = userToken;
			user.customerId = normalizedPhoneNumber;
			UserDao.getInstance().updateChangeUser(user);
			ZKLog.d(TAG, "User has been added into the DB and marked as active.");
			ZKProfileManagerImpl.getInstance().getAllProfiles();
			ServiceCommander.startXMPPAndSipIfNeed(ZalteriaSDK.getApplicationContext());
			callback.onSuccess();
		} else {
			callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
		}
	}

	/**
	 * Validates the code entered for changing the phone number and logs in
	 * with the new number on success.
	 * 
	 * @param enteredCode
	 *            : The entered code to validate the new phone number
	 */
	private void doValidatingCodeInBackground(String enteredCode, AbstractWebApiClient.PrecedureType precedureType, ZKCallbacks.ZKCommonCallback callback) {
		// A null code would throw here. Both callers reject empty codes with TextUtils.isEmpty
		// before starting the thread.
		if(enteredCode.length() == 0) {
			callback.onError(ZKReturnCode.INVALID_PARAMETER, ZKReturnCode.getCodeText(ZKReturnCode.INVALID_PARAMETER));
			return;
		}
		
		String normalizedNumber = SettingsManager.getInstance().fetchString(NORMALIZED_TARGET_PHONE_NUMBER_KEY);
		String regionCode = SettingsManager.getInstance().fetchString(REGION_CODE_TARGET_PHONE_NUMBER_KEY);
		String validationType = SettingsManager.getInstance().fetchString(VALIDATION_TYPE_KEY);
		String validateId = SettingsManager.getInstance().fetchString(VALIDATION_ID_CHANGE_PHONE_KEY);
		// Without a stored target number and token there is nothing to validate, so the caller is
		// told that changePhoneNumber was not called. precedureType is not read in this method.
		if(TextUtils.isEmpty(normalizedNumber) || TextUtils.isEmpty(validateId)) {
			callback.onError(ZKReturnCode.CHANGE_PHONE_NUMBER_NOT_CALLED, ZKReturnCode.getCodeText(ZKReturnCode.CHANGE_PHONE_NUMBER_NOT_CALLED));
			return;
		}

		NetworkUtility.Response response = WebApiClientV2.changeMobileNumberValidation(validateId, enteredCode, validationType);
		JSONObject jsonObject = null;

		if(response != null) {
			switch (response.responseCode) {
			case 200:
			case 201:
			case 202:

				if(TextUtils.isEmpty(response.responseValue)) {
					callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
					break;
				}
				try {
					jsonObject = new JSONObject(response.responseValue);
					String userName = jsonObject.optString("user");
					// getJSONObject throws JSONException when auth is missing, which leads to
					// UNKNOWN_ERROR. Its JSON text becomes the user token for login.
					String auth = jsonObject.getJSONObject("auth").toString();
					String expires = jsonObject.optString("expire");
					if(TextUtils.isEmpty(auth) || TextUtils.isEmpty(regionCode) || TextUtils.isEmpty(normalizedNumber)) {
						callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
						break;
					}
					// The SMS verifier started by listenForSMS is stopped before logging in. The
					// is_new_pref_encryption flag is committed before login writes the new user.
					PhoneNumberVerifier.stopActionVerify(ZalteriaSDK.getApplicationContext());

					SettingsManager.getInstance().commitBoolean("is_new_pref_encryption", true);

					doLoginInBackgroundForChangeMobileNumber(normalizedNumber, regionCode, userName, auth, null, null, callback);
					// Runs after the login whether it succeeded or not, so any further attempt
					// needs a new changePhoneNumber.
					clearTempDataOfRegOrChangeNumber();
				} catch(JSONException ex) {
					callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
				}
				break;
			case 400:
			{
				callback.onError(response.responseCode, "Malformed URI/Parameters");
				break;
			}
			case 401:
			{
				callback.onError(response.responseCode, "Invalid basic authentication");
				break;
			}
			case 409:
			{
				callback.onError(response.responseCode, "User already exists");
				break;
			}
			case 500:
			{
				callback.onError(response.responseCode, "Internal server error");
				break;
			}
			default:
				callback.onError(response.responseCode, response.errorMessage);
				break;
			}
		} else {
			callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
		}
	}

	/**
	 * Validates a registration code. A 200 with a body either logs in or reports
	 * EMAIL_REGISTRATION_REQUIRED. A 200 with an empty body completes an email validation with the
	 * credentials held from the SMS step.
	 */
	private void doValidatingCodeV1InBackground(String enteredCode, ZKCallbacks.ZKCommonCallback callback) {
		if(enteredCode.length() == 0) {
			callback.onError(ZKReturnCode.INVALID_PARAMETER, ZKReturnCode.getCodeText(ZKReturnCode.INVALID_PARAMETER));
			return;
		}
		String normalizedNumber = SettingsManager.getInstance().fetchString(NORMALIZED_TARGET_PHONE_NUMBER_KEY);
		String regionCode = SettingsManager.getInstance().fetchString(REGION_CODE_TARGET_PHONE_NUMBER_KEY);
		String validationType = SettingsManager.getInstance().fetchString(VALIDATION_TYPE_KEY);
		String validateId = SettingsManager.getInstance().fetchString(VALIDATION_ID_CHANGE_PHONE_KEY);
		if(TextUtils.isEmpty(normalizedNumber) || TextUtils.isEmpty(validateId)) {
			callback.onError(ZKReturnCode.CHANGE_PHONE_NUMBER_NOT_CALLED, ZKReturnCode.getCodeText(ZKReturnCode.CHANGE_PHONE_NUMBER_NOT_CALLED));
			return;
		}

		// Once an SMS validation has switched the flow to email registration, the email type is
		// sent whatever type was stored.
		if(isEmailValidation()) {
			validationType = "email";
		}

		NetworkUtility.Response response = WebApiClientV2.validatingCode(validateId, enteredCode, validationType);
		JSONObject jsonObject = null;
		if(response != null) {
			// 422 and 401 both map to INVALID_SMS_CODE with the server's message. 400, 500 and any
			// code without a branch become UNKNOWN_ERROR.
			if(response.responseCode == 422) {
				callback.onError(ZKReturnCode.INVALID_SMS_CODE, response.errorMessage);
			} else if(response.responseCode == 401) {
				callback.onError(ZKReturnCode.INVALID_SMS_CODE, response.errorMessage);
			} else if(response.responseCode == 400) {
				callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
			} else if(response.responseCode == 500) {
				callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
			} else if(response.responseCode == 200) {
				// An empty body can only finish an email validation. It logs in with LOCAL_USER
				// and LOCAL_AUTH saved by the earlier SMS validation; with either missing, or for
				// a non-email type, the result is UNKNOWN_ERROR.
				if (TextUtils.isEmpty(response.responseValue)) {
					if ("email".equalsIgnoreCase(validationType)) {
						String loginUser = SettingsManager.getInstance().fetchString(LOCAL_USER);
						String loginAuth = SettingsManager.getInstance().fetchString(LOCAL_AUTH);
						if (loginUser != null && !loginUser.isEmpty() && loginAuth != null && !loginAuth.isEmpty()) {
							PhoneNumberVerifier.stopActionVerify(ZalteriaSDK.getApplicationContext());

							SettingsManager.getInstance().commitBoolean("is_new_pref_encryption", true);

							doLoginInBackground(normalizedNumber, regionCode, loginUser, loginAuth, null, null, callback);
							clearTempDataOfRegOrChangeNumber();
						} else {
							callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
						}
					} else {
							callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
					}
				} else {
					try {
						jsonObject = new JSONObject(response.responseValue);
						String userName = jsonObject.optString("user");
						JSONObject authJSON = jsonObject.getJSONObject("auth");
						boolean needEmailVerification = jsonObject.optBoolean("email_verification_required", false);
						boolean canShowEmailAlternative = SettingsManager.getInstance().fetchBoolean(EMAIL_VERIFICATION_ALLOWED);
						String auth = authJSON.toString();
						String expires = jsonObject.optString("expire");
						// Both waiting flags are cleared as soon as a JSON body arrives, before
						// the checks below, so they are cleared even when those checks fail.
						SettingsManager.getInstance().commitBoolean(WAITING_FOR_SMS_OTP, false);
						SettingsManager.getInstance().commitBoolean(WAITING_FOR_EMAIL_OTP, false);
						// The customer id saved by account creation must still be present. A
						// validation after clearTempDataOfRegOrChangeNumber fails here.
						if (TextUtils.isEmpty(auth) || TextUtils.isEmpty(regionCode) || TextUtils.isEmpty(normalizedNumber) || TextUtils.isEmpty(SettingsManager.getInstance().fetchString(CUSTOMER_ID_KEY))) {
							callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
						} else {
							// When the server wants email verification and account creation
							// allowed it, the auth and user are parked in LOCAL_AUTH and
							// LOCAL_USER and the flow is handed to registerEmail. The caller
							// learns this through onError with EMAIL_REGISTRATION_REQUIRED, not
							// through onSuccess.
							if (needEmailVerification && canShowEmailAlternative) {
								SettingsManager.getInstance().commitBoolean(NEED_EMAIL_REGISTRATION, true);
								SettingsManager.getInstance().commitBoolean(IS_EMAIL_REGISTRATION, true);
								SettingsManager.getInstance().saveString(LOCAL_AUTH, auth);
								SettingsManager.getInstance().saveString(LOCAL_USER, userName);
								callback.onError(ZKReturnCode.EMAIL_REGISTRATION_REQUIRED, ZKReturnCode.getCodeText(ZKReturnCode.EMAIL_REGISTRATION_REQUIRED));
							} else {
								PhoneNumberVerifier.stopActionVerify(ZalteriaSDK.getApplicationContext());

								SettingsManager.getInstance().commitBoolean("is_new_pref_encryption", true);

								// Same order as the change flow: stop the SMS verifier, commit the
								// encryption flag, log in, then clear the temporary state.
								doLoginInBackground(normalizedNumber, regionCode, userName, auth, null, null, callback);
								clearTempDataOfRegOrChangeNumber();
							}
						}
					} catch (JSONException ex) {
						callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
					}
				}
			} else {
				callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
			}
		} else {
			callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
		}
	}

	/**
	 * Get the instance of ZKAccountManager.
	 */
	public static ZKAccountManagerImpl getInstance() {
		// Created on the first call and reused afterwards.
		if (mInstance == null) {
			mInstance = new ZKAccountManagerImpl();
		}
		return mInstance;
	}

	/**
	 * Turns a Play Integrity error code into its constant name for the onError message. A code not
	 * listed here becomes OTHER.
	 */
	private String getIntegrityErrorString(int i) {
		switch (i) {
			case -5: return "APP_NOT_INSTALLED";
			case -7: return "APP_UID_MISMATCH";
			case -9: return "CANNOT_BIND_TO_SERVICE";
			case -16: return "CLOUD_PROJECT_NUMBER_IS_INVALID";
			case -12: return "GOOGLE_SERVER_UNAVAILABLE";
			case -100: return "INTERNAL_ERROR";
			case -13: return "NONCE_IS_NOT_BASE64";
			case -10: return "NONCE_TOO_SHORT";
			case -6: return "PLAY_SERVICES_NOT_FOUND";
			case -15: return "PLAY_SERVICES_VERSION_OUTDATED";
			case -4: return "PLAY_STORE_ACCOUNT_NOT_FOUND";
			case -2: return "PLAY_STORE_NOT_FOUND";
			case -14: return "PLAY_STORE_VERSION_OUTDATED";
			case -8: return "TOO_MANY_REQUESTS";
			case -1: return "API_NOT_AVAILABLE";
			case -3: return "NETWORK_ERROR";
			case 0: return "NO_ERROR";
			default: return "OTHER";
		}
	}
	/**
	 * Replaces any pending retry with a one-shot Timer task that asks for a new token after delay
	 * milliseconds, using requestCount + 1 as the count.
	 */
	private void exponentialIntegrityCheck(final int requestCount, final String nonce, final long projectId, final long delay, final ZKCallbacks.ZKGenericCallback<String> callback) {
		if (integrityTimer != null) {
			integrityTimer.cancel();
			integrityTimer = null;
		}
		integrityTimer = new Timer();
		final TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				startSecurityIntegrityToken(ZKAccountManagerImpl.this, requestCount + 1, nonce, projectId, callback);
			}
		};
		integrityTimer.schedule(timerTask, delay);
	}
	/**
	 * Asks Play Integrity for a token bound to the server nonce and the cloud project number. The
	 * token string or an error is reported from the Task listeners, not from this thread.
	 */
	private void getSecurityIntegrityToken(final int requestCount, final String nonce, final long projectId, final ZKCallbacks.ZKGenericCallback<String> callback) {
		IntegrityManager integrityManager = IntegrityManagerFactory.create(ZalteriaSDK.getApplicationContext());
		IntegrityTokenRequest integrityTokenRequest =
				IntegrityTokenRequest.builder().setNonce(nonce).setCloudProjectNumber(projectId).build();
		Task<IntegrityTokenResponse> integrityTokenResponse = integrityManager.requestIntegrityToken(integrityTokenRequest);
		integrityTokenResponse.addOnSuccessListener(response -> {
			callback.onSuccess(response.token());
		});
		integrityTokenResponse.addOnFailureListener(e -> {
			if (e instanceof IntegrityServiceException) {
				IntegrityServiceException ise = (IntegrityServiceException)e;
				// retry once on a network error
				if (requestCount == 0 && ise.getErrorCode() == -3) {
					// A network error on the first request, count 0, is retried after (0+1)*2 = 2
					// ms. exponentialIntegrityCheck passes count 1 and its task adds 1 again, so
					// the second request runs with count 2. Any failure of that request then goes
					// to onError with code 1202, with no further retry.
					exponentialIntegrityCheck(requestCount+1, nonce, projectId, (requestCount+1) * 2, callback);
				} else {
					callback.onError(1202, getIntegrityErrorString(ise.getErrorCode()));
				}
			} else {
				// Any exception other than IntegrityServiceException is reported as code 1202 with
				// OTHER.
				callback.onError(1202, "OTHER");
			}
		});
	}

	static void startValidatingCode(ZKAccountManagerImpl instance, String registeredPhoneNumber, AbstractWebApiClient.PrecedureType precedureType, ZKCallbacks.ZKCommonCallback callback) {
		instance.doValidatingCodeInBackground(registeredPhoneNumber, precedureType, callback);
	}

	static void startValidatingCodeV1(ZKAccountManagerImpl instance, String registeredPhoneNumber, ZKCallbacks.ZKCommonCallback callback) {
		instance.doValidatingCodeV1InBackground(registeredPhoneNumber, callback);
	}

	static void startSecurityIntegrityToken(ZKAccountManagerImpl instance, int requestCount, String nonce, long projectId, final ZKCallbacks.ZKGenericCallback<String> callback) {
		instance.getSecurityIntegrityToken(requestCount, nonce, projectId, callback);
	}

	static void startValidateEmail(ZKAccountManagerImpl instance, String verificationCode, ZKCallbacks.ZKCommonCallback callback) {
		instance.validateEmailInBg(verificationCode, callback);
	}

	/**
	 * Confirms the code sent for an email update, using the token stored by updateEmail or
	 * registerEmail. Only 200 counts as success, and it clears the update wait flag; 422 is
	 * reported as code 201 with the server's message, and every other code, 401 included, becomes
	 * UNKNOWN_ERROR.
	 */
	private void validateEmailInBg(String verificationCode, ZKCallbacks.ZKCommonCallback callback) {
		String emailValidationToken = SettingsManager.getInstance().fetchString(VALIDATION_ID_CHANGE_PHONE_KEY);
		NetworkUtility.Response response = WebApiClientV2.validatingCode(emailValidationToken, verificationCode, "email");
		if (response != null) {
			if(response.responseCode == 422) {
				callback.onError(201, response.errorMessage);
			} else if(response.responseCode == 400) {
				callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
			} else if(response.responseCode == 500) {
				callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
			} else if (response.responseCode == 200) {
				SettingsManager.getInstance().commitBoolean(WAITING_FOR_SETTING_EMAIL_OTP, false);
				callback.onSuccess();
			} else {
				callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
			}
		} else {
			callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
		}
	}

	/**
	 * Wipes the local account data: the contact info cache, the settings' user data, the IM
	 * manager, the active account in UserDao, the first install time, the archive id, the SDK and
	 * IM tables, the IM database instance and the chat caches.
	 */
	protected void clearCache() {
		SettingsManager settingsManager = SettingsManager.getInstance();
		ContactsZalteriaInfoCacher.cleanCache();
		settingsManager.clearUserData();
		ZKIMManagerImpl.clearInstance();
		UserDao.getInstance().logoutCurrentAccount();
		InnerZalteriaSDK.clearFirstInstallTime();
		LatestArchiveIdHelper.forceUpdateEmptyArchiveId(ZalteriaSDK.getApplicationContext());
		ZKSDKDataManager.deleteAllTable();
		ZKIMDataManager.clearAllTable();
		ZKIMDataManager.clearDBInstance();
		ZKChatImpl.clearArchiveFetchedCompletedChats();
		ZKChatImpl.clearParticipantsCache();
		MessageRunnable.clear();
	}

	/**
	 * Stops the watchdog, telephony and IM, resets the IM controller, kills the service and clears
	 * the cache, in that order. An exception from any step skips the steps after it, clearCache
	 * included, and is only printed. The callback still receives onSuccess in that case.
	 */
	protected void doLogoutInBackground(ZKCallbacks.ZKCommonCallback callback) {
		Context context = ZalteriaSDK.getApplicationContext();
		try {
			WatchDogUtility.stopWatchDogForPlingmService(context);
			ZKTelephonyImpl.getInstance().stop(context);
			ZKIMManagerImpl.getInstance().processIMLogOut();
			JNIBridge.getBridge().resetZKIMController();
			ServiceCommander.killService(context);
			clearCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (callback != null) {
			callback.onSuccess();
		}
	}

	/**
	 * Marks XMPP as connecting and starts the IM service. Contacts are synced only while the app
	 * is in the foreground.
	 */
	public void startIMAndSyncContact() {
		XmppUtils.fireXMPPConnecting();
		ZKIMProcessHandler.getInstance().startIMService();
		if (InnerZalteriaSDK.isAppInForeground()) {
			ContactsSyncManager.getInstance().onGoForeground();
		}
	}
	/************************** ZKAccountManager Contract*************************************/

	@Override
	public CreditInfo getZalteriaBalance(String currencyCode, GetCreditCallback getCreditCallback) {
		return null;
	}

	@Override
	public CreditInfo getBalance(String currencyCode, GetCreditCallback getCreditCallback) {
		// get credits from network
		return PaymentUtils.getCreditInBackground(ZalteriaSDK.getApplicationContext(), currencyCode, getCreditCallback);
	}

	@Override
	public Date getExpiryDate(GetExpireDateCallback getExpireDateCallback) {
		return PaymentUtils.getExpireTimeInBackground(ZalteriaSDK.getApplicationContext(), getExpireDateCallback);
	}

	@Override
	public boolean hadPreValidation() {
		// True after a create or change request has stored a target number, until
		// clearTempDataOfRegOrChangeNumber empties it.
		return !TextUtils.isEmpty(SettingsManager.getInstance().fetchString(NORMALIZED_TARGET_PHONE_NUMBER_KEY));
	}

	@Override
	public void clearPreValidation() {
	}

	@Override
	public void registerPhoneNumber(String rawNumber, String regionCode, String normalizedNumber, String name, long anyId, int digitCount, ZKCallbacks.ZKGenericCallback<Integer> callback) {
		if(callback == null) {
			return;
		}
		if(TextUtils.isEmpty(ZKConfigHelper.getInstance().getDBPassword()) && !ZalteriaSDK.isLegacyStart()) {
			throw new RuntimeException("DB Password should not be empty, Please set DB password in com.zalteria.sdk.android.ZKSDKConfiguration.Storage.setDBPassword using ZKSDKConfiguration");
		}
		// The cache and the device UUID are cleared before the arguments are checked, so even a
		// call with invalid arguments wipes the local account data.
		clearCache();
		DeviceUuidHelper.clearUUID();
		if(TextUtils.isEmpty(rawNumber) || TextUtils.isEmpty(regionCode) || TextUtils.isEmpty(normalizedNumber)) {
			callback.onError(ZKReturnCode.INVALID_PARAMETER, ZKReturnCode.getCodeText(ZKReturnCode.INVALID_PARAMETER));
			return;
		}

		clearTempDataOfRegOrChangeNumber();
		SettingsManager.getInstance().setIsoCode(regionCode);
		// A number that has no bare form fails with NUMBER_NOT_CORRECT before any request is sent.
		String numberInBareFormat = ZKPhoneNumberUtil.toBareFormat(rawNumber);
		if(TextUtils.isEmpty(numberInBareFormat)) {
			callback.onError(ZKReturnCode.NUMBER_NOT_CORRECT, ZKReturnCode.getCodeText(ZKReturnCode.NUMBER_NOT_CORRECT));
			return;
		}
		String normalizeNumber = normalizedNumber;
		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Arguments are passed by position: the bare number becomes the target number, the
				// caller's normalized number becomes the customer id, digitCount goes in as
				// bizCode, name as sipRegisterId, and an empty string as gcmId.
				startCreateAccount(ZKAccountManagerImpl.this, numberInBareFormat, regionCode, normalizeNumber, digitCount, name, "", callback);
			}
		}, "user registration");
		backgroundThread.start();
	}

	@Override
	public boolean needEmailValidation() {
		// Set by a registration SMS validation that asked for email registration.
		return SettingsManager.getInstance().fetchBoolean(NEED_EMAIL_REGISTRATION);
	}

	@Override
	public String maskEmail() {
		return SettingsManager.getInstance().fetchString(MASKED_EMAIL);
	}

	@Override
	public boolean isEmailValidation() {
		// Same stored flag as needEmailValidation. It also makes the registration code validation
		// send the email type.
		return SettingsManager.getInstance().fetchBoolean(IS_EMAIL_REGISTRATION);
	}

	@Override
	public boolean waitingForEmailOTP() {
		return SettingsManager.getInstance().fetchBoolean(WAITING_FOR_EMAIL_OTP);
	}

	@Override
	public boolean waitingForSMSOTP() {
		return SettingsManager.getInstance().fetchBoolean(WAITING_FOR_SMS_OTP);
	}

	@Override
	public void validateRegistration(String enteredCode, ZKCallbacks.ZKCommonCallback callback) {
		if (callback == null) {
			return;
		}
		if(TextUtils.isEmpty(enteredCode)) {
			callback.onError(ZKReturnCode.INVALID_PARAMETER, ZKReturnCode.getCodeText(ZKReturnCode.INVALID_PARAMETER));
			return;
		}
		String validateId = SettingsManager.getInstance().fetchString(VALIDATION_ID_CHANGE_PHONE_KEY);
		if(TextUtils.isEmpty(validateId)) {
			callback.onError(ZKReturnCode.REGISTRATION_NOT_CALLED, ZKReturnCode.getCodeText(ZKReturnCode.REGISTRATION_NOT_CALLED));
			return;
		}
		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				startValidatingCodeV1(ZKAccountManagerImpl.this, enteredCode, callback);
			}
		}, "validate code for reg");
		backgroundThread.start();
	}

	@Override
	public void validateEmail(String verificationCode, ZKCallbacks.ZKCommonCallback callback) {
		if (callback == null) {
			return;
		}
		if(TextUtils.isEmpty(verificationCode)) {
			callback.onError(ZKReturnCode.INVALID_PARAMETER, ZKReturnCode.getCodeText(ZKReturnCode.INVALID_PARAMETER));
			return;
		}
		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				startValidateEmail(ZKAccountManagerImpl.this, verificationCode, callback);
			}
		}, "validate code for reg");
		backgroundThread.start();
	}

	@Override
	public void changePhoneNumber(String rawNumber, String regionCode, int digitCount, ZKCallbacks.ZKGenericCallback<Integer> callback) {
		if(rawNumber == null || regionCode == null || callback == null) {
			throw new IllegalArgumentException("The parameter callback could not be null.");
		}
		clearTempDataOfRegOrChangeNumber();
		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				startChangePhoneNumber(ZKAccountManagerImpl.this, rawNumber, regionCode, digitCount, false, callback);
			}
		}, "change phone number");
		backgroundThread.start();
	}

	@Override
	public void validateChangingPhoneNumber(String enteredCode, ZKCallbacks.ZKCommonCallback callback) {
		if (callback == null) {
			return;
		}
		if(TextUtils.isEmpty(enteredCode)) {
			callback.onError(ZKReturnCode.INVALID_PARAMETER, ZKReturnCode.getCodeText(ZKReturnCode.INVALID_PARAMETER));
			return;
		}
		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				startValidatingCode(ZKAccountManagerImpl.this, enteredCode, AbstractWebApiClient.PrecedureType.ChangePhoneNumber, callback);
			}
		}, "validate code for ch");
		backgroundThread.start();
	}

	@Override
	public void listenForSMS(ZKSmsReceiver receiver) {
		mZkSmsReceiver = receiver;
		PhoneNumberVerifier.startActionVerify(ZalteriaSDK.getApplicationContext());
	}

	@Override
	public void clearWaitingForEmailOTP() {
		SettingsManager.getInstance().commitBoolean(WAITING_FOR_EMAIL_OTP, false);
	}

	@Override
	public void clearWaitingForSMSOTP() {
		SettingsManager.getInstance().commitBoolean(WAITING_FOR_SMS_OTP, false);
	}

	@Override
	public boolean isEmailVerified() {
		return SettingsManager.getInstance().isEmailVerified();
	}

	@Override
	public void clearWaitingForSettingEmailOTP() {
		SettingsManager.getInstance().commitBoolean(WAITING_FOR_SETTING_EMAIL_OTP, false);
	}

	@Override
	public boolean waitingForUpdateEmailOTP() {
		return SettingsManager.getInstance().fetchBoolean(WAITING_FOR_SETTING_EMAIL_OTP);
	}

	@Override
	public void registerEmail(String newEmailAddress, int digitCount, ZKCallbacks.ZKGenericCallback<Integer> callback) {
		if(callback == null) {
			return;
		}
		if(TextUtils.isEmpty(newEmailAddress)) {
			callback.onError(ZKReturnCode.INVALID_PARAMETER, ZKReturnCode.getCodeText(ZKReturnCode.INVALID_PARAMETER));
			return;
		}
		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String normalizedNumber = SettingsManager.getInstance().fetchString(NORMALIZED_TARGET_PHONE_NUMBER_KEY);
				String token = SettingsManager.getInstance().fetchString(LOCAL_AUTH);
				String loginUser = SettingsManager.getInstance().fetchString(LOCAL_USER);
				NetworkUtility.Response response = WebApiClientV2.registerEmail(newEmailAddress, normalizedNumber, loginUser, digitCount, token);
				// The SMS wait flag is cleared as soon as the request returns, before its result
				// is checked.
				SettingsManager.getInstance().commitBoolean(WAITING_FOR_SMS_OTP, false);
				JSONObject jsonObject = null;
				if(response != null) {
					switch (response.responseCode) {
						case 200:
						case 201:

							if(TextUtils.isEmpty(response.responseValue)) {
								callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
								break;
							}
							try {
								jsonObject = new JSONObject(response.responseValue);
								String validationToken = jsonObject.optString("validation_token");
								String validationType = jsonObject.optString("validation_type");
								String maskedEmail = jsonObject.optString("masked_email", "");
								int digitsCount = jsonObject.optInt("digits", 4);
								boolean canShowSMSVerification = jsonObject.optBoolean("voice_verification_allowed", false);
								// A missing, empty or literal "null" masked email falls back to
								// the full address, so maskEmail always has something to show
								// after a successful request.
								if (maskedEmail == null || maskedEmail.equalsIgnoreCase("") || maskedEmail.equalsIgnoreCase("null")) {
									maskedEmail = newEmailAddress;
								}
								SettingsManager.getInstance().saveString(NORMALIZED_TARGET_EMAIL_KEY, newEmailAddress);
								SettingsManager.getInstance().saveString(VALIDATION_TYPE_KEY, validationType);
								SettingsManager.getInstance().saveString(MASKED_EMAIL, maskedEmail);
								SettingsManager.getInstance().saveInteger(DIGITS_FOR_VALIDATION, digitsCount);
								SettingsManager.getInstance().saveString(VALIDATION_ID_CHANGE_PHONE_KEY, validationToken);
								// The SMS alternative flag is set from the server's
								// voice_verification_allowed field.
								SettingsManager.getInstance().commitBoolean(CAN_SHOW_SMS_VERIFICATION, canShowSMSVerification);
								SettingsManager.getInstance().commitBoolean(WAITING_FOR_EMAIL_OTP, true);
								callback.onSuccess(Integer.valueOf(digitsCount));
							} catch(JSONException ex) {
								callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
							}
							break;
						case 400:
							callback.onError(response.responseCode, "Malformed URI/Parameters");
							break;
						case 401:
							callback.onError(response.responseCode, "Invalid basic authentication");
							break;
						case 409:
							callback.onError(response.responseCode, "User already exists");
							break;
						case 500:
							callback.onError(response.responseCode, "Internal server error");
							break;
						default:
							callback.onError(response.responseCode, response.errorMessage);
							break;
					}
				} else {
					callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
				}
			}
		});
		backgroundThread.start();
	}

	@Override
	public void updateEmail(String newEmailAddress, int digitCount, ZKCallbacks.ZKGenericCallback<Integer> callback) {
		if(callback == null) {
			return;
		}
		if(TextUtils.isEmpty(newEmailAddress)) {
			callback.onError(ZKReturnCode.INVALID_PARAMETER, ZKReturnCode.getCodeText(ZKReturnCode.INVALID_PARAMETER));
			return;
		}
		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				SettingsManager settingsManager = SettingsManager.getInstance();
				String phoneNumber = getRegisteredPhoneNumber();
				String token = settingsManager.getUserToken();
				String customerId = settingsManager.getCustomerId();

				NetworkUtility.Response response = WebApiClientV2.registerEmail(newEmailAddress, phoneNumber,
						customerId, digitCount, token);
				// Cleared before the response is checked, so a failed request leaves no update
				// pending.
				SettingsManager.getInstance().commitBoolean(WAITING_FOR_SETTING_EMAIL_OTP, false);
				JSONObject jsonObject = null;
				if(response != null) {
					switch (response.responseCode) {
						case 200:
						case 201:

							if(TextUtils.isEmpty(response.responseValue)) {
								callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
								break;
							}
							try {
								jsonObject = new JSONObject(response.responseValue);
								String validationToken = jsonObject.optString("validation_token");
								String validationType = jsonObject.optString("validation_type");
								String maskedEmail = jsonObject.optString("masked_email", "");
								int digitsCount = jsonObject.optInt("digits", 4);
								boolean canShowSMSVerification = jsonObject.optBoolean("voice_verification_allowed", false);
								if (maskedEmail == null || maskedEmail.equalsIgnoreCase("") || maskedEmail.equalsIgnoreCase("null")) {
									maskedEmail = newEmailAddress;
								}
								SettingsManager.getInstance().saveString(NORMALIZED_TARGET_EMAIL_KEY, newEmailAddress);
								SettingsManager.getInstance().saveString(VALIDATION_TYPE_KEY, validationType);
								SettingsManager.getInstance().saveString(MASKED_EMAIL, maskedEmail);
								SettingsManager.getInstance().saveInteger(DIGITS_FOR_VALIDATION, digitsCount);
								SettingsManager.getInstance().saveString(VALIDATION_ID_CHANGE_PHONE_KEY, validationToken);
								// Unlike registerEmail, the voice flag goes to CAN_SHOW_VV and the
								// wait flag to WAITING_FOR_SETTING_EMAIL_OTP.
								SettingsManager.getInstance().commitBoolean(CAN_SHOW_VV, canShowSMSVerification);
								SettingsManager.getInstance().commitBoolean(WAITING_FOR_SETTING_EMAIL_OTP, true);
								callback.onSuccess(Integer.valueOf(digitsCount));
							} catch(JSONException ex) {
								callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
							}
							break;
						case 400:
							callback.onError(response.responseCode, "Malformed URI/Parameters");
							break;
						case 401:
							callback.onError(response.responseCode, "Invalid basic authentication");
							break;
						case 409:
							callback.onError(response.responseCode, "User already exists");
							break;
						case 500:
							callback.onError(response.responseCode, "Internal server error");
							break;
						default:
							callback.onError(response.responseCode, response.errorMessage);
							break;
					}
				} else {
					callback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
				}
			}
		});
		backgroundThread.start();
	}

	@Override
	public void makeVVChangeSIMNumber(int digitCount, ZKCallbacks.ZKGenericCallback<Integer> callback) {
		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String normalizedNumber = SettingsManager.getInstance().fetchString(NORMALIZED_TARGET_PHONE_NUMBER_KEY);
				String regionCode = SettingsManager.getInstance().fetchString(REGION_CODE_TARGET_PHONE_NUMBER_KEY);
				startChangePhoneNumber(ZKAccountManagerImpl.this, normalizedNumber, regionCode, digitCount, true, callback);
			}
		}, "change phone number");
		backgroundThread.start();
	}

	@Override
	public void makeCallToDeviceWithLanguageCode(String languageCode, String validationType, long requestId, int digitCount, ZKCallbacks.ZKGenericCallback<Integer> callback) {
		if (callback == null) {
			return;
		}
		String normalizedNumber = SettingsManager.getInstance().fetchString(NORMALIZED_TARGET_PHONE_NUMBER_KEY);
		if (TextUtils.isEmpty(normalizedNumber)) {
			callback.onError(ZKReturnCode.REGISTRATION_NOT_CALLED, ZKReturnCode.getCodeText(ZKReturnCode.REGISTRATION_NOT_CALLED));
			return;
		}
		if (TextUtils.isEmpty(languageCode)) {
			callback.onError(ZKReturnCode.INVALID_PARAMETER, ZKReturnCode.getCodeText(ZKReturnCode.INVALID_PARAMETER));
			return;
		}
		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				MakeCallTask makeCallTask = new MakeCallTask(new ResponseHandler() {
					@Override
					public void onSuccess(int digits) {
						callback.onSuccess(digits);
					}

					@Override
					public void onFailure(int code, String message) {
						callback.onError(code, message);
					}
				});
				// runs the request on this thread and reports a failure through the handler
				makeCallTask.onPostExecute(makeCallTask.doInBackground(normalizedNumber, "", languageCode,
						String.valueOf(requestId), String.valueOf(digitCount), validationType));
			}
		}, "user registration");
		backgroundThread.start();
	}

	@Override
	public String verifiedEmail() {
		return SettingsManager.getInstance().verifiedEmail();
	}

	@Override
	public String validationType() {
		return SettingsManager.getInstance().fetchString(VALIDATION_TYPE_KEY);
	}

	@Override
	public boolean canShowSMSAlternative() {
		// Written by account creation, registerEmail and MakeCallTask, and cleared by
		// clearTempDataOfRegOrChangeNumber.
		return SettingsManager.getInstance().fetchBoolean(CAN_SHOW_SMS_VERIFICATION);
	}

	@Override
	public boolean canShowVoiceValidation() {
		return SettingsManager.getInstance().fetchBoolean(CAN_SHOW_VV);
	}

	public void notifyFailedSMSReceived() {
		// Reports a failed SMS read to the receiver set by listenForSMS, if one is set.
		if (mZkSmsReceiver == null) {
			return;
		}
		mZkSmsReceiver.onFailedSMSReceived();
	}

	public void notifySuccessSMSReceived(String code) {
		// Passes the extracted code to the receiver set by listenForSMS, if one is set.
		if (mZkSmsReceiver == null) {
			return;
		}
		mZkSmsReceiver.onSMSReceived(code);
	}

	@Override
	public boolean isTransactionVerified(String paypalTransactionId, String iapTransactionId, String userId, String receiptStr, String chargeToken) {
		return false;
	}

	@Override
	public void invite(final List<String> list) {
		// A null or empty list returns before any thread is started.
		if (list == null || list.size()==0) {
			return;
		}
		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				startInvite(ZKAccountManagerImpl.this, list);
			}
		}, "invite");
		backgroundThread.start();
		
	}

	static void startInvite(ZKAccountManagerImpl instance, List<String> list) {
		instance.doInviteInBackground(list);	
	}

	/**
	 * Fetches a nonce from the server, then requests an integrity token for it with count 0, which
	 * allows one retry on a network error. A null callback returns silently.
	 */
	public void initSecurityCheck(final long projectId, final ZKCallbacks.ZKGenericCallback<String> callback) {
		if (callback == null) {
			return;
		}
		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = new WebApiClientV2().getNonce();
				// No nonce response is reported as 103 and an empty nonce as 1201, both with
				// ZKReturnCode's text.
				if (json == null) {
					callback.onError(103, ZKReturnCode.getCodeText(103));
					return;
				}
				String nonce = json.optString("nonce");
				if (nonce == null || nonce.length() <= 0) {
					callback.onError(1201, ZKReturnCode.getCodeText(1201));
					return;
				} else {
					startSecurityIntegrityToken(ZKAccountManagerImpl.this, 0, nonce, projectId, callback);
				}
			}
		}, "identify country info");
		backgroundThread.start();
	}

	@Override
	public void getVersionDetails(final GetVersionSupport getVersionSupport) {
		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				WebApiClientV2 webApiClientV2 = new WebApiClientV2();
				JSONObject jsonObject = webApiClientV2.getVersion();
				if (jsonObject == null) {
					getVersionSupport.onError(103, ZKReturnCode.getCodeText(103));
					return;
				}
				System.out.println("jsonObject  "+jsonObject);
				jsonObject = jsonObject.optJSONObject("android");
				if(jsonObject == null) {
					getVersionSupport.onError(104, ZKReturnCode.getCodeText(104));
				} else {
					String latestVersion = jsonObject.optString("latest");
					String supportedVersion = jsonObject.optString("supported");
					getVersionSupport.onSuccess(latestVersion, supportedVersion);
				}
			}
		}, "version_api");
		backgroundThread.start();
	}

	/**
	 * Only for a user already marked as logged in; otherwise nothing happens. bizCode chooses the
	 * services started after the login: 1 starts IM and contact sync, 2 starts telephony, 3 starts
	 * both, and any other value starts neither.
	 */
	public void forceLoginAndStartIMAndSIP(final int bizCode) {
		if (SettingsManager.getInstance().hasUserLoggedIn()) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					WebApiClientV2.doMigrationWork();
					SettingsManager setting = SettingsManager.getInstance();
					// A missing ISO code is derived from the stored user name, first by
					// ZKPhoneNumberUtil and then by building a phone number identifier. If both
					// fail, the code stays empty and the login still runs.
					if (TextUtils.isEmpty(setting.getIsoCode())) {
						String normalCode = ZKPhoneNumberUtil.getCountryFromPhoneNumber(setting.getUsername(), false);
						if (TextUtils.isEmpty(normalCode)) {
							ZKPhoneNumber phoneNumber = ZKAddressBookAccessor.generatePhoneNumberIdentifier(1, setting.getUsername(), 1);
							if (phoneNumber != null) {
								setting.setIsoCode(phoneNumber.getCountryISO());
							}
						} else {
							setting.setIsoCode(normalCode);
						}
					}
					// The stored user name is passed as the number and the customer id as the user
					// name. The last argument is false here, while forceLogin passes whether the
					// app is in the foreground.
					boolean login = WebApiClientV2.login(setting.getUsername(), setting.getIsoCode(), setting.getCustomerId(), setting.getUserToken(), null, null, false);
					if (login) {
						ZKProfileManagerImpl.getInstance().getAllProfiles();
						if (bizCode == 1 || bizCode == 3) {
							ZKAccountManagerImpl.getInstance().startIMAndSyncContact();
							WatchDogUtility.stopAlarmToDisconnectXMPP(ZalteriaSDK.getApplicationContext());
						}
						if (bizCode == 2 || bizCode == 3) {
							ZalteriaSDK.getTelephony().start(ZalteriaSDK.getApplicationContext());
						}
					}
				}
			});
			t.start();
		}
	}

	public void forceLogin() {
		// Same ISO repair and login as forceLoginAndStartIMAndSIP, without the migration work or
		// any service start. Profiles are fetched only after a successful login.
		if (SettingsManager.getInstance().hasUserLoggedIn()) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					SettingsManager setting = SettingsManager.getInstance();
					if (TextUtils.isEmpty(setting.getIsoCode())) {
						String normalCode = ZKPhoneNumberUtil.getCountryFromPhoneNumber(setting.getUsername(), false);
						if (TextUtils.isEmpty(normalCode)) {
							ZKPhoneNumber phoneNumber = ZKAddressBookAccessor.generatePhoneNumberIdentifier(1, setting.getUsername(), 1);
							if (phoneNumber != null) {
								setting.setIsoCode(phoneNumber.getCountryISO());
							}
						} else {
							setting.setIsoCode(normalCode);
						}
					}
					boolean isForeground = InnerZalteriaSDK.isAppInForeground();
					boolean login = WebApiClientV2.login(setting.getUsername(), setting.getIsoCode(), setting.getCustomerId(), setting.getUserToken(), null, null, isForeground);
					if (login) {
						ZKProfileManagerImpl.getInstance().getAllProfiles();
					}
				}
			}, "BG_login");
			t.start();
		}
	}


	/************************* IAAccountManager Contract***************************/
	@Override
	public void getSupportedCountries(final GetCountriesCallback getCountriesCallback) {
		// A null callback returns silently. A missing response is reported as
		// NETWORK_CONNECTION_PROBLEM and a code other than 200 as that code with an empty message.
		if (getCountriesCallback == null) {
			return;
		}
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				FEResponseParser feResponseParser = new FEResponseParser();
				NetworkUtility.Response response = new WebApiClientV2().getSupportedCountries();
				if (response == null) {
					getCountriesCallback.onError(ZKReturnCode.NETWORK_CONNECTION_PROBLEM, ZKReturnCode.getCodeText(ZKReturnCode.NETWORK_CONNECTION_PROBLEM));
					return;
				}
				if (response.responseCode != 200) {
					getCountriesCallback.onError(response.responseCode, "");
					return;
				}
				JSONObject jsonObject = null;
				// A body that is not JSON leaves jsonObject null, and it is still passed to the
				// parser. A null list from the parser becomes INTERNAL_ERROR.
				try {
					jsonObject = new JSONObject(response.responseValue);
				} catch (JSONException e) {

				}
				ArrayList<Country> countries = feResponseParser.getSupportedCountries(jsonObject);
				if(countries != null) {
					getCountriesCallback.onSuccess(countries);
				} else {
					getCountriesCallback.onError(ZKReturnCode.INTERNAL_ERROR, ZKReturnCode.getCodeText(ZKReturnCode.INTERNAL_ERROR));
				}
			}
		};
		Thread thread = new Thread(runnable, "Reading countries");
		thread.start();
	}

	@Override
	public void getLanguagesAvailableForVoiceValidation(final GetLanguageCallback getLanguageCallback) {
		// A null callback returns silently. The raw language list goes straight to the parser, and
		// a null result is reported as INTERNAL_ERROR.
		if (getLanguageCallback == null) {
			return;
		}
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				ArrayList<Language> languages = new FEResponseParser()
						.getSupportedLanguagesVV(new WebApiClientV2().getSupportedVoiceLanguageList());
				if (languages != null) {
					getLanguageCallback.onSuccess(languages);
				} else {
					getLanguageCallback.onError(ZKReturnCode.INTERNAL_ERROR, ZKReturnCode.getCodeText(ZKReturnCode.INTERNAL_ERROR));
				}
			}
		};
		Thread thread = new Thread(runnable, "Reading languages");
		thread.start();
	}

	@Override
	public void getProbableCountryBasedOnIPAddress(final ZKCallbacks.ZKGenericCallback<Country> getCountryCallback) {
		// A missing response and a response the parser cannot turn into a Country are both
		// reported as NETWORK_CONNECTION_PROBLEM.
		if (getCountryCallback == null) {
			return;
		}
		Thread backgroundThread = new Thread(new Runnable() {
			@Override
			public void run() {
				FEResponseParser feResponseParser = new FEResponseParser();
				WebApiClientV2 webApiClientV2 = new WebApiClientV2();
				JSONObject jsonObject = webApiClientV2.getIdentifyCountryByIpAddress();
				if (jsonObject == null) {
					getCountryCallback.onError(ZKReturnCode.NETWORK_CONNECTION_PROBLEM, ZKReturnCode.getCodeText(ZKReturnCode.NETWORK_CONNECTION_PROBLEM));
					return;
				}
				Country country = feResponseParser.getIdentifyCountryByIpAddressContent(jsonObject);
				if(country != null) {
					getCountryCallback.onSuccess(country);
				} else {
					getCountryCallback.onError(ZKReturnCode.NETWORK_CONNECTION_PROBLEM, ZKReturnCode.getCodeText(ZKReturnCode.NETWORK_CONNECTION_PROBLEM));
				}
			}
		}, "identify country info");
		backgroundThread.start();
	}

	@Override
	public ArrayList<TopUpPackage> getTopUpPackagesFromLocal(String currencyCode) {
		return new ArrayList<TopUpPackage>();
	}

	@Override
	public ArrayList<TopUpPackage> getTopUpPackagesFromNetwork(String currencyCode, GetTopUpPackagesCallback getTopUpPackagesCallback) {
		return PaymentUtils.getTopUpPackagesFromNetwork(currencyCode, getTopUpPackagesCallback);
	}

	@Override
	public void getPaymentTypes(GetPaymentMethodCallback getPaymentMethodCallback) {
		PaymentUtils.getPaymentTypes(getPaymentMethodCallback);
	}

	@Override
	public void deleteAccount(final ZKCallbacks.ZKCommonCallback zkCommonCallback) {
		if(zkCommonCallback == null) {
			return;
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				NetworkUtility.Response response = WebApiClientV2.deleteAccount();
				if(response != null) {
					switch (response.responseCode) {
					case 200:
					case 202:
						logout(zkCommonCallback);
						break;
					case 400:
						zkCommonCallback.onError(response.responseCode, "Malformed URI/Parameters");
						break;
					case 401:
						zkCommonCallback.onError(response.responseCode, "Invalid basic authentication");
						break;
					case 409:
						zkCommonCallback.onError(response.responseCode, "User already exists");
						break;
					case 500:
						zkCommonCallback.onError(response.responseCode, "Internal server error");
						break;
					default:
						zkCommonCallback.onError(response.responseCode, response.errorMessage);
						break;
					}
				} else {
					zkCommonCallback.onError(ZKReturnCode.UNKNOWN_ERROR, "Intended error.");
				}
			}
		});
		
		thread.start();
	}

	@Override
	public void logout(final ZKCallbacks.ZKCommonCallback zkCommonCallback) {
		if (zkCommonCallback == null) {
			throw new IllegalArgumentException("The parameter callback could not be null.");
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				doLogoutInBackground(zkCommonCallback);
			}
		}, "log out");
		thread.start();
	}

	@Override
	public void logout(boolean forced, final ZKCallbacks.ZKCommonCallback zkCommonCallback) {
		if (zkCommonCallback == null) {
			throw new IllegalArgumentException("The parameter callback could not be null.");
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				doLogoutInBackground(zkCommonCallback);
			}
		}, "log out");
		thread.start();
	}

	@Override
	public ZKSignInUser getCurrentSignInUser() {
		// The DAO record is returned with the current session token from SettingsManager put in.
		ZKSignInUser signInUser = UserDao.getInstance().getActiveSignedUser();
		signInUser.userToken = SettingsManager.getInstance().getUserToken();
		return signInUser;
	}

	@Override
	public String getRegisteredPhoneNumber() {
		return SettingsManager.getInstance().getUsername();
	}

	/**
	 * Registration ends with a successful login, which stores the registered number as the user
	 * name and sets the logged-in flag; logout and clearUserData reset both. Until then, or after
	 * that, the user has to register.
	 */
	@Override
	public boolean userNeedsRegistration() {
		// A logged-in flag with an empty stored user name also counts as needing registration.
		return !SettingsManager.getInstance().hasUserLoggedIn()
				|| TextUtils.isEmpty(getRegisteredPhoneNumber());
	}

	@Override
	public String getRegisteredRegionCode() {
		return SettingsManager.getInstance().getIsoCode();
	}

	@Override
	public String getRegionCodeOfPhoneNumber(String rawPhoneNumber) {
		if (rawPhoneNumber == null) {
			throw new IllegalArgumentException();
		}
		if (rawPhoneNumber.length() == 0) {
			return null;
		}
		return ZKPhoneNumberUtil.getRegionCodeOfPhoneNumber(rawPhoneNumber);
	}

	@Override
	public String getCustomerId() {
		return SettingsManager.getInstance().getCustomerId();
	}

	@Override
	public void registerNetworkListener(ServiceNetworkMonitor.NetworkConnectivityListener listener) {
		NetworkConnectionChangeNotifier.getInstance().register(listener);
	}

	@Override
	public void unregisterNetworkListener(ServiceNetworkMonitor.NetworkConnectivityListener listener) {
		NetworkConnectionChangeNotifier.getInstance().unregister(listener);
	}

	@Override
	public void updateDeviceCache() {
		DeviceUuidHelper.clearUUID();
	}

	@Override
	public void updatePendingInvites() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<PendingInvitationItem> invitationItems = PendingInvitationItemDAO.getInstance().getInvitationsList();
				for(int i = 0; i < invitationItems.size(); i++) {
					PaymentUtils.inviteMultipleUsers(invitationItems.get(i));
				}

			}
		}).start();
	}

	@Override
	public void queryCallPriceForPhoneNumber(String phoneNumber, String countryIsoCode, QueryCallPriceForPhoneNumberCallback queryCallPriceForPhoneNumberCallback) {
		PaymentUtils.queryCallPriceForPhoneNumber(phoneNumber, countryIsoCode, queryCallPriceForPhoneNumberCallback, false);
	}

	@Override
	public void queryCallPriceForPhoneNumber(String phoneNumber, String countryIsoCode, QueryCallPriceForPhoneNumberCallback queryCallPriceForPhoneNumberCallback, boolean isCacheUsedOnly) {
		PaymentUtils.queryCallPriceForPhoneNumber(phoneNumber, countryIsoCode, queryCallPriceForPhoneNumberCallback, isCacheUsedOnly);
	}

	@Override
	public void updateGCMToken(String newHcmToken) {
		SettingsManager.getInstance().setFCMRegIdByClient(newHcmToken);
	}

	@Override
	public void updateFCMToken(String newFcmToken) {
		SettingsManager.getInstance().setFCMRegIdByClient(newFcmToken);
	}

	@Override
	public void sendInvitationToPhoneNumbers(List<String> phoneNumbers) {
		PaymentUtils.inviteMultipleUsers(phoneNumbers);
	}

	@Override
	public ArrayList<TransactionHistory> getTransactionHistory(ZKCallbacks.ZKGenericCallback<ArrayList<TransactionHistory>> transactionHistoryCallback) {
		return PaymentUtils.getZalteriaTransactionHistory(0, transactionHistoryCallback);
	}

	@Override
	public ZKTelephony.ZKPhoneNumberType getPhoneNumberType(String rawNumber) {
		if(rawNumber != null && rawNumber.length() > 0) {
			ZKPhoneNumberUtil.PhoneNumberDetailInfo info = new ZKPhoneNumberUtil.PhoneNumberDetailInfo();
			ZKPhoneNumberUtil.toLeadingPlugsFormatAndGetCountryISO(rawNumber, info);
			return info.numberType;
		}
		return ZKTelephony.ZKPhoneNumberType.UNKNOWN;
	}

	@Override
	public void clearCompletelyNewRegistrationFlag() {
		mIsCompletelyNewRegisteredUser = false;
	}

	@Override
	public boolean isCompletelyNewRegistration() {
		return mIsCompletelyNewRegisteredUser;
	}

	@Override
	public String getUserId() {
		return SettingsManager.getInstance().getCustomerId();
	}

	@Override
	public boolean isPhoneNumberValid(String rawPhoneNumber) {
		if (rawPhoneNumber != null && rawPhoneNumber.length() > 0) {
			String regionCode = SettingsManager.getInstance().getIsoCode();
			if(regionCode == null || regionCode.length() <= 0) {
				regionCode = "ZZ";
			}
			return isPhoneNumberValid(rawPhoneNumber, regionCode);
		}
		return false;
	}

	@Override
	public boolean isPhoneNumberValid(String nantonalPhoneNumber, String regionCode) {
		if (nantonalPhoneNumber != null && nantonalPhoneNumber.length() > 0 && regionCode != null && regionCode.length() > 0) {
			// Requires either a + and a digit from 1 to 9, or any digit, followed by at least one
			// more digit, and nothing else. "+12" passes, while "+0123", "7" and "+44 20" fail
			// before parsing.
			if(!nantonalPhoneNumber.matches("((^\\+[1-9])|^[0-9])(\\d+)")) {
				return false;
			}
			PhoneNumberUtil numberUtil = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber number = null;
			try {
				number = numberUtil.parse(nantonalPhoneNumber, regionCode);
			} catch (NumberParseException e) {
				return false;
			}
			// Checks the parsed number against the library's rules for its region; a
			// NumberParseException above already returned false.
			return numberUtil.isValidNumber(number);
		}
		return false;
	}

	@Override
	public boolean isPhoneNumberUserOwned(String rawPhoneNumber) {
		if (TextUtils.isEmpty(rawPhoneNumber)) {
			return false;
		}
		String userName = SettingsManager.getInstance().getUsername();
		if (TextUtils.isEmpty(userName)) {
			return false;
		}
		String bareNumber = ZKPhoneNumberUtil.toBareFormat(rawPhoneNumber);
		if (userName.equals(bareNumber)) {
			return true;
		}
		return false;
	}

	@Override
	public ArrayList<String> getAvailableCurrencies(){
		ArrayList<String> currencies = new ArrayList<String>();
		currencies.add("AED");
		currencies.add("AUD");
		currencies.add("CAD");
		currencies.add("CHF");
		currencies.add("CNY");
		currencies.add("DKK");
		currencies.add("EUR");
		currencies.add("GBP");
		currencies.add("HKD");
		currencies.add("IDR");
		currencies.add("ILS");
		currencies.add("INR");
		currencies.add("JPY");
		currencies.add("MXN");
		currencies.add("NOK");
		currencies.add("NZD");
		currencies.add("RUB");
		currencies.add("SAR");
		currencies.add("SEK");
		currencies.add("SGD");
		currencies.add("TRY");
		currencies.add("TWD");
		currencies.add("USD");
		currencies.add("ZAR");
		return currencies;
	}

	@Override
	public String getBuyProductDetailFromNetwork(final String productId, final GetBuyProductDetailCallback getBuyProductDetailCallback) {
		return PaymentUtils.getBuyProductDetailFromNetwork(productId, getBuyProductDetailCallback);
	}

}
