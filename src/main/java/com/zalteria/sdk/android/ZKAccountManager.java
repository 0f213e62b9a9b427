package com.zalteria.sdk.android;

import com.zalteria.sdk.android.model.Country;
import com.zalteria.sdk.android.model.CountryCallingRate;
import com.zalteria.sdk.android.model.CreditInfo;
import com.zalteria.sdk.android.model.Language;
import com.zalteria.sdk.android.model.MissedCallEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Account, registration and billing operations. Most results arrive asynchronously through
 * callbacks, but getBalance and getExpiryDate both return a value and also take a callback. Per
 * the javadoc, int parameters named verificationType or languageSelection carry ZKVerificationType
 * or ZKVerificationLanguage values. registerPhoneNumber is completed by validateRegistration, and
 * changePhoneNumber is completed by validateChangingPhoneNumber.
 */
public interface ZKAccountManager {
    /**
     * Get login user user id
     *
     * @return user identifier of login user
     */
    String getUserId();

    /**
     * Get customer id of the login user
     *
     * @return customer id
     */
    String getCustomerId();

    /**
     * Check whether validate pin number time interval is passed
     *
     * @return result value
     */
    boolean canShowVoiceValidation();

    /**
     * Check validation of phone number
     *
     * @param number phone number string
     * @return validation result
     */
    boolean isPhoneNumberValid(String number);

    /**
     * check the phone number is owned by current zalteria user
     *
     *
     * @param number phone number string
     * @return validation result
     */
    boolean isPhoneNumberUserOwned(String number);

    /**
     * Check validation of phone number and define region code
     *
     * @param number phone number string
     * @param regionCode region code (e.g. AU, CN, UK, US)
     * @return validation result
     */
    boolean isPhoneNumberValid(String number, String regionCode);

    /**
     * Check update the safetycaller affinity cache
     *
     */
    void updateDeviceCache();

    /**
     * Do verify phone process.
     *
     * @param languageValue language code
     * @param countryIsoCode Country symbol
     * @param buildFlavor flavor id
     * @param appId Application identifier ( this app identifier is according to app used to login, as contacts belongs to this app)
     * @param planId plan id
     * @param verificationType ZKVerificationType
     * @param zkGenericCallback ZKCallbacks.ZKGenericCallback<Integer>
     */
    void registerPhoneNumber(String languageValue, String countryIsoCode, String buildFlavor, String appId, long planId, int verificationType, ZKCallbacks.ZKGenericCallback<Integer> zkGenericCallback);

    /**
     *
     * @param email -     email of customer
     * @param verificationType - ZKVerificationType
     *
     */
    void updateEmail(String email,int verificationType,ZKCallbacks.ZKGenericCallback<Integer> zkGenericCallback);

    /**
     *
     * @param email - Email of Customer
     * @param verificationType - ZKVerificationType
     * @param zkGenericCallback
     */

    void registerEmail(String email, int verificationType, ZKCallbacks.ZKGenericCallback<Integer> zkGenericCallback);

    /**
     * method to get PhoneNumber User type
     *
     * @return UserType of PhoneNumber
     *
     * */

    ZKTelephony.ZKPhoneNumberType getPhoneNumberType(String phoneNumberStr);

    /**
     * Validate verify process
     *
     * @param pin pin token
     * @param zkCommonCallback ZKCallbacks.ZKCommonCallback
     */
    void validateRegistration(String pin, ZKCallbacks.ZKCommonCallback zkCommonCallback);

    /**
     * To Validate Email
     *
     * @param code -code or OTP
     * @param zkCommonCallback

     */

    void validateEmail(String code,ZKCallbacks.ZKCommonCallback zkCommonCallback);

    /**
     * Do log out process <br>
     * @param zkCommonCallback ZKCallbacks.ZKCommonCallback
     */
    void logout(ZKCallbacks.ZKCommonCallback zkCommonCallback);

    /**
     * Do log out process
     * @param shouldUnregisterGCM Should unregistered GCM
     * @param zkCommonCallback ZKCallbacks.ZKCommonCallback
     */
    void logout(boolean shouldUnregisterGCM, ZKCallbacks.ZKCommonCallback zkCommonCallback);

    /**
     * Do delete account process
     *
     * @param zkCommonCallback ZKCallbacks.ZKCommonCallback
     */
    void deleteAccount(ZKCallbacks.ZKCommonCallback zkCommonCallback);

    /**
     * Check whether the login user is needed to register <br>
     * @return The validation result
     */
    boolean userNeedsRegistration();

    /**
     * Update the GCM token value<br>
     * @param triggeredManually defines whether the method is triggered manually
     * @deprecated
     */
    @Deprecated
    void updateGCMToken(String triggeredManually);

