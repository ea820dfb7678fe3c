package com.vivo.security;

import static com.vivo.security.SecuritySdk.app;
import static com.vivo.security.SecuritySdk.assertCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** S1: init from the key bundle res/raw/security_data. */
@RunWith(RobolectricTestRunner.class)
public class SecurityInitTest {

    @Before
    public void newProcess() throws Exception {
        SecuritySdk.reset();
    }

    @Test
    public void initWithTheShippedBundleOpensTheCiphers() throws Exception {
        assertTrue(SecurityInit.initialize(app()));

        VivoSecurityCipher cipher = new VivoSecurityCipher(app());
        assertArrayEquals("event".getBytes(), cipher.aesDecryptBinary(cipher.aesEncryptBinary("event".getBytes())));
    }

    @Test
    public void withoutAUsableBundleInitFailsAndTheCiphersAnswer503() throws Exception {
        Context noBundle = new ContextWrapper(app()) {
            @Override
            public String getPackageName() {
                return "com.example.nobundle";
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        assertCode(JVQException.JVQ_ERROR_UNKNOWN, () -> SecurityInit.initialize(noBundle, false));

        assertCode(503, () -> new VivoSecurityCipher(app()).aesEncryptBinary("event".getBytes()));
        assertCode(503, () -> new SecurityCipher(app()).encryptString("event"));
        String url = "https://h.example/p?a=1";
        assertEquals(url, new SecurityCipher(app()).encodeUrl(url));
    }
}
