package com.vivo.security;

import static com.vivo.security.SecuritySdk.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** S4: signing a request (SecuritySignature, Wave). */
@RunWith(RobolectricTestRunner.class)
public class SecuritySignatureTest {
    private static final String URL = "https://h.example/p";

    @Before
    public void init() throws Exception {
        SecuritySdk.reset();
        SecurityInit.initialize(app());
    }

    @Test
    public void parameterOrderDoesNotChangeTheSignatureAValueDoes() throws Exception {
        String sign = SecuritySignature.getValueForGetRequest(URL + "?a=1&b=2&c=3");
        assertTrue(sign, sign.matches("2%7C-?\\d+"));
        assertEquals(sign, SecuritySignature.getValueForGetRequest(URL + "?c=3&a=1&b=2"));
        HashMap<String, String> post = new HashMap<String, String>();
        post.put("b", "2");
        post.put("a", "1");
        assertEquals(sign, SecuritySignature.getValueForPostRequest(URL + "?c=3", post));
        assertEquals(sign, Wave.getValueForPostRequest(app(), URL + "?c=3", post));

        assertNotEquals(sign, SecuritySignature.getValueForGetRequest(URL + "?a=1&b=2&c=4"));
    }

    @Test
    public void repeatedKeysAndFourByteCharactersAreLeftOut() throws Exception {
        String sign = SecuritySignature.getValueForGetRequest(URL + "?b=1");
        assertEquals(sign, SecuritySignature.getValueForGetRequest(URL + "?a=x&a=z&b=1"));
        assertEquals(sign, SecuritySignature.getValueForGetRequest(URL + "?a=x%20y&a=z&b=1"));
        assertEquals(sign, Wave.getValueForGetRequest(app(), URL + "?a=x%20y&a=z&b=1"));

        assertEquals(SecuritySignature.getValueForGetRequest(URL + "?a=xy"),
                SecuritySignature.getValueForGetRequest(URL + "?a=x%F0%9F%98%80y"));
    }
}
