/*
 * Encrypts data with an RSA public key given as DER X.509 bytes, using PKCS#1 v1.5 padding.
 */
package com.vivo.security.utils;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {

    public static byte[] encryptByPublicKey(byte[] data, byte[] publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
        // With this padding, data may be at most the key size minus 11 bytes, e.g. 245 for a
        // 2048-bit key; longer input makes doFinal throw.
        return cipher.doFinal(data);
    }
}
