/*
 * Purchase data is checked in two steps: verifyPurchase rejects empty input, then decodes the key
 * into a PublicKey, and only when that key exists checks the signature against the data. The
 * caught errors (bad Base64, unknown algorithm, bad key or signature) are logged under one tag and
 * become null or false, so callers get a plain yes or no. Nothing is kept between calls, and the
 * key is decoded again on each one.
 */
package com.belbelio.android.util.iab;

import android.text.TextUtils;
import android.util.Base64;

import com.belbelio.android.util.ZVLog;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase's JSON was signed by the store: an RSA signature (SHA1withRSA) over the
 * exact JSON text, checked with the app's Base64-encoded X.509 public key.
 */
public class Security {

    private static final String TAG = "IABUtil/Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Returns true only when all three values are present and the signature matches. A key that
     * cannot be decoded, or a signature that is not Base64, gives false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // TextUtils.isEmpty treats null and "" alike, so a missing value of any of the three stops
        // here before anything is decoded.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            ZVLog.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        PublicKey key = generatePublicKey(base64PublicKey);
        if (key == null) {
            return false;
        }
        return verify(key, signedData, signature);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            // Malformed Base64 throws IllegalArgumentException, which is caught below like the key
            // errors.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            ZVLog.e(TAG, "RSA is not available: " + e);
        } catch (InvalidKeySpecException e) {
            ZVLog.e(TAG, "Invalid key specification: " + e);
        } catch (IllegalArgumentException e) {
            ZVLog.e(TAG, "Public key is not valid Base64: " + e);
        }
        // Reached only after a caught error; null makes verifyPurchase return false without trying
        // the signature.
        return null;
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // The UTF-8 bytes of the text are what the signature covers, so the JSON must be
            // passed exactly as received; reformatted JSON, even with only whitespace changed,
            // fails.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!sig.verify(signatureBytes)) {
                ZVLog.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            ZVLog.e(TAG, "SHA1withRSA is not available: " + e);
        } catch (InvalidKeyException e) {
            ZVLog.e(TAG, "Invalid key: " + e);
        } catch (SignatureException e) {
            ZVLog.e(TAG, "Signature exception: " + e);
        } catch (IllegalArgumentException e) {
            ZVLog.e(TAG, "Signature is not valid Base64: " + e);
        }
        // A caught error counts as a failed check, the same as a signature that does not match.
        return false;
    }
}
