/*
 * Keeps every key in one static map that the generator fills, the store reads and deletes from,
 * and the cipher takes its material from, so install() starts each run empty; unlike Android's key
 * store, generation reads only the spec's alias, key size and biometric-enrollment flag and
 * enforces no purposes or user authentication.
 */
package device;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the phone's key store ("AndroidKeyStore"), which Robolectric does not have: a JCA
 * provider under that name that makes AES keys from the KeyGenParameterSpec the app passes, keeps
 * them by alias, and runs AES/GCM/NoPadding with them (the key material never leaves this class, as
 * on the phone). Enrolling a new fingerprint makes the keys built with
 * setInvalidatedByBiometricEnrollment(true) permanently invalid. The start and the tests install it
 * as the phone's part; the app never does.
 */
public final class AndroidKeyStore extends Provider {
    private static final Map<String, DeviceKey> KEYS = new HashMap<>();

    private AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "key store stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("Cipher.AES/GCM/NoPadding", GcmCipher.class.getName());
        put("Cipher.AES/GCM/NoPadding SupportedKeyClasses", DeviceKey.class.getName());
    }

    /** A new, empty key store for this device. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        KEYS.clear();
        Security.insertProviderAt(new AndroidKeyStore(), 1);
    }

    /** A new fingerprint is enrolled on the device. */
    public static void enrolNewFingerprint() {
        for (DeviceKey key : KEYS.values()) {
            // Here any key built with the flag turns invalid, while on Android that flag only
            // takes effect on keys that also require user authentication.
            key.invalid = key.invalidatedByEnrolment;
        }
    }

    static final class DeviceKey implements SecretKey {
        private final byte[] material;
        private final boolean invalidatedByEnrolment;
        private boolean invalid;

        DeviceKey(byte[] material, boolean invalidatedByEnrolment) {
            this.material = material;
            this.invalidatedByEnrolment = invalidatedByEnrolment;
        }

        @Override
        public String getAlgorithm() {
            return "AES";
        }

        /** Like the phone's keys: no format and no encoding, the material stays inside. */
        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) params;
            if (random != null) {
                this.random = random;
            }
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // An unset key size gives 256-bit keys here; Android's key store defaults AES keys to
            // 128 bits.
            byte[] material = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(material);
            DeviceKey key = new DeviceKey(material, spec.isInvalidatedByBiometricEnrollment());
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * Ignores its arguments, whereas Android's key store throws when given a non-null stream.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        /**
         * Gives null, where Android's key store gives the date the key was made.
         */
        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        /**
         * Android's key store can import keys with a KeyProtection; here every key must come from
         * the generator.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the key generator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the key generator");
        }

        /**
         * Android's key store accepts trusted certificate entries; this one throws.
         */
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("no certificates");
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the key store is not exported");
        }
    }

    /** AES/GCM with a key of this store, done by the JDK's own cipher on the key's material. */
    public static final class GcmCipher extends CipherSpi {
        private Cipher cipher;

        private void init(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(key instanceof DeviceKey)) {
                throw new InvalidKeyException("not a key of this store");
            }
            DeviceKey deviceKey = (DeviceKey) key;
            if (deviceKey.invalid) {
                throw new KeyPermanentlyInvalidatedException();
            }
            try {
                cipher = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            SecretKeySpec material = new SecretKeySpec(deviceKey.material, "AES");
            if (params == null) {
                cipher.init(mode, material, random);
            } else {
                // A caller's IV is accepted here even in encrypt mode, while Android's key store
                // refuses it for keys that require randomized encryption, its default.
                cipher.init(mode, material, params, random);
            }
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                init(opmode, key, null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            init(opmode, key, params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                init(opmode, key, params == null ? null : params.getParameterSpec(GCMParameterSpec.class), random);
            } catch (java.security.spec.InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        }

        @Override
        protected int engineGetBlockSize() {
            return 16;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int length) {
            return cipher.update(input, offset, length);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset)
                throws ShortBufferException {
            return cipher.update(input, offset, length, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int length)
                throws IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, length);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, length, output, outputOffset);
        }
    }
}
