/*
 * Checks Security.verifyPurchase against an RSA key pair made fresh in each test, signing purchase
 * JSON with SHA1withRSA over its UTF-8 bytes.
 */
package com.test.prereg22;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private static final String DATA =
            "{\"productId\":\"subscription_monthly\",\"purchaseToken\":\"tok\",\"autoRenewing\":true}";

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String publicKey(KeyPair pair) {
        // NO_WRAP keeps the base64 on one line; Security decodes with DEFAULT, which accepts it.
        return Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private static String sign(KeyPair pair, String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Test
    public void acceptsSignedDataAndGivesItsFields() throws Exception {
        KeyPair pair = keyPair();

        Security.VerifiedPurchase purchase =
                Security.verifyPurchase(DATA, sign(pair, DATA), publicKey(pair));

        // The fields are read from the JSON only after the signature check passes, so autoRenewing
        // being true shows the boolean was read, not defaulted.
        assertEquals("subscription_monthly", purchase.productId);
        assertEquals("tok", purchase.purchaseToken);
        assertTrue(purchase.autoRenewing);
    }

    @Test
    public void refusesChangedDataWrongKeyAndEmptyKey() throws Exception {
        KeyPair pair = keyPair();
        String signature = sign(pair, DATA);

        // Each of the three must give null: data changed after signing, a key from another pair,
        // and an empty key, which is refused before any decoding.
        assertNull(Security.verifyPurchase(DATA.replace("tok", "tok2"), signature, publicKey(pair)));
        assertNull(Security.verifyPurchase(DATA, signature, publicKey(keyPair())));
        assertNull(Security.verifyPurchase(DATA, signature, ""));
    }
}
