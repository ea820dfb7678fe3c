package com.vivo.security.utils;

import com.vivo.security.jni.SecurityCryptor;

import javax.crypto.KeyGenerator;

public class AESUtils {

    /** a random AES key of keyLength bits, in the SDK's Base64 */
    public static String generateKey(int keyLength) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(keyLength);
        return new String(SecurityCryptor.nativeBase64Encrypt(generator.generateKey().getEncoded()), "US-ASCII");
    }
}
