// Stand-in for Android's device keystore provider "AndroidKeyStore", which Robolectric lacks: an
// in-memory KeyStore and an RSA KeyPairGenerator that stores each pair under its spec's alias.
// Installed by the host side (tests and the start command), never by the app.
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KeyStoreStandIn extends Provider {
    private record Entry(Key key, Certificate cert, Date created) {}

    /** Static, so keys survive activity restarts within one JVM. */
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    public KeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android device keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /** Adds the provider once. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KeyStoreStandIn());
    }

    /** A certificate that only carries a public key. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) { super("X.509"); this.key = key; }

        @Override public PublicKey getPublicKey() { return key; }
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey k) { throw new UnsupportedOperationException("stand-in certificate"); }
        @Override public void verify(PublicKey k, String provider) { verify(k); }
        @Override public String toString() { return "KeyCertificate[" + key.getAlgorithm() + "]"; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.key();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : new Certificate[] {e.cert()};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.cert();
        }
        @Override public Date engineGetCreationDate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.created();
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Entry(key, chain == null || chain.length == 0 ? null : chain[0], new Date()));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("stand-in keystore");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            ENTRIES.put(alias, new Entry(null, cert, new Date()));
        }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(ENTRIES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return engineGetKey(alias, null) != null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return ENTRIES.containsKey(alias) && !engineIsKeyEntry(alias); }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) if (cert.equals(e.getValue().cert())) return e.getKey();
            return null;
        }
        @Override public void engineStore(OutputStream out, char[] password) {}
        @Override public void engineLoad(InputStream in, char[] password) {}
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("initialize with a KeyPairGeneratorSpec");
        }
        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException("spec has no getKeystoreAlias()", e);
            }
        }
        @Override public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("not initialized");
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(2048);
                KeyPair pair = rsa.generateKeyPair();
                ENTRIES.put(alias, new Entry(pair.getPrivate(), new KeyCertificate(pair.getPublic()), new Date()));
                return pair;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
