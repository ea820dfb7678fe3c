/*
 * Tests both cipher classes on the binary envelope: its header layout, round trips between the
 * classes and through Base64 strings, and the codes given for bad envelopes and sizes.
 * SecuritySdk.reset runs before each test, so both ciphers start from fresh SDK state. The
 * envelopes in the refusal test are built by entry() around the body of a real encrypted entry.
 */
package com.vivo.security;

import static com.vivo.security.SecuritySdk.app;
import static com.vivo.security.SecuritySdk.assertCode;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.vivo.security.protocol.CryptoEntry;
import com.vivo.security.protocol.CryptoEntryFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/** S2: AES + Base64 + the CryptoEntry envelope, and the checks made on an envelope. */
@RunWith(RobolectricTestRunner.class)
public class CryptoEnvelopeTest {
    private static final String TOKEN = "jnisgmain@com.vivo.arruler";
    private static final byte[] DATA = "{\"event\":\"测量\"}".getBytes(StandardCharsets.UTF_8);

    private VivoSecurityCipher vivoCipher;
    private SecurityCipher cipher;

    @Before
    public void init() throws Exception {
        SecuritySdk.reset();
        vivoCipher = new VivoSecurityCipher(app());
        cipher = new SecurityCipher(app());
    }

    @Test
    public void binaryAndStringsRoundTrip() throws Exception {
        byte[] entry = vivoCipher.aesEncryptBinary(DATA);

        ByteBuffer header = ByteBuffer.wrap(entry);
        // The header begins with a short holding its own length, 16 + token length, which is 42
        // here for the 26-character token.
        assertEquals(16 + TOKEN.length(), header.getShort());
        CRC32 crc = new CRC32();
        // The CRC covers the header from byte 10, just after the 2-byte length and the 8-byte CRC,
        // up to the header's end.
        crc.update(entry, 10, 16 + TOKEN.length() - 10);
        assertEquals(crc.getValue(), header.getLong());
        assertEquals(1, header.getShort());
        // The body is AES with block padding, which always adds 1 to 16 bytes. DATA is 18 UTF-8
        // bytes, so 18 / 16 + 1 = 2 blocks of 16, and the entry is 42 + 32 = 74 bytes.
        assertEquals(42 + 16 * (DATA.length / 16 + 1), entry.length);

        assertArrayEquals(DATA, vivoCipher.aesDecryptBinary(entry));
        assertArrayEquals(DATA, cipher.aesDecryptBinary(entry));
        assertArrayEquals(DATA, cipher.aesDecryptBinary(cipher.aesEncryptBinary(DATA)));
        String text = new String(DATA, StandardCharsets.UTF_8);
        // Base64 text made by SecurityCipher is read by VivoSecurityCipher, so the two share the
        // same text form.
        assertEquals(text, vivoCipher.aesDecryptResponse(new String(cipher.encodeBinary(entry), "US-ASCII")));
        assertEquals(text, cipher.decryptString(cipher.encryptString(text)));
        assertEquals(text, cipher.decodeString(cipher.encodeString(text)));
    }

    @Test
    public void badEnvelopesAndSizesAreRefused() throws Exception {
        byte[] body = CryptoEntryFactory.getEntry(vivoCipher.aesEncryptBinary(DATA), false).getBody();
        byte[] badLength = entry(TOKEN, 2, 5, body);
        // Raises the length short's low byte, so the declared header length no longer matches the
        // header.
        badLength[1]++;
        assertCode(507, () -> vivoCipher.aesEncryptBinary(new byte[10485761]));
        assertCode(507, () -> cipher.aesEncryptBinary(new byte[10485761]));
        for (Decrypt decrypt : new Decrypt[] {vivoCipher::aesDecryptBinary, cipher::aesDecryptBinary}) {
            assertCode(505, () -> decrypt.run(badLength));
            assertCode(505, () -> decrypt.run(entry("", 2, 5, body)));
            assertCode(506, () -> decrypt.run(entry(TOKEN, 2, 5, new byte[0])));
            assertCode(508, () -> decrypt.run(entry(TOKEN, 2, 5, new byte[10485777])));
            assertCode(509, () -> decrypt.run(entry(TOKEN, 2, 4, body)));
            // A foreign token is refused with key version 1 but decrypts with version 2, while the
            // own token decrypts with either version.
            assertCode(510, () -> decrypt.run(entry("other@com.vivo.arruler", 1, 5, body)));
            assertArrayEquals(DATA, decrypt.run(entry("other@com.vivo.arruler", 2, 5, body)));
            assertArrayEquals(DATA, decrypt.run(entry(TOKEN, 1, 5, body)));
        }
    }

    private interface Decrypt {
        byte[] run(byte[] entry) throws Exception;
    }

    /**
     * Wraps an existing encrypted body in an envelope with the given fields, so each check changes
     * only one field.
     */
    private static byte[] entry(String token, int keyVersion, int encryptType, byte[] body) {
        CryptoEntry entry = CryptoEntryFactory.getEntry(1, false);
        entry.setKeyToken(token);
        entry.setKeyVersion(keyVersion);
        entry.setEncryptType(encryptType);
        entry.setBody(body);
        return entry.render();
    }
}
