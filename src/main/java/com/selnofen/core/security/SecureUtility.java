/*
 * Provides symmetric encryption and decryption of strings and byte arrays with a key hashed from a
 * passphrase, plus a static builder for an SSLSocketFactory from a keystore given as Base64 text.
 * Algorithm, charset and class names are rebuilt at run time by decodeString from a static byte
 * table, so initTables in the static initializer must fill that table before any other member
 * runs. The constructor creates a cipher to size the IV, then derives the key once. Each encrypt
 * or decrypt call makes a fresh cipher, initialises it with that stored key and IV, and finishes
 * through cipherDoFinal. Checked failures are wrapped in SecureUtilityException, and other
 * throwables are rethrown unchanged through rethrow.
 */
package com.selnofen.core.security;

import android.util.Base64;

import com.selnofen.core.Exceptions.SecureUtilityException;
import com.selnofen.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/*
 * Encrypts and decrypts values with a key derived from a passphrase.
 */
public class SecureUtility implements ISecureUtility {

    /**
     * Set to a fixed value by initTables and combined with table bytes to form decodeString
     * arguments.
     */
    private static int mask;
    /**
     * Source bytes for every decodeString call; null until initTables runs.
     */
    private static byte[] encodedTable = null;
    // Counters updated along the way; they do not affect any result.
    private static int cycleIndex;
    private static int cycleCount;
    /**
     * Set once in the constructor from getIv and reused by every encrypt and decrypt call on this
     * instance.
     */
    private final IvParameterSpec iv;
    /**
     * Set once in the constructor from the hashed passphrase and never changed afterwards.
     */
    private final SecretKeySpec secretKey;

    static {
        // Must run first, because the table it fills is read by every decodeString call, including
        // those in the constructor and in the static sslSocketFactory.
        initTables();
        cycleIndex = 0;
        cycleCount = 1;
        new Logger();
    }

    /**
     * Creates a cipher only to learn its block size for the IV, then hashes keyValue into the key;
     * a null keyValue surfaces as NullPointerException from createKeyBytes rather than being
     * wrapped.
     */
    public SecureUtility(String keyValue) throws SecureUtilityException, NullPointerException {
        try {
            try {
                byte length = encodedTable[236];
                String decryptedString = decodeString(186, length, (byte) (length & 249));
                Cipher cipher;
                try {
                    Object[] args = {decryptedString};
                    // A static String-taking method of a class named by a decoded string is
                    // invoked reflectively with the decoded algorithm name, and its result is cast
                    // to Cipher; encrypt and decrypt build their ciphers the same way.
                    cipher = (Cipher) Class.forName(decodeString(267, (byte) (encodedTable[150] - 1), (byte) encodedTable[52]))
                            .getMethod(decodeString((short) encodedTable[4], 56, (byte) encodedTable[33]), String.class)
                            .invoke(null, args);
                } catch (Throwable th) {
                    // Method.invoke wraps failures in InvocationTargetException, so the cause is
                    // thrown to expose the real exception, such as NoSuchAlgorithmException, to
                    // the catch blocks below.
                    throw th.getCause();
                }
                this.iv = getIv(cipher);
                this.secretKey = getSecretKey(keyValue);
            } catch (GeneralSecurityException e) {
                // Security and encoding failures become SecureUtilityException; anything else
                // reaches the outer catch and is rethrown as is.
                throw new SecureUtilityException(e);
            } catch (UnsupportedEncodingException e2) {
                throw new SecureUtilityException(e2);
            }
        } catch (Throwable th) {
            // rethrow always throws, so this throw is never reached; it only tells the compiler's
            // flow analysis that the constructor cannot complete normally here.
            throw rethrow(th);
        }
    }

