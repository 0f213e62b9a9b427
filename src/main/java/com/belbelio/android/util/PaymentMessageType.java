package com.belbelio.android.util;

/**
 * Enum class represents all types of payment message types.
 */
public enum PaymentMessageType {
    /**
     * Each purchase kind has a Pending and a Success variant.
     */
    VN_Pending,
    VN_Renew_Pending,
    Topup_Pending,
    VN_Success,
    VN_Renew_Success,
    Topup_Success;

}
