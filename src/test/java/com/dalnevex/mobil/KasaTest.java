/*
 * Checks Kasa's sealed format using SahteAndroidKeyStore, whose in-memory key map is cleared
 * before each test so every test starts with no stored key.
 */
package com.dalnevex.mobil;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KasaTest {
    private final byte[] veri = "oturum: dalnevex".getBytes(StandardCharsets.UTF_8);

    @Before
    public void kur() {
        SahteAndroidKeyStore.kur();
        SahteAndroidKeyStore.ANAHTARLAR.clear();
    }

    @Test
    public void gidisDonusVeBicim() {
        byte[] s = Kasa.sifrele(veri);
        // For this 16-byte input the expected size is 4 + 12 + 16 + 16 = 48 bytes.
        assertEquals(4 + 12 + veri.length + 16, s.length);
        assertEquals("AKS1", new String(s, 0, 4, StandardCharsets.US_ASCII));
        assertArrayEquals(veri, Kasa.coz(s));
    }

    @Test
    public void bozukImzasizKisaVeAnahtarsizVeriNull() {
        byte[] s = Kasa.sifrele(veri);
        byte[] degismis = s.clone();
        // Byte 20 lies past the first 16 bytes, in the sealed part; flipping one bit there must
        // make coz return null.
        degismis[20] ^= 1;
        assertNull(Kasa.coz(degismis));
        byte[] imzasiz = s.clone();
        imzasiz[0] = 'X';
        assertNull(Kasa.coz(imzasiz));
        // 31 bytes is shorter than the 32 that an empty payload would take in this format (4 + 12
        // + 0 + 16).
        assertNull(Kasa.coz(Arrays.copyOf(s, 31)));
        // Once the key is gone, coz must return null rather than throw.
        SahteAndroidKeyStore.ANAHTARLAR.clear();
        assertNull(Kasa.coz(s));
    }
}
