package com.test.prereg22;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies that purchase data was signed with the private key that belongs to the app's
 * public key.
 */
public class Security {
    private static final String TAG = "Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * A purchase whose signature verified, with the fields of its purchase data.
     */
    public static class VerifiedPurchase {
        public final String productId;
        public final String purchaseToken;
        public final boolean autoRenewing;

        VerifiedPurchase(String productId, String purchaseToken, boolean autoRenewing) {
            this.productId = productId;
            this.purchaseToken = purchaseToken;
            this.autoRenewing = autoRenewing;
        }
    }

    /**
     * Returns the purchase when the base64 signature is a SHA1withRSA signature of the purchase
     * data under the base64 X.509 public key, or null when any of the three is empty or the
     * signature does not verify.
     */
    public static VerifiedPurchase verifyPurchase(String purchaseData, String signature,
                                                  String base64PublicKey) {
        if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)
                || TextUtils.isEmpty(base64PublicKey)) {
            Log.e(TAG, "Purchase verification failed: missing data, signature or key.");
            return null;
        }
        try {
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.e(TAG, "Signature verification failed.");
                return null;
            }
            JSONObject purchase = new JSONObject(purchaseData);
            return new VerifiedPurchase(purchase.optString("productId"),
                    purchase.optString("purchaseToken"), purchase.optBoolean("autoRenewing"));
        } catch (GeneralSecurityException | IllegalArgumentException | JSONException e) {
            Log.e(TAG, "Purchase verification failed.", e);
            return null;
        }
    }
}
