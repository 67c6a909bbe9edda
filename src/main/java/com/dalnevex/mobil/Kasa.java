package com.dalnevex.mobil;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Verileri AES-256-GCM ile şifreleyen kasa. Anahtar Android Keystore'da üretilir ve
 * orada kalır; GCM etiketi kurcalanmış veriyi reddeder.
 *
 * Biçim: "AKS1" | iv(12) | şifreli metin+etiket. [coz] biçime uymayan ya da
 * doğrulanamayan veride null döner.
 */
final class Kasa {
    private Kasa() {}

    private static final String TAG = "dalnevex.kasa";
    private static final String DEPO = "AndroidKeyStore";
    private static final String TAKMA_AD = "dalnevex_ruya_kasa_v1";
    private static final int IV = 12;
    private static final int ETIKET_BIT = 128;
    private static final byte[] IMZA = {'A', 'K', 'S', '1'};

    private static SecretKey anahtar(boolean uret) throws Exception {
        KeyStore ks = KeyStore.getInstance(DEPO);
        ks.load(null);
        KeyStore.Entry e = ks.getEntry(TAKMA_AD, null);
        if (e instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) e).getSecretKey();
        }
        // coz passes false, so decrypting never creates a key and returns null when none exists.
        if (!uret) return null;
        // Anahtar Keystore içinde üretilir ve dışarı çıkmaz.
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, DEPO);
        kg.init(new KeyGenParameterSpec.Builder(TAKMA_AD,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return kg.generateKey();
    }

    /** Geçersiz anahtarı siler; sonraki şifrelemede yenisi üretilir. */
    private static void anahtarSil() {
        try {
            KeyStore ks = KeyStore.getInstance(DEPO);
            ks.load(null);
            ks.deleteEntry(TAKMA_AD);
        } catch (Exception ignored) {}
    }

    /** [veri] AES-GCM ile şifrele; biçimlenmiş çıktı ya da null. */
    static byte[] sifrele(byte[] veri) {
        if (veri == null) return null;
        // At most two attempts: one retry after an invalidated key. A second invalidation falls
        // through to null.
        for (int deneme = 0; deneme < 2; deneme++) {
            try {
                SecretKey k = anahtar(true);
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.ENCRYPT_MODE, k);
                byte[] iv = c.getIV();
                byte[] ct = c.doFinal(veri);
                // The format reserves exactly 12 IV bytes, so any other length cannot be stored.
                if (iv == null || iv.length != IV) return null;
                // Output length is 4 + 12 + plaintext + 16 tag bytes; for example, 100 bytes
                // becomes 132.
                byte[] out = new byte[IMZA.length + IV + ct.length];
                System.arraycopy(IMZA, 0, out, 0, IMZA.length);
                System.arraycopy(iv, 0, out, IMZA.length, IV);
                System.arraycopy(ct, 0, out, IMZA.length + IV, ct.length);
                return out;
            } catch (KeyPermanentlyInvalidatedException e) {
                // Anahtar geçersizleşti: sil ve taze anahtarla bir kez daha dene.
                Log.w(TAG, "kasa anahtari gecersizlesti: yeniden uretiliyor");
                anahtarSil();
            } catch (Exception e) {
                Log.w(TAG, "kasa sifreleme hatasi: " + e.getClass().getSimpleName());
                return null;
            }
        }
        return null;
    }

    /** Bir kasa çıktısını çöz. [veri] kasa biçiminde değilse ya da doğrulama (tag) başarısızsa
     *  null döner. */
    static byte[] coz(byte[] veri) {
        // The minimum is 4 signature + 12 IV + 16 tag = 32 bytes, which is an empty plaintext.
        if (veri == null || veri.length < IMZA.length + IV + 16) return null;
        if (!Arrays.equals(
                Arrays.copyOfRange(veri, 0, IMZA.length), IMZA)) return null;
        try {
            SecretKey k = anahtar(false);
            if (k == null) return null;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, k,
                new GCMParameterSpec(ETIKET_BIT, veri, IMZA.length, IV));
            // The ciphertext includes the tag. doFinal fails on a tag mismatch, and the generic
            // catch turns that into null.
            return c.doFinal(veri, IMZA.length + IV, veri.length - IMZA.length - IV);
        } catch (KeyPermanentlyInvalidatedException e) {
            // Anahtar geçersiz: eski kayıtlar çözülemez; anahtar silinir, sonra yenisi üretilir.
            Log.w(TAG, "kasa anahtari gecersizlesti: eski kayitlar cozulemez, yeniden uretilecek");
            // Records encrypted under the deleted key stay unreadable; the next sifrele creates a
            // new key.
            anahtarSil();
            return null;
        } catch (Exception e) {
            Log.w(TAG, "kasa cozme hatasi: " + e.getClass().getSimpleName());
            return null;
        }
    }
}
