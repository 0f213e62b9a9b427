/*
 * Re-verifies locally stored purchases that are not yet consumed, on a background thread started
 * from one static entry point. Two flags guarded by the class lock fold requests that arrive
 * during a run into one extra pass. Each pass asks the SDK account manager to confirm each
 * unverified record, then deletes or marks that record. If any record passed, the session's credit
 * is flagged as changed.
 */
package com.belbelio.android;

import android.text.TextUtils;

import com.belbelio.android.controller.Session;
import com.belbelio.android.db.PurchaseDAO;
import com.belbelio.android.util.Utility;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.iab.PurchaseExtended;
import com.zalteria.sdk.android.internal.innerapi.InnerAPI;

import java.util.List;

public class VocaPurchaseHelper {

    /**
     * True while a worker thread is running its passes; read and written only under the class
     * lock.
     */
    private static boolean mIsRunning;
    /**
     * Set when a request arrives during a run. The worker then does exactly one more pass, however
     * many requests came in.
     */
    private static boolean mNeedDoAgain;

    public static void fireVerifyingConsumedProducts() {
        synchronized (VocaPurchaseHelper.class) {
            if (mIsRunning) {
                mNeedDoAgain = true;
                return;
            }
        }
        new Thread(() -> {
            synchronized (VocaPurchaseHelper.class) {
                mIsRunning = true;
            }
            // Runs one pass, then repeats only if a request arrived while that pass was running.
            while (true) {
                innerReadAndVerifyProducts();
                synchronized (VocaPurchaseHelper.class) {
                    if (!mNeedDoAgain) {
                        break;
                    }
                    // consume the pending request before running again
                    mNeedDoAgain = false;
                }
            }
            synchronized (VocaPurchaseHelper.class) {
                mIsRunning = false;
                mNeedDoAgain = false;
            }
            ZVLog.d("xxxx", "VocaPurchaseHelper - done.");
        }).start();
    }

    private static void innerReadAndVerifyProducts() {
        PurchaseDAO purchaseDAO = PurchaseDAO.getInstance();
        List<PurchaseExtended> successProductsInfo = purchaseDAO.getUnconsumedSuccessfulPurchasedProducts();
        if (successProductsInfo.size() == 0) {
            ZVLog.d("xxxx", "No product need to be verified.");
            return;
        }
        // Falls back to the default currency code when the session has none.
        String userProfileCurrencyCode = Session.getInstance().userCreditCurrencyCode;
        if (TextUtils.isEmpty(userProfileCurrencyCode)) {
            userProfileCurrencyCode = Utility.getDefaultCurrencyCode();
        }
        boolean balanceUpdated = false;
        for (int i = 0; i < successProductsInfo.size(); i++) {
            PurchaseExtended purchaseExtended = successProductsInfo.get(i);
            // Records that are already verified, and those the server does not confirm, are left
            // as they are. Unconfirmed ones come up again on the next pass.
            if (purchaseExtended.isVerified() || !InnerAPI.getAccountManager().isTransactionVerified(purchaseExtended.getOriginalJson(), purchaseExtended.getOrderId(), purchaseExtended.getSignature(),
                    "MANAGED", userProfileCurrencyCode)) {
                continue;
            }
            // Consumed records are deleted outright. Unconsumed ones are kept and marked verified,
            // with their consumed state still false.
            if (purchaseExtended.isConsumed()) {
                purchaseDAO.deleteConsumedProductInformation(purchaseExtended.getToken(), purchaseExtended.getSku());
            } else {
                purchaseDAO.updateVerifiedAndConsumedStatusOfAProduct(purchaseExtended.getToken(), purchaseExtended.isConsumed(), true);
            }
            balanceUpdated = true;
        }
        if (balanceUpdated) {
            Session.getInstance().setUserCreditChanged(true);
        }
    }
}
