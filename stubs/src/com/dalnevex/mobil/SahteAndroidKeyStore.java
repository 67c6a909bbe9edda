/*
 * Stand-in for the device keystore ("AndroidKeyStore"), which Robolectric does not supply; it is
 * not part of the app, and the app never registers it. Tests register it (kur) so that Kasa's own
 * code runs: an in-memory KeyStore of secret keys and an AES KeyGenerator that accepts
 * KeyGenParameterSpec and stores the key under its alias.
 */
package com.dalnevex.mobil;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class SahteAndroidKeyStore extends Provider {
    static final String AD = "AndroidKeyStore";
    static final Map<String, SecretKey> ANAHTARLAR = new ConcurrentHashMap<>();

    public SahteAndroidKeyStore() {
        super(AD, "1.0", "test stand-in for AndroidKeyStore");
        put("KeyStore." + AD, Depo.class.getName());
        put("KeyGenerator.AES", Uretec.class.getName());
    }

    static void kur() {
        if (Security.getProvider(AD) == null) Security.addProvider(new SahteAndroidKeyStore());
    }

    public static final class Depo extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return ANAHTARLAR.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey k = ANAHTARLAR.get(alias);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return ANAHTARLAR.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("only secret keys");
            ANAHTARLAR.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("unsupported");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("unsupported");
        }
        @Override public void engineDeleteEntry(String alias) { ANAHTARLAR.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ANAHTARLAR.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ANAHTARLAR.containsKey(alias); }
        @Override public int engineSize() { return ANAHTARLAR.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return ANAHTARLAR.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] pw) {}
        @Override public void engineLoad(InputStream in, char[] pw) {}
    }

    public static final class Uretec extends KeyGeneratorSpi {
        private String takmaAd;
        private int boyut = 256;

        @Override protected void engineInit(SecureRandom random) {}
        @Override protected void engineInit(int keysize, SecureRandom random) { boyut = keysize; }
        /**
         * Only the alias and the key size are read from the spec. Its purposes, block modes and
         * paddings are ignored, so the key works with any cipher setting, whereas AndroidKeyStore
         * refuses uses the spec did not authorize.
         */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            KeyGenParameterSpec s = (KeyGenParameterSpec) spec;
            takmaAd = s.getKeystoreAlias();
            if (s.getKeySize() > 0) boyut = s.getKeySize();
        }
        @Override protected SecretKey engineGenerateKey() {
            try {
                // The key comes from SunJCE as an ordinary key whose bytes can be read.
                // AndroidKeyStore keys stay inside the keystore and expose no key material.
                KeyGenerator kg = KeyGenerator.getInstance("AES", "SunJCE");
                kg.init(boyut);
                SecretKey k = kg.generateKey();
                if (takmaAd != null) ANAHTARLAR.put(takmaAd, k);
                return k;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
