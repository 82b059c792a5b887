/*
 * STAND-IN for the device's Android Keystore, which Robolectric does not have. A JCA provider named
 * "AndroidKeyStore" that serves the two services the app uses: KeyStore (look up a key by alias) and
 * KeyGenerator "AES" (create a key under the alias of a KeyGenParameterSpec). Keys are plain AES keys
 * held by this process; with -Ddalvefen.keystore.file=PATH they are also kept in that file, so a later
 * run finds them. Registered through java.security (see keystore.security beside this file).
 */
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "stand-in for the Android Keystore");
        // Only the KeyStore and AES KeyGenerator services are registered here, while the
        // platform's AndroidKeyStore provider also offers others, such as key pair generation, so
        // any other service asked of this provider name is not found.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    private static File file() {
        String path = System.getProperty("dalvefen.keystore.file");
        return path == null || path.isEmpty() ? null : new File(path);
    }

    private static synchronized void load() {
        File f = file();
        if (f == null || !f.isFile()) return;
        Properties saved = new Properties();
        try (InputStream in = Files.newInputStream(f.toPath())) {
            saved.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + f, e);
        }
        for (String alias : saved.stringPropertyNames()) {
            KEYS.putIfAbsent(alias, new SecretKeySpec(Base64.getDecoder().decode(saved.getProperty(alias)), "AES"));
        }
    }

    private static synchronized void store(String alias, SecretKey key) {
        KEYS.put(alias, key);
        File f = file();
        if (f == null) return;
        Properties saved = new Properties();
        KEYS.forEach((a, k) -> saved.setProperty(a, Base64.getEncoder().encodeToString(k.getEncoded())));
        try (OutputStream out = Files.newOutputStream(f.toPath())) {
            saved.store(out, "AndroidKeyStore stand-in");
        } catch (Exception e) {
            throw new IllegalStateException("cannot write " + f, e);
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom r) {
            // android.security.keystore.KeyGenParameterSpec, read by name so that no Android class is linked here
            try {
                // Only the alias and key size are read from the spec; purposes, block modes,
                // padding and user-authentication settings are ignored, while the Android Keystore
                // enforces them whenever the key is used.
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                if (size > 0) bits = size;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("KeyGenParameterSpec expected", e);
            }
            if (r != null) random = r;
        }

        @Override
        protected void engineInit(SecureRandom r) {
            throw new IllegalStateException("the Android Keystore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom r) {
            engineInit(r);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            // The key material is exportable here, since getEncoded on this key returns the raw
            // bytes, whereas keys held by the Android Keystore return null from getEncoded.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            store(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            store(alias, new SecretKeySpec(key.getEncoded(), "AES"));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            store(alias, new SecretKeySpec(key, "AES"));
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("certificates are not kept");
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { load(); }
    }
}
