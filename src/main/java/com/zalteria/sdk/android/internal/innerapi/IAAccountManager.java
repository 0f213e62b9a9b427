/*
 * Internal contract for account features: invitations, registration and pre-validation flags,
 * email and SMS OTP waiting states, transaction verification, balance lookup, credit purchase,
 * network listener registration and region-code parsing. It declares only methods, plus three
 * nested callback interfaces and a two-value reward enum. Each callback reports either a success
 * payload or an integer result code with an error string. InnerAPI supplies ZKAccountManagerImpl
 * as the implementation.
 */
package com.zalteria.sdk.android.internal.innerapi;

import com.zalteria.sdk.android.ZKAccountManager;
import com.zalteria.sdk.android.ZKCallbacks;
import com.zalteria.sdk.android.internal.innerapi.model.PaymentMethod;
import com.zalteria.sdk.android.internal.innerapi.model.TopUpPackage;
import com.zalteria.sdk.android.internal.innerapi.model.TransactionHistory;
import com.zalteria.sdk.android.internal.service.ServiceNetworkMonitor;
import com.zalteria.sdk.android.model.CreditInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Internal interface for account management.
 */
@SuppressWarnings("unused")
public interface IAAccountManager {

    void sendInvitationToPhoneNumbers(List<String> numbers);
    void clearPreValidation();
    void clearCompletelyNewRegistrationFlag();
    boolean isCompletelyNewRegistration();
    boolean hadPreValidation();

    /**
     * @param numberList phone number list to invite
     */
    void invite(List<String> numberList);

    //email verification
    boolean isEmailVerified();
    boolean isEmailValidation();
    String verifiedEmail();

    void updatePendingInvites();

    public String validationType();

    public boolean needEmailValidation();

    void clearWaitingForEmailOTP();
    void clearWaitingForSMSOTP();
    boolean waitingForEmailOTP();

    boolean waitingForSMSOTP();

    /**
     * Email update OTP.
     */
    boolean waitingForUpdateEmailOTP();

    /**
     * Email update OTP.
     */
    void clearWaitingForSettingEmailOTP();

    boolean canShowSMSAlternative();

    String maskEmail();

    /**
     * @param amountToTransfer
     * @param destinationNumber
     * @param sourcePhoneNumber
     * @param description
     * @param registerRequestId
     */
    boolean isTransactionVerified(String amountToTransfer, String destinationNumber, String sourcePhoneNumber, String description, String registerRequestId);

    /**
     * @param phoneNumber
     * @param callbacks
     */
    CreditInfo getZalteriaBalance(String phoneNumber, ZKAccountManager.GetCreditCallback callbacks);

    // buy credit
    void getPaymentTypes(GetPaymentMethodCallback handler);
    /**
     * Packages come back both as the returned list and through the handler; the interface does not
     * fix which of the two is filled, or when.
     */
    ArrayList<TopUpPackage> getTopUpPackagesFromNetwork(String accountCurrencyId, GetTopUpPackagesCallback handler);
    @Deprecated
    ArrayList<TopUpPackage> getTopUpPackagesFromLocal(String currency);

    /**
     * Uses the shared generic callback typed to the history list, not a dedicated interface like
     * the other purchase calls.
     */
    ArrayList<TransactionHistory> getTransactionHistory(ZKCallbacks.ZKGenericCallback<ArrayList<TransactionHistory>> callback);

    /**
     * The success payload of GetBuyProductDetailCallback is a single String named url.
     */
    String getBuyProductDetailFromNetwork(String accountCurrencyCode, GetBuyProductDetailCallback handler);

    // -------------------------------------------------------------
    // unified reward type
    // -------------------------------------------------------------
    public static enum ZKRewardType {
        /**
         * Declaration order fixes the ordinals, SIGN_UP 0 and INVITATION 1; reordering changes any
         * value taken from ordinal().
         */
        SIGN_UP,
        INVITATION
    }

    void registerNetworkListener(ServiceNetworkMonitor.NetworkConnectivityListener listener);

    void unregisterNetworkListener(ServiceNetworkMonitor.NetworkConnectivityListener listener);

    /**
     * Success carries the package list; failure carries an integer result code and an error
     * description, the same shape as the two callbacks below.
     */
    interface GetTopUpPackagesCallback {
        void onSuccess(List<TopUpPackage> topUpPackageList);

        void onError(int resultCode, String errorCase);
    }

    interface GetPaymentMethodCallback {
        void onSuccess(List<PaymentMethod> paymentTypes);

        void onError(int resultCode, String errorCase);
    }

    interface GetBuyProductDetailCallback{
        void onSuccess(String url);
        void onError(int resultCode, String errorCase);
    }

    /**
     * Parse the Region Code from the given number.
     * @param phoneNumber phoneNumber, may be an international formatted number or plain number
     */
    String getRegionCodeOfPhoneNumber(String phoneNumber);


}
