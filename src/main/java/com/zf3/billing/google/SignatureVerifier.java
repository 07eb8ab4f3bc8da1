/*
 * Rebuilds an RSA public key from the Base64 PUBLIC_KEY, then checks the Base64-decoded signature
 * over the purchase JSON's UTF-8 bytes with SHA1withRSA. A missing key, missing input or any
 * exception while decoding or verifying ends in a logged false, so callers see only accept or
 * refuse.
 */
package com.zf3.billing.google;

import android.util.Base64;

import androidx.annotation.Nullable;

import com.zf3.core.ZLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that the store signed a purchase: the signature of its original JSON (SHA1withRSA) must
 * verify with the store's public key for this app. The project holds no such key, so every
 * purchase is refused.
 */
public class SignatureVerifier
{
    // The store's Base64 X.509 public key for this app. None is held here.
    private static final String PUBLIC_KEY = "";

    public static boolean verify(@Nullable String originalJson, @Nullable String signature)
    {
        // Without a key nothing else runs, and the inputs are not looked at.
        if (PUBLIC_KEY.isEmpty())
        {
            ZLog.error(_TAG, "No public key to verify purchases with.");
            return false;
        }

        // An empty JSON string still goes on to verification; only an empty signature is refused
        // here.
        if (originalJson == null || signature == null || signature.isEmpty())
        {
            ZLog.error(_TAG, "Purchase is not signed.");
            return false;
        }

        try
        {
            // X509EncodedKeySpec expects the DER SubjectPublicKeyInfo bytes that the Base64 key
            // decodes to.
            final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
            final Signature verifier = Signature.getInstance("SHA1withRSA");

            verifier.initVerify(key);
            // The JSON must be hashed exactly as received; any change to its text changes the
            // bytes and the check fails.
            verifier.update(originalJson.getBytes(StandardCharsets.UTF_8));

            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (Exception e)
        {
            // Invalid Base64 (IllegalArgumentException), a malformed key and signature errors all
            // end here.
            ZLog.exception(_TAG, "Failed to verify purchase signature.", e);
            return false;
        }
    }

    /**
     * The tag is a compile-time constant, so declaring it after verify doesn't affect its use
     * there.
     */
    private static final String _TAG = "Billing";
}
