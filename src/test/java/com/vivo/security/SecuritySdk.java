package com.vivo.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.vivo.security.identity.UploadAnalysisWorker;

import java.lang.reflect.Field;
import java.util.Base64;

/** Test helper: the SDK's state is a process-wide singleton; each test starts it anew. */
final class SecuritySdk {

    interface Call {
        Object run() throws Exception;
    }

    private SecuritySdk() {
    }

    /** forgets the last init, as a new process would */
    static void reset() throws Exception {
        for (Class<?> singleton : new Class<?>[] {MobileAgentManager.class, UploadAnalysisWorker.class}) {
            Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    static void assertCode(int code, Call call) throws Exception {
        try {
            call.run();
            fail("expected JVQException " + code);
        } catch (JVQException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    /** the SDK's Base64 (URL-safe, unpadded), as a server reads it */
    static byte[] unbase64(String text) {
        return Base64.getUrlDecoder().decode(text);
    }

    static Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }
}