    /**
     * Update the FCM token value
     * @param triggeredManually the triggeredManually defines whether the method is triggered manually<br>
     */
    void updateFCMToken(String triggeredManually);

    /**
     * Get SignInUser entity<br>
     * @return ZKSignInUser
     */
    ZKSignInUser getCurrentSignInUser();

    /**
     * Query call price for the specified phone number
     * @param phoneNumber the number which need to query
     * @param receiverRegionCode region which the phone number belongs to
     * @param queryCallPriceForPhoneNumberCallback callback object for this method, will contain the result
     */
    void queryCallPriceForPhoneNumber(String phoneNumber, String receiverRegionCode, QueryCallPriceForPhoneNumberCallback queryCallPriceForPhoneNumberCallback);

    /**
     * Query call price for the specified phone number
     * @param phoneNumber the number which need to query
     * @param receiverRegionCode region which the phone number belongs to
     * @param queryCallPriceForPhoneNumberCallback callback object for this method, will contain the result
     * @param showDefaultPrice  whether to show default price
     */
    void queryCallPriceForPhoneNumber(String phoneNumber, String receiverRegionCode, QueryCallPriceForPhoneNumberCallback queryCallPriceForPhoneNumberCallback, boolean showDefaultPrice);

    /**
     * Listen for SMS by adding a SMS Receiver
     * @param listener The listener can recevie new SMS
     */
    void listenForSMS(ZKSmsReceiver listener);

    /**
     * Get credit balance of currently logged in user
     * @param currencyCode The currency code of the returned balance. Null means the currency of uses's own account
     * @param getCreditCallback callback with the result code and credit info
     * @return credit balance
     */
    CreditInfo getBalance(String currencyCode, GetCreditCallback getCreditCallback);

    /**
     * Available currencies by the current endpoint <br>
     * @return All the available currencies
     */
    ArrayList<String> getAvailableCurrencies();

    /**
     * Get expiry date of account
     * @param getExpireDateCallback get the callback for GetExpireDateCallback with result code in this method
     */
    Date getExpiryDate(GetExpireDateCallback getExpireDateCallback);

    /**
     * Get languages available for voice verification <br>
     * @param getLanguageCallback get the callback for GetLanguageCallback with result code in this method
     */
    void getLanguagesAvailableForVoiceValidation(GetLanguageCallback getLanguageCallback);

    /**
     * Make a voice verification call to the device in the given language <br>
     * @param languageCode A given language of voiceValidation
     * @param countryIsoCode Country symbol
     * @param interval Seconds of interval
     * @param retney The max number of resending the verification request
     * @param zkGenericCallback ZKGenericCallback<Integer>

     */
    void makeCallToDeviceWithLanguageCode(String languageCode, String countryIsoCode, long interval, int retney, ZKCallbacks.ZKGenericCallback<Integer>  zkGenericCallback);

    /**
     * Get getVersionDetails available for update the app <br>
     * @param getVersionSupport get the callback for getVersionSupport with result code in this method
     */
    void getVersionDetails(final GetVersionSupport getVersionSupport);

    /**
     * Get supported country codes by current reseller / endpoint
     * @param getCountriesCallback Get the callback for getSupportedCountries with result code in this method
     */
    void getSupportedCountries(final GetCountriesCallback getCountriesCallback);

    /**
     * Get current registered phone number
     *
     * @return phone number
     */
    String getRegisteredPhoneNumber();

    /**
     * Get current registered region code
     * @return region code
     */
    String getRegisteredRegionCode();

    /**
     * To Change PhoneNumber to Another PhoneNumber
     *
     * In case phoneNumberType is Standard , either of newPhoneNumber/newRegionCode should be passed
     * In case phoneNumberType is ITFS , Both newPhoneNumber/newRegionCode should be passed
     *
     * @param phoneNumber               - oldPhoneNumber
     * @param newPhoneNumber            - PhoneNumber
     * @param languageSelection      - ZKVerificationLanguage
     * @param zkGenericCallback         - Callback for result
     */
    void changePhoneNumber(String phoneNumber, String newPhoneNumber, int languageSelection, ZKCallbacks.ZKGenericCallback<Integer> zkGenericCallback);

    /**
     * Validation for Change b/w OldPhoneNumber to NewPhoneNumber
     * @param pin                     -code or OTP received from registration or voice phone call
     * @param zkCommonCallback        -return result in success or failure
     */
    void validateChangingPhoneNumber(String pin, ZKCallbacks.ZKCommonCallback zkCommonCallback);

