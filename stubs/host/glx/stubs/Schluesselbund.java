/*
 * Stand-in for Android's "AndroidKeyStore" provider, a device service that Robolectric lacks: AES
 * keys made from a KeyGenParameterSpec and kept in memory by their alias. The tests and the Start
 * launcher install it (the host's part); the app asks for it by name as on a device.
 */
package glx.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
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

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class Schluesselbund extends Provider {

    /**
     * Keys live only in this static map, so they are gone when the process ends and every Lager
     * shares them; the device's AndroidKeyStore keeps them across restarts.
     */
    static final Map<String, SecretKey> SCHLUESSEL = new ConcurrentHashMap<>();

    /** Ersetzt einen früheren Stand (anderer Klassenlader), sonst doppelt nichts. */
    public static void installieren() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new Schluesselbund());
    }

    Schluesselbund() {
        super("AndroidKeyStore", "1.0", "Schlüssel im Speicher");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Lager.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Lager(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Erzeuger.class.getName(), null, null) {
            @Override public Object newInstance(Object p) { return new Erzeuger(); }
        });
    }

    static final class Erzeuger extends KeyGeneratorSpi {
        String alias;
        int bits = 256;

        @Override protected void engineInit(SecureRandom r) {}
        @Override protected void engineInit(int keysize, SecureRandom r) { bits = keysize; }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) {
            // Only the alias and the size are read from the spec; its purposes, block modes and
            // user-authentication rules are ignored, whereas the device's store enforces them on
            // use.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            bits = ((KeyGenParameterSpec) spec).getKeySize();
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[bits / 8];
            new SecureRandom().nextBytes(b);
            // The key bytes stay readable through getEncoded here, unlike AndroidKeyStore keys,
            // whose getEncoded gives null.
            SecretKey k = new SecretKeySpec(b, "AES");
            if (alias != null) SCHLUESSEL.put(alias, k);
            return k;
        }
    }

    static final class Lager extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] pw) { return SCHLUESSEL.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey k = SCHLUESSEL.get(alias);
            return k == null ? null : new KeyStore.SecretKeyEntry(k);
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
            SCHLUESSEL.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate c) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { SCHLUESSEL.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(SCHLUESSEL.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return SCHLUESSEL.containsKey(alias); }
        @Override public int engineSize() { return SCHLUESSEL.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return SCHLUESSEL.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate c) { return null; }
        @Override public void engineStore(OutputStream out, char[] pw) {}
        @Override public void engineLoad(InputStream in, char[] pw) {}
    }
}
