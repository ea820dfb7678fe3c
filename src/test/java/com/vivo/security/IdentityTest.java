package com.vivo.security;

import static com.vivo.security.SecuritySdk.app;
import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.vivo.arruler.stubs.SecurityServer;
import com.vivo.security.identity.UploadInfoTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** S5: the device identity upload to the identity server and the token it gives. */
@RunWith(RobolectricTestRunner.class)
public class IdentityTest {

    @Test
    public void startIdentityUploadsTheDeviceAndGetTokenKeyGivesTheServersToken() throws Exception {
        SecurityServer server = SecurityServer.start();
        UploadInfoTask.UPLOAD_URL = server.url(SecurityServer.IDENTITY);
        SecurityInit.initialize(new Configuration.Builder(app()).isUploadInfo().setCheckIdentityInfoTime(0).build());
        SecurityInit.startIdentity();
        // the SDK uploads after a random wait of up to 5 s
        for (int i = 0; i < 100 && server.received(SecurityServer.IDENTITY).isEmpty(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        JSONObject device = server.received(SecurityServer.IDENTITY).get(0).json;
        assertEquals(Build.MODEL, device.getString("mo"));

        // each call checks the identity again (check time 0), which reads the stored info back with its token
        String token = null;
        for (int i = 0; i < 100 && (token == null || token.isEmpty()); i++) {
            Thread.sleep(50);
            token = IdentityRecognition.getTokenKey();
        }
        assertEquals(server.token(device.getString("di")), token);
    }
}
