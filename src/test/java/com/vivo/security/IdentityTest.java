/*
 * Runs the identity upload against the stub SecurityServer and checks the uploaded device fields
 * and the token read back later. Each test resets the SDK, points UploadInfoTask.UPLOAD_URL at the
 * server, initialises with upload enabled and starts identity. upload() then waits for the first
 * request after those counted before.
 */
package com.vivo.security;

import static com.vivo.security.SecuritySdk.app;
import static org.junit.Assert.assertEquals;

import android.os.Build;
import android.os.Environment;

import com.vivo.arruler.stubs.SecurityServer;
import com.vivo.security.identity.UploadInfoTask;
import com.vivo.security.utils.SettingSp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** S5: the device identity upload to the identity server and the token it gives; stored info it cannot read. */
@RunWith(RobolectricTestRunner.class)
public class IdentityTest {

    @Before
    public void newProcess() throws Exception {
        SecuritySdk.reset();
    }

    @Test
    public void startIdentityUploadsTheDeviceAndGetTokenKeyGivesTheServersToken() throws Exception {
        SecurityServer server = SecurityServer.start();
        // The server may already hold uploads from earlier tests, so only requests after this
        // count are used.
        int before = server.received(SecurityServer.IDENTITY).size();
        UploadInfoTask.UPLOAD_URL = server.url(SecurityServer.IDENTITY);
        SecurityInit.initialize(new Configuration.Builder(app()).isUploadInfo().setCheckIdentityInfoTime(0).build());
        SecurityInit.startIdentity();
        JSONObject device = upload(server, before);
        assertEquals(Build.MODEL, device.getString("mo"));

        // each call checks the identity again (check time 0), which reads the stored info back with its token
        String token = null;
        // Polls up to 100 times at 50 ms, about 5 s in all, until the token is non-empty.
        for (int i = 0; i < 100 && (token == null || token.isEmpty()); i++) {
            Thread.sleep(50);
            token = IdentityRecognition.getTokenKey();
        }
        assertEquals(server.token(device.getString("di")), token);
    }

    @Test
    public void storedInfoThatCannotBeDecodedIsUploadedAnew() throws Exception {
        // Both stored settings and the SD-card copy hold text that cannot be decoded, and the SDK
        // still makes a fresh upload.
        SettingSp.getInstance(app()).putString("param_new_2", "not base64!"); // upload info
        SettingSp.getInstance(app()).putString("param_new_1", "not base64!"); // identity info
        File sdCard = new File(Environment.getExternalStorageDirectory(), "Identity/identity_new.bin");
        sdCard.getParentFile().mkdirs();
        Files.write(sdCard.toPath(), "not base64!".getBytes(StandardCharsets.US_ASCII));
        SecurityServer server = SecurityServer.start();
        int before = server.received(SecurityServer.IDENTITY).size();
        UploadInfoTask.UPLOAD_URL = server.url(SecurityServer.IDENTITY);
        SecurityInit.initialize(new Configuration.Builder(app()).isUploadInfo().isSaveSDCard().build());
        SecurityInit.startIdentity();
        assertEquals(Build.MODEL, upload(server, before).getString("mo"));
    }

    /** The upload after the first `before`; the SDK uploads after a random wait of up to 5 s. */
    private static JSONObject upload(SecurityServer server, int before) throws Exception {
        // Each round moves the shadow clock on 1 s and sleeps 50 ms of real time for the worker
        // thread. So 100 rounds pass the random wait of up to 5 s many times over.
        for (int i = 0; i < 100 && server.received(SecurityServer.IDENTITY).size() <= before; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        // Index before is the first request that arrived after the count was taken.
        return server.received(SecurityServer.IDENTITY).get(before).json;
    }
}
