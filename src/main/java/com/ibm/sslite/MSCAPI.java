/*
 * Declares static native entry points for certificate, key-pair, signing, provider and
 * random-number operations, and decides once, during class initialization, whether their native
 * library could be made available. The static block runs before any method here can be called and
 * publishes its outcome in nativeUnavailable, so callers can test that flag before calling a
 * native method. Results come back as raw byte arrays, or as an int for getDLLVersion, and each
 * native method declares Exception, which leaves interpreting the results and failures to callers.
 */
package com.ibm.sslite;

/**
 * Microsoft Crypto API native call interface.
 */
public class MSCAPI {
    private static final String label = "";
    /**
     * Assigned exactly once by the static block: true when any step of the loading sequence threw,
     * false otherwise, including when a class lookup succeeded and no library load was tried.
     */
    public static final boolean nativeUnavailable;

    // Load the native library
    static {
        // Starts false and is changed only by the outer catch, so a failed first class lookup that
        // the second lookup recovers from does not count as abnormal.
        boolean abnormal = false;
        try {
            Class clazz = null;
            // The two class lookups are tried in turn; a failure of the first is caught so the
            // second still runs, and a failure of both is swallowed here and leaves clazz null.
            try {
                clazz = Class.forName(decode(""));
            } catch (Throwable throwable1) {
                try {
                    clazz = Class.forName(decode(""));
                } catch (Throwable throwable0) {
                }
            }
            // The library is loaded directly only when neither class was found; a found class
            // makes this block skip System.loadLibrary entirely.
            if (clazz == null)
                System.loadLibrary(decode(""));
        } catch (Throwable e) {
            // Throwable is caught rather than Exception because a library that cannot be loaded
            // surfaces as an Error such as UnsatisfiedLinkError.
            abnormal = true;
        }
        nativeUnavailable = abnormal;
    }

    /**
     * Native methods.
     */
    public static native byte[] queryCerts(int access) throws Exception;

    public static native byte[] queryKeyPairs() throws Exception;

    public static native byte[] sign(String provider, String keyID, int alias, byte[] signatureAlgorithmID, int dataLength, int signatureLength) throws Exception;

    /**
     * The hash and its length are passed as separate arguments, and nothing on the Java side
     * checks that keyIDHashLength matches keyIDHash.length.
     */
    public static native byte[] verifyAndSign(String provider, String subjectDN, int keyLocation, byte[] keyIDHash, int keyIDHashLength, int keySize, byte[] signatureAlgorithmID) throws Exception;

    public static native byte[] getPrivateKey(String keyID, String provider, int alias, byte[] parameters) throws Exception;

    public static native byte[] addCertToStore(byte[] certificate,
                                  String keyStoreServiceName, String keyID,
                                  int keyLocation, String keyStore,
                                  int keyISize)
        throws Exception;
    public static native void importKeyPair(String provider,
                                  String keyID,
                                  int keyLocation,
                                  byte[] keyIDHash,
                                  int keyIDHashLength,
                                  int algId,
                                  byte[] modulus,
                                  byte[] e,
                                  byte[] p,
                                  byte[] q,
                                  byte[] dp,
                                  byte[] dq)
        throws Exception;
    /**
     * Takes the same arguments as importKeyPair, plus a trailing pwd byte array.
     */
    public static native void importKeyPairPwd(String provider,
                                     String keyID,
                                     int keyLocation,
                                     byte[] keyIDHash,
                                     int keyIDHashLength,
                                     int algId,
                                     byte[] modulus,
                                     byte[] e,
                                     byte[] p,
                                     byte[] q,
                                     byte[] dp,
                                     byte[] dq,
                                     byte[] pwd)
        throws Exception;
    public static native void deleteCertFromStore(byte[] certificate, byte[] keyID, int keyLocation) throws Exception;

    public static native void deleteKeyPair(String keyID, String subjectDN) throws Exception;

    public static native byte[] generateKeyPair(String provider, String keyID, int keyLocation, int keyISize) throws Exception;

    public static native void setFriendlyName(String subjectDN,
        byte[] keyIDHash, byte[] utfFriendlyName, int keyLocation)
        throws Exception;
    public static native void setFlags(byte[] keyIDHash, byte[] flagFlags, byte[] requiredFriendlyName,
        int keyLocation) throws Exception;
    public static native byte[] queryProviders() throws Exception;
    public static native byte[] generateRandom(String keyID,
        int len)
        throws Exception;
    public static native int getDLLVersion() throws Exception;

    /**
     * Each char is XORed with one of five fixed values chosen by its index mod 5, so index 7 gives
     * 7 mod 5 = 2 and key 40; applying the method twice returns the input.
     */
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 17; break;
                case 1: key = 26; break;
                case 2: key = 40; break;
                case 3: key = 66; break;
                default: key = 22; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