    protected IvParameterSpec getIv(Cipher cipher) {
        try {
            // The IV length always equals the cipher's block size.
            byte[] ivBytes = new byte[cipher.getBlockSize()];
            // Copies the first block-size bytes of a decoded fixed string, in the platform default
            // charset, so every instance gets the same IV; the string's bytes must be at least
            // that long or arraycopy throws ArrayIndexOutOfBoundsException.
            System.arraycopy(decodeString(301, (byte) encodedTable[139], (byte) encodedTable[35]).getBytes(), 0, ivBytes, 0, cipher.getBlockSize());
            try {
                Object[] args = {ivBytes};
                // Builds the IV spec reflectively through a byte-array constructor of a decoded
                // class, and the result is cast to IvParameterSpec.
                return (IvParameterSpec) Class.forName(decodeString(243, (byte) encodedTable[47], (byte) encodedTable[52]))
                        .getDeclaredConstructor(byte[].class).newInstance(args);
            } catch (Throwable th) {
                throw th.getCause();
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /*
        Builds the secret key from the hashed passphrase.
    */
    protected SecretKeySpec getSecretKey(String secretKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // The digest output length becomes the key length, so it must suit the cipher's algorithm
        // or cipher.init later fails with InvalidKeyException.
        byte[] keyBytes = createKeyBytes(secretKey);
        byte length = encodedTable[236];
        // Uses the same decoded algorithm name as the constructor, encrypt and decrypt, so the key
        // and the cipher agree.
        return new SecretKeySpec(keyBytes, decodeString(186, length, (byte) (length & 249)));
    }

    /*
        Hashes the passphrase to produce the key bytes.
    */
    protected byte[] createKeyBytes(String keyValue) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        try {
            short y = (short) encodedTable[24];
            String decryptedString = decodeString(y, (byte) (y | 44), (byte) (-encodedTable[41]));
            MessageDigest messageDigest;
            try {
                Object[] args = {decryptedString};
                // Obtains the MessageDigest reflectively from a decoded algorithm name, in the
                // same way the cipher is obtained.
                messageDigest = (MessageDigest) Class.forName(decodeString(327, (byte) encodedTable[208], (byte) encodedTable[52]))
                        .getMethod(decodeString((short) encodedTable[4], 56, (byte) encodedTable[33]), String.class)
                        .invoke(null, args);
            } catch (Throwable th) {
                throw th.getCause();
            }
            messageDigest.reset();
            // The passphrase is encoded with a decoded charset name, the same one encrypt and
            // decrypt use for text; an unknown name throws UnsupportedEncodingException.
            byte[] keyBytes = keyValue.getBytes(decodeString((short) (mask & 942), (byte) (encodedTable[16] - 1), (byte) encodedTable[174]));
            int q = cycleIndex + 49;
            cycleCount = q % 128;
            try {
                Object[] args = {keyBytes};
                // Reflectively calls a byte-array method on messageDigest with the passphrase
                // bytes, and the returned array is the key material.
                return (byte[]) Class.forName(decodeString(327, (byte) encodedTable[208], (byte) encodedTable[52]))
                        .getMethod(decodeString((short) (mask - 2), 61, (byte) encodedTable[97]), byte[].class)
                        .invoke(messageDigest, args);
            } catch (Throwable th) {
                throw th.getCause();
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public String encrypt(String plainText) throws SecureUtilityException {
        byte[] bytes;
        try {
            bytes = encrypt(plainText.getBytes(decodeString((short) (mask & 942), (byte) (encodedTable[16] - 1), (byte) encodedTable[174])));
        } catch (UnsupportedEncodingException e) {
            throw new SecureUtilityException(e);
        }
        int q = cycleIndex + 89;
        cycleCount = q % 128;
        // NO_WRAP keeps the Base64 text on one line and matches the NO_WRAP decode in
        // decrypt(String).
        String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
        decodeString((short) encodedTable[215], (byte) encodedTable[170], (byte) encodedTable[26]);
        String[] strArr = new String[1];
        strArr[0] = encoded;
        return encoded;
    }

    @Override
    public String decrypt(String encodedValue) throws SecureUtilityException, NullPointerException {
        byte[] decodeBytes = Base64.decode(encodedValue, Base64.NO_WRAP);
        try {
            // Failures from the final cipher step arrive here already wrapped as
            // SecureUtilityException by cipherDoFinal.
            decodeBytes = decrypt(decodeBytes);
            // Decodes with the same charset that encrypt(String) uses, so a round trip restores
            // the original text.
            return new String(decodeBytes, decodeString((short) (mask & 942), (byte) (encodedTable[16] - 1), (byte) encodedTable[174]));
        } catch (UnsupportedEncodingException e) {
            throw new SecureUtilityException(e);
        } catch (NullPointerException e2) {
            throw new SecureUtilityException(e2);
        }
    }

    /**
     * A new Cipher is created on each call, so no cipher state is shared between calls on this
     * instance.
     */
    @Override
    public byte[] encrypt(byte[] array) throws SecureUtilityException {
        try {
            try {
                byte length = encodedTable[236];
                String decryptedString = decodeString(186, length, (byte) (length & 249));
                int i = cycleCount + 17;
                cycleIndex = i % 128;
                Cipher cipher;
                try {
                    Object[] args = {decryptedString};
                    cipher = (Cipher) Class.forName(decodeString(267, (byte) (encodedTable[150] - 1), (byte) encodedTable[52]))
                            .getMethod(decodeString((short) encodedTable[4], 56, (byte) encodedTable[33]), String.class)
                            .invoke(null, args);
                } catch (Throwable th) {
                    throw th.getCause();
                }
                // Uses the key and IV fixed in the constructor.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
                return cipherDoFinal(cipher, array);
            } catch (NullPointerException e) {
                throw new SecureUtilityException(e);
            } catch (NoSuchPaddingException e2) {
                throw new SecureUtilityException(e2);
            } catch (InvalidAlgorithmParameterException e3) {
                throw new SecureUtilityException(e3);
            } catch (NoSuchAlgorithmException e4) {
                throw new SecureUtilityException(e4);
            } catch (InvalidKeyException e5) {
                throw new SecureUtilityException(e5);
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Mirrors encrypt(byte[]) with the same cipher lookup, key, IV and exception mapping, but
     * initialises the cipher in DECRYPT_MODE.
     */
    @Override
    public byte[] decrypt(byte[] encodedValue) throws SecureUtilityException {
        try {
            try {
                byte length = encodedTable[236];
                String decryptedString = decodeString(186, length, (byte) (length & 249));
                Cipher cipher;
                try {
                    Object[] args = {decryptedString};
                    cipher = (Cipher) Class.forName(decodeString(267, (byte) (encodedTable[150] - 1), (byte) encodedTable[52]))
                            .getMethod(decodeString((short) encodedTable[4], 56, (byte) encodedTable[33]), String.class)
                            .invoke(null, args);
                } catch (Throwable th) {
                    throw th.getCause();
                }
                // Decryption needs the key and IV used for encryption; because the IV is the same
                // for all instances, this holds for any instance built from the same passphrase.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
                return cipherDoFinal(cipher, encodedValue);
            } catch (NullPointerException e) {
                throw new SecureUtilityException(e);
            } catch (NoSuchPaddingException e2) {
                throw new SecureUtilityException(e2);
            } catch (InvalidAlgorithmParameterException e3) {
                throw new SecureUtilityException(e3);
            } catch (NoSuchAlgorithmException e4) {
                throw new SecureUtilityException(e4);
            } catch (InvalidKeyException e5) {
                throw new SecureUtilityException(e5);
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /*
    Runs doFinal on the cipher and wraps any failure in a SecureUtilityException.
    */
    private static byte[] cipherDoFinal(Cipher cipher, byte[] data) throws SecureUtilityException {
        try {
            int i = cycleCount + 117;
            cycleIndex = i % 128;
            try {
                Object[] args = {data};
                // Reflectively calls a byte-array method of the cipher with data, and its result
                // is returned as the processed bytes.
                return (byte[]) Class.forName(decodeString(267, (byte) (encodedTable[150] - 1), (byte) encodedTable[52]))
                        .getMethod(decodeString(249, 60, (byte) encodedTable[97]), byte[].class)
                        .invoke(cipher, args);
            } catch (Throwable th) {
                try {
                    // Unwraps the invocation's cause; any Exception becomes
                    // SecureUtilityException, while an Error is not caught here and is rethrown by
                    // the outer handler.
                    throw th.getCause();
                } catch (Exception e) {
                    if (data != null) {
                        decodeString(111, (byte) encodedTable[52], (byte) encodedTable[69]);
                        String[] encodedParameterStrings = new String[1];
                        encodedParameterStrings[0] = String.valueOf(data.length);
                    }
                    throw new SecureUtilityException(e);
                }
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static SSLSocketFactory sslSocketFactory(String serverTLSCert, char[] keystorePassword)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, KeyManagementException {
        try {
            short s = (short) (mask & 928);
            // The keystore type name is decoded from the table, and serverTLSCert must hold Base64
            // keystore data in that format for load to succeed.
            KeyStore keyStore = KeyStore.getInstance(decodeString(s, (byte) (s >>> 1), (byte) encodedTable[208]));
            byte[] certBytes = Base64.decode(serverTLSCert, Base64.DEFAULT);
            InputStream inputStream = new ByteArrayInputStream(certBytes);
            try {
                keyStore.load(inputStream, keystorePassword);
            } finally {
                // Closed in finally so the stream is released even when load throws.
                inputStream.close();
            }
            Object algorithmName;
            try {
                // A static no-argument method of a decoded class yields an algorithm name, which
                // the next call passes to a static String-taking method of the same class to
                // create trustFactory.
                algorithmName = Class.forName(decodeString(164, (byte) encodedTable[47], (byte) encodedTable[52]))
                        .getMethod(decodeString(206, (byte) (encodedTable[150] - 1), (byte) encodedTable[33]), (Class<?>[]) null)
                        .invoke(null, (Object[]) null);
            } catch (Throwable th) {
                throw th.getCause();
            }
            Object trustFactory;
            try {
                Object[] args = {algorithmName};
                trustFactory = Class.forName(decodeString(164, (byte) encodedTable[47], (byte) encodedTable[52]))
                        .getMethod(decodeString((short) encodedTable[4], 56, (byte) encodedTable[33]), String.class)
                        .invoke(null, args);
            } catch (Throwable th) {
                throw th.getCause();
            }
            try {
                Object[] args = {keyStore};
                // Initialises trustFactory with the loaded keystore before its trust managers are
                // read further down.
                Class.forName(decodeString(164, (byte) encodedTable[47], (byte) encodedTable[52]))
                        .getMethod(decodeString(167, (byte) encodedTable[16], (byte) encodedTable[14]), KeyStore.class)
                        .invoke(trustFactory, args);
            } catch (Throwable th) {
                throw th.getCause();
            }
            String contextName = decodeString(188, (byte) (mask & 352), (byte) encodedTable[6]);
            Object context;
            try {
                Object[] args = {contextName};
                // Creates context by passing contextName to a static String-taking method of
                // another decoded class.
                context = Class.forName(decodeString(350, (byte) (-encodedTable[21]), (byte) encodedTable[52]))
                        .getMethod(decodeString((short) encodedTable[4], 56, (byte) encodedTable[33]), String.class)
                        .invoke(null, args);
            } catch (Throwable th) {
                throw th.getCause();
            }
            Object trustManagers;
            try {
                trustManagers = Class.forName(decodeString(164, (byte) encodedTable[47], (byte) encodedTable[52]))
                        .getMethod(decodeString((short) encodedTable[52], (byte) encodedTable[0], (byte) encodedTable[33]), (Class<?>[]) null)
                        .invoke(trustFactory, (Object[]) null);
            } catch (Throwable th) {
                throw th.getCause();
            }
            try {
                // The arguments match the KeyManager[], TrustManager[], SecureRandom signature: no
                // key managers, the trust managers from trustFactory, and a null random source.
                Object[] args = new Object[3];
                args[2] = null;
                args[1] = trustManagers;
                args[0] = null;
                Class.forName(decodeString(350, (byte) (-encodedTable[21]), (byte) encodedTable[52]))
                        .getMethod(decodeString(167, (byte) encodedTable[16], (byte) encodedTable[14]), KeyManager[].class,
                                TrustManager[].class, SecureRandom.class)
                        .invoke(context, args);
            } catch (Throwable th) {
                throw th.getCause();
            }
            int r = cycleCount + 115;
            cycleIndex = r % 128;
            try {
                // The returned factory comes from the initialised context, so it uses the trust
                // managers set above.
                return (SSLSocketFactory) Class.forName(decodeString(350, (byte) (-encodedTable[21]), (byte) encodedTable[52]))
                        .getMethod(decodeString(126, (byte) encodedTable[0], (byte) encodedTable[33]), (Class<?>[]) null)
                        .invoke(context, (Object[]) null);
            } catch (Throwable th) {
                throw th.getCause();
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Fills the byte table and mask that decodeString and the argument expressions read; it is
     * called once, from the static initializer.
     */
    private static void initTables() {
        encodedTable = new byte[]{51, -6, 94, 124, 10, -20, 22, -22, 75, -63, 10, -14, 71, -68, 1, 8, 63, -36, 1, 8, 10, -43, 2, -5, 16, -18, 5, 10, -20, 22, 52, -68, 15, 3, -17, 4, 10, -10, -4, 76, -30, -23, -13, 1, 19, -5, 3, 34, -36, 3, 3, -13, 0, -5, 9, -14, 3, 2, 16, -11, -12, 5, 13, 2, 4, -14, 18, -14, 8, 7, -3, 7, -14, 19, -13, 10, -12, 12, 8, -19, 16, -2, 2, 8, -2, -14, 14, 10, -20, 22, -22, 75, -52, -14, -6, 10, -3, 6, 66, -20, -37, -6, 9, 4, -12, -10, 42, -34, -4, 14, -10, 10, -20, 22, -22, 75, -52, -14, -6, 10, -3, 6, 66, -68, 4, 12, 3, 54, -26, -44, 39, -16, -16, 18, -11, 9, -14, 16, -12, 32, -28, 12, 3, -4, 3, 3, -13, 0, 3, -14, 49, -32, 0, 6, -19, 10, -7, 52, -42, 6, -7, -2, 10, -10, 13, -4, 9, -6, -3, -13, 37, -19, 2, 0, 21, -32, 6, 9, -15, 31, -26, -16, -2, 1, -4, -4, 8, -4, 6, -10, 10, -20, 22, -22, 75, -63, 10, -14, 71, -68, 1, 8, 63, -37, -29, -2, 3, 0, 40, -19, -12, 14, -5, 3, -12, 45, -26, -1, -16, 6, -2, -6, 2, 15, 26, -10, -8, -7, 3, -14, 34, -27, 13, -7, 7, -14, 47, -26, -1, -16, 6, -2, -6, -11, 2, -7, 18, -12, -1, 77, 0, 10, -12, 14, -68, -12, 1, 4, -2, 83, -86, 15, -10, 13, 73, -47, -33, 4, 13, -1, -13, 1, 15, -13, 84, -83, 13, 4, 70, -65, -22, 6, 16, -13, 84, -72, -4, 79, -72, -4, -1, -4, 2, 85, -65, -18, 16, 1, 2, -12, 69, 15, -82, 11, -16, 22, 44, 22, -77, -8, 12, -14, -6, 10, -3, 77, 0, 10, -12, 14, -68, -8, 12, -14, -6, 10, -3, 16, 2, 69, -85, 22, -10, -8, 17, 44, 22, -77, 12, 8, 21, -4, -2, 0, 3, -14, 44, -36, -4, 0, 20, -12, 12, -1, 3, -14, 33, -29, -2, 3, 0, 40, -19, -12, 14, -5, 3, -12, 0};
        mask = 213;
    }

    // Rebuilds a string from the encoded table, starting at the given position.
    private static String decodeString(int position, int byteCount, byte offset) {
        byte[] table = encodedTable;
        // The output length is 67 minus byteCount, so byteCount must not exceed 66; for example, a
        // byteCount of 64 gives three characters.
        int count = 67 - byteCount;
        byte[] decoded = new byte[count];
        int i = count - 1;
        // The first character is 106 minus offset, and each later one is the previous value minus
        // the next table byte plus one; for example, a previous 100 and a table byte of 3 give 98.
        int current = 106 - offset;
        // tPos is incremented before each read, so reading starts at 354 minus position, and
        // position must keep every read inside the table's bounds.
        int tPos = 353 - position;
        int idx = 0;
        while (true) {
            decoded[idx] = (byte) current;
            int next = idx + 1;
            if (idx == i) {
                // This String constructor's zero high byte maps each byte to a character from 0 to
                // 255, and intern returns a shared instance for equal results.
                return new String(decoded, 0).intern();
            }
            tPos++;
            byte byteVal = table[tPos];
            int new_value = cycleIndex + 115;
            cycleCount = new_value % 128;
            current = current - byteVal + 1;
            int token = cycleCount + 27;
            cycleIndex = token % 128;
            idx = next;
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so callers that infer T as RuntimeException can
        // rethrow checked exceptions without declaring them.
        throw (T) thrown;
    }
}
