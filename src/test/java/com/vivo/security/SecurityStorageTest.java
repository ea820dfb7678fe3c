package com.vivo.security;

import static com.vivo.security.SecuritySdk.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.vivo.security.utils.SettingSp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** S6: encrypted storage in the preferences and on the external storage. */
@RunWith(RobolectricTestRunner.class)
public class SecurityStorageTest {
    private static final String SECRET = "token 秘密";

    private SecurityStorage storage;

    @Before
    public void init() throws Exception {
        SecuritySdk.reset();
        SecurityInit.initialize(app());
        storage = new SecurityStorage(app());
    }

    @Test
    public void preferencesRoundTripEncrypted() throws Exception {
        storage.putString("user", SECRET);

        assertFalse(SettingSp.getInstance(app()).getString("user", "").contains("token"));
        assertEquals(SECRET, storage.getString("user", "none"));
        storage.removeString("user");
        assertEquals("none", storage.getString("user", "none"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void externalStorageRoundTripEncryptedWhenMounted() throws Exception {
        assertFalse(storage.saveToSDCard(SECRET, "user.bin"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertNull(storage.getFromSDCard("user.bin"));

        assertTrue(storage.saveToSDCard(SECRET, "user.bin"));
        File file = new File(Environment.getExternalStorageDirectory(), "Identity/user.bin");
        assertFalse(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("token"));
        assertEquals(SECRET, storage.getFromSDCard("user.bin"));
    }
}
