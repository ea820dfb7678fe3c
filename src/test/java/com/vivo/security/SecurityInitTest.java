package com.vivo.security;

import static com.vivo.security.SecuritySdk.app;
import static com.vivo.security.SecuritySdk.assertCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.ParcelFileDescriptor;

import com.vivo.arruler.stubs.SecurityServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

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

        // (a cipher tries the init again, with the same missing bundle)
        assertCode(503, () -> new VivoSecurityCipher(noBundle).aesEncryptBinary("event".getBytes()));
        assertCode(503, () -> new SecurityCipher(noBundle).encryptString("event"));
        String url = "https://h.example/p?a=1";
        assertEquals(url, new SecurityCipher(noBundle).encodeUrl(url));
    }

    @Test
    public void aBundleIssuedForAnotherAppIsRefusedAndReportedToTheReportServer() throws Exception {
        SecurityServer server = SecurityServer.start();
        Reporter.REPORT_URL = server.url(SecurityServer.REPORT);
        final Resources resources = app().getResources();
        final File bundle = new File(app().getCacheDir(), "security_data");
        try (InputStream in = resources.openRawResource(
                resources.getIdentifier("security_data", "raw", app().getPackageName()))) {
            Files.write(bundle.toPath(), new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("package=com.vivo.arruler", "package=com.example.other").getBytes(StandardCharsets.UTF_8));
        }
        final Resources otherBundle = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration()) {
            @Override
            public AssetFileDescriptor openRawResourceFd(int id) {
                try {
                    return new AssetFileDescriptor(ParcelFileDescriptor.open(bundle, ParcelFileDescriptor.MODE_READ_ONLY),
                            0, bundle.length());
                } catch (FileNotFoundException e) {
                    throw new NotFoundException();
                }
            }
        };
        Context context = new ContextWrapper(app()) {
            @Override
            public Resources getResources() {
                return otherBundle;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };

        assertFalse(SecurityInit.initialize(context));
        assertFalse("tried again, refused again", SecurityInit.initialize(context));
        for (int i = 0; i < 100 && server.received(SecurityServer.REPORT).isEmpty(); i++) {
            Thread.sleep(50);
        }
        Map<String, String> report = server.received(SecurityServer.REPORT).get(0).params;
        assertEquals("3", report.get("errcode"));
        assertEquals("init err", report.get("errdescribe"));
        assertEquals("com.vivo.arruler", report.get("packagename"));
        assertEquals("1.0.9", report.get("sdkversion"));
    }
}
