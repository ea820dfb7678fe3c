/*
 * Checks URL and POST-parameter encryption of both cipher classes by decrypting what they produce.
 * It also checks the RSA-wrapped AES key sent by encryptPostParams, using the key pair given once
 * the package carries a signing certificate. The params map is filled again before each test.
 */
package com.vivo.security;

import static com.vivo.security.SecuritySdk.app;
import static com.vivo.security.SecuritySdk.unbase64;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.net.Uri;

import com.vivo.security.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** S3: URL and POST-parameter encryption, decryptResponse, the RSA-wrapped key, getRSAKeyPair. */
@RunWith(RobolectricTestRunner.class)
public class RequestCipherTest {
    /**
     * LinkedHashMap keeps "a" before "b", so every encoded string reads "a=1&b=...".
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private VivoSecurityCipher vivoCipher;
    private SecurityCipher cipher;

    @Before
    public void init() throws Exception {
        SecuritySdk.reset();
        vivoCipher = new VivoSecurityCipher(app());
        cipher = new SecurityCipher(app());
        params.put("a", "1");
        params.put("b", "长 度");
    }

    @Test
    public void urlsAndPostParamsRoundTrip() throws Exception {
        String url = vivoCipher.aesEncryptUrl("https://h.example/p?a=1&b=%E9%95%BF");
        assertEquals("https://h.example/p", CommonUtils.getBaseUrl(url));
        // The query moves into jvq_param still percent-encoded, leaving only the base URL outside.
        assertEquals("a=1&b=%E9%95%BF", vivoCipher.aesDecryptResponse(Uri.parse(url).getQueryParameter("jvq_param")));
        // VivoSecurityCipher form-encodes values: the space in "长 度" becomes +, and each character
        // becomes its UTF-8 bytes in percent form.
        assertEquals("a=1&b=%E9%95%BF+%E5%BA%A6",
                vivoCipher.aesDecryptResponse(vivoCipher.aesEncryptPostParams(params).get("jvq_param")));

        Uri component2 = Uri.parse(cipher.aesEncryptUrl("https://h.example/p?a=1&b=2"));
        assertEquals("1.0.9", component2.getQueryParameter("jvq"));
        assertEquals("a=1&b=2", cipher.decryptResponse(component2.getQueryParameter("param")));
        // SecurityCipher's parameter strings keep the values unencoded.
        assertEquals("a=1&b=长 度", cipher.decryptResponse(cipher.aesEncryptPostParams(params).get("param")));
        // encodeUrlParams only encodes, so decodeString reads it back, and it appends jvq_type=0.
        assertEquals("a=1&b=长 度&jvq_type=0", cipher.decodeString(cipher.encodeUrlParams(params).get("param")));
    }

    @Test
    public void rsaWrappedKeyOpensWithTheKeyPairGivenOnlyToTheSigningCertificate() throws Exception {
        // Before the package has signatures, no key pair is given.
        assertTrue(cipher.getRSAKeyPair().isEmpty());
        byte[] cert;
        try (InputStream in = getClass().getResourceAsStream("signing_cert.der")) {
            cert = in.readAllBytes();
        }
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
                new Signature[] {new Signature(cert)};
        String privateKey = cipher.getRSAKeyPair().get(SecurityCipher.RSA_PRIVATE_KEY);

        // The param value is Base64 of a query string carrying jvq_type, jvq_key and encrypt.
        Map<String, String> sent = CommonUtils.parseRequestParams(
                new String(unbase64(cipher.encryptPostParams(params).get("param")), "US-ASCII"));
        assertEquals("4", sent.get("jvq_type"));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE,
                KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(unbase64(privateKey))));
        // The private key from the pair unwraps jvq_key into the raw AES key.
        byte[] aesKey = rsa.doFinal(unbase64(sent.get("jvq_key")));
        Properties bundle = new Properties();
        try (InputStream in = app().getResources().openRawResource(
                app().getResources().getIdentifier("security_data", "raw", app().getPackageName()))) {
            bundle.load(in);
        }
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is read as hex from the aes_iv property of the raw security_data resource, and
        // decryption with it recovers the parameters.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new IvParameterSpec(HexFormat.of().parseHex(bundle.getProperty("aes_iv"))));
        assertEquals("a=1&b=长 度", new String(aes.doFinal(unbase64(sent.get("encrypt"))), "UTF-8"));

        assertEquals(16, unbase64(cipher.generateAESKey(128)).length);
        // 128 bits give 16 bytes after Base64 decoding, while 100 bits give null.
        assertNull(cipher.generateAESKey(100));
    }
}