    /**
     * Query probable user country based on IP address. It does not ensure the exactness
     * @param zkGenericCallback callback object for this method, will contain the result
     */
    void getProbableCountryBasedOnIPAddress(ZKCallbacks.ZKGenericCallback<Country> zkGenericCallback);

    /**
     * For Existing Number user Change SIM without Resetting the App
     * @param languageSelection      - ZKVerificationLanguage
     * @param zkGenericCallback         - Callback for result (success/failure)
     */
    void makeVVChangeSIMNumber(int languageSelection, ZKCallbacks.ZKGenericCallback<Integer> zkGenericCallback);


    /**
     * Result of getVersionDetails. On success it receives the returned message and the update
     * value, both as strings. On failure onError receives a code and a description.
     */
    interface GetVersionSupport {
        /**
         * SDK call this method when the method getVersionDetails in ZKAccountManager completed successfully
         * @param message The message contained in the return
         * @param update update result
         */
        void onSuccess(String message, String update);

        /**
         * SDK call this method when the method getVersionDetails in ZKAccountManager failed
         * @param code error code
         * @param description error description
         */
        void onError(int code, String description);
    }

    /**
     * Result of getSupportedCountries. The javadoc promises the list is always sorted by name, so
     * callers need not sort it again.
     */
    interface GetCountriesCallback {
        /**
         * SDK call this method when the method getSupportedCountries in ZKAccountManager completed successfully
         * @param countries all Countries of the certain reseller (always sorted by name)
         */
        void onSuccess(ArrayList<Country> countries);

        /**
         * SDK call this method when the method getSupportedCountries in ZKAccountManager failed
         * @param code error code
         * @param description error description
         */
        void onError(int code, String description);
    }

    /**
     * Result of getLanguagesAvailableForVoiceValidation. Success gives the full list of languages;
     * failure goes through onError with a code and a description.
     */
    interface GetLanguageCallback {
        /**
         * SDK call this method when the method getLanguagesAvailableForVoiceValidation in ZKAccountManager completed successfully
         * @param languages available languages for voice verification
         */
        void onSuccess(ArrayList<Language> languages);

        /**
         * SDK call this method when the method getLanguagesAvailableForVoiceValidation in ZKAccountManager failed
         * @param code error code
         * @param description error description
         */
        void onError(int code, String description);
    }

    /**
     * Result of queryCallPriceForPhoneNumber. The rate is a list of floats rather than a single
     * price. It comes with its currency, a flag telling whether a default rate applied, the number
     * type, the country name and the location.
     */
    interface QueryCallPriceForPhoneNumberCallback {
        /**
         * SDK call this method when the method queryCallPriceForPhoneNumber in ZKAccountManager completed successfully
         * @param callRate call rates for the phone number
         * @param currency currency of the call rate
         * @param isDefault is there any default rate or not
         */
        void onSuccess(List<Float> callRate, String currency, boolean isDefault, ZKTelephony.ZKPhoneNumberType numberType, String countryName, String location);

        /**
         * SDK call this method when the method queryCallPriceForPhoneNumber in ZKAccountManager failed
         * @param errorType error type
         * @param errorMessage error message
         */
        void onError(int errorType, String errorMessage);
    }

    /**
     * Delivers rates for all countries in one call as a list of CountryCallingRate entries, or an
     * error type and message.
     */
    interface GetCallPricesCallback {
        /**
         * SDK call this method when the call prices were fetched successfully
         * @param countryCallingRates call rate for all countries
         */
        void onSuccess(ArrayList<CountryCallingRate> countryCallingRates);

        /**
         * SDK call this method when fetching the call prices failed
         * @param errorType error type
         * @param errorMessage error message
         */
        void onError(int errorType, String errorMessage);
    }

    /**
     * Success and failure share the single onResult. The code tells whether the request succeeded,
     * so read it before trusting creditInfo.
     */
    interface GetCreditCallback {
        /**
         * get credit balance for the login user
         * @param code response code to show if the request was successful
         * @param creditInfo  CreditInfo Object
         */
        void onResult(int code, CreditInfo creditInfo);
    }

    /**
     * Same single-method shape as GetCreditCallback: check code before using expireDate.
     */
    interface GetExpireDateCallback {
        /**
         * get expire date for the login user
         * @param code response code to show if the request was successful
         * @param expireDate expire date of the login user account
         */
        void onResult(int code, Date expireDate);
    }

    /**
     * Same single-method shape again: the response code arrives together with the list of missed
     * call entries.
     */
    interface GetMissedCallsCallback {
        /**
         * get missed calls for the login user
         * @param code response code to show if the request was successful
         * @param zkMissedCallEntities  List of MissedCallEntity
         */
        void onResult(int code, ArrayList<MissedCallEntity> zkMissedCallEntities);
    }

}
