/*
 * Connects standard Java key and trust managers to an SSL engine context. The constructors set up
 * two session slots, the three enable flags and the active suite list. initialize hands each key
 * or trust manager to the superclass through addManager, unwrapping known wrapper types first.
 * During a handshake the engine calls onSessionNegotiated, which records an authentication type
 * for the current thread, and then the verify methods. These convert the peer's CertEntry list to
 * X.509 certificates and accept on the first trust manager that does not throw. The suite and
 * protocol setters check each name against fixed tables, and getInstance lazily builds one shared
 * context from the platform default factories.
 */
package com.ibm.jsse;

import com.ibm.net.ssl.X509KeyManagerComIBMWrapper;
import com.ibm.net.ssl.X509KeyManagerJavaxWrapper;
import com.ibm.net.ssl.X509TrustManagerComIBMWrapper;
import com.ibm.net.ssl.X509TrustManagerJavaxWrapper;
import com.ibm.sslite.CertEntry;
import com.ibm.sslite.HandshakeInfo;
import com.ibm.sslite.KeyStoreException2;
import com.ibm.sslite.SessionState;
import com.ibm.sslite.SslLiteContext;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

// Context handed to the SSLite engine. It holds the key and trust managers
// as well as the enabled suites and modes for the sockets created from it.
final class SslContextImpl extends SslLiteContext
{
    /**
     * Both constructors give this slot index 0 and secondarySlot index 1.
     */
    SessionSlot primarySlot;

    SessionSlot secondarySlot;

    /**
     * initialize stores these exact array references without copying. Every verify method reads
     * trustManagers, and verifyPeerChain may replace it with the platform defaults when both
     * arrays are still null.
     */
    KeyManager[] keyManagers;
    TrustManager[] trustManagers;
    SecureRandom random;

    /**
     * The shared context built by getInstance. It is only read and written inside that static
     * synchronized method, so the class lock guards it.
     */
    private static SslContextImpl instance = null;
    /**
     * Set once by the static initializer. It enables stack traces in the static converters and
     * defaultTrustManagers, and each constructor copies it into traceEnabled.
     */
    private static boolean debug = false;
    // Authentication type of the handshake in progress on each thread
    private final ThreadLocal<String> authType = new ThreadLocal<>();

    // Client authentication mode: 0 none, 1 needed, 2 wanted
    private byte   clientAuthMode = 0x00;

    // Mode codes understood by applyModeFlags
    private final int     modeDefault = 0x00;
    /**
     * These final int fields have constant initializers, so they are compile-time constants and
     * can serve as case labels in applyModeFlags.
     */
    private final int  modeFirstOnly = 20;
    private final int  modeSecondOnly = 30;
    private final int  modeThirdOnly = 31;
    private final int     modeAll = 10;
    /**
     * Runs parallel to protocolNames: the name at index j selects the mode at index j. Two names
     * map to modeThirdOnly, so both set the same flags.
     */
    private final int[]   protocolModes = { modeFirstOnly, modeSecondOnly, modeThirdOnly, modeThirdOnly, modeAll, modeDefault };
    /**
     * Only these names are accepted by setProtocolNames, and their order must match protocolModes.
     * getProtocolNames builds the same strings through separate decodeString calls, so editing a
     * name here means editing it there too.
     */
    private final String[] protocolNames = {
            decodeString("Yb5ah#\034"),
            decodeString("Yb5ah#\035"),
            decodeString("Yb5ah"),
            decodeString("Yb5ah#\037"),
            decodeString("^}*"),
            decodeString("Yb5")
    };

    /**
     * The suite table chosen when the property comparison in the static initializer comes out
     * below zero.
     */
    static final String[]   defaultSuites = {
            decodeString("Yb5H\034Nj.R\006Hm\"D\030Ry/C\021Ro#D\006?\033PH\036Nc9D\021L\035^#"),
            decodeString("Yb5H\034Nj.R\006Hm\"D\030Ry/C\021Ro#D\006<\034^H\036Nc9D\021L\034S!"),
            decodeString("Yb5H\034Nj.R\006_}'H\016Dz.H\030H}9%l;q!T\024R}.Vj5\032"),
            decodeString("Yb5H\034Nj.R\006_}'H\016Dz.H\030H}9&k5q!T\024R}.Vk8\030"),
            decodeString("Yb5H\035Ek9E\012Lq1^\015Eq'R\012R\034S!\006Jm+H\012EoU/m"),
            decodeString("Yb5H\035Ek9S\012^q1^\015Eq'R\012R\034S!\006Jm+H\012EoU/m"),
            decodeString("Yb5H\035Ek9E\012Lq1^\015Eq'R\012R\037T/\006Jm+H\012EoT\"o"),
            decodeString("Yb5H\035Ek9S\012^q1^\015Eq'R\012R\037T/\006Jm+H\012EoT\"o"),
            decodeString("Yb5H\034Nj.R\006Hm\"D\030Ry/C\021Ro#D\006?\033PH\032Om9D\021L\035^#"),
            decodeString("Yb5H\034Nj.R\006_}'H\016Dz.H\030H}9%l;q%U\032R}.Vj5\032"),
            decodeString("Yb5H\034Nj.R\006Hm\"D\030Ry/C\021Ro#D\006<\034^H\032Om9D\021L\034S!"),
            decodeString("Yb5H\034Nj.R\006_}'H\016Dz.H\030H}9&k5q%U\032R}.Vk8\030"),
            decodeString("Yb5H\035Ek9E\012Lq1^\015Eq'R\012R\034S!\006Nl%H\012EoT\"o"),
            decodeString("Yb5H\035Ek9S\012^q1^\015Eq'R\012R\034S!\006Nl%H\012EoT\"o"),
            decodeString("Yb5H\035Ek9E\012Lq1^\015Eq'R\012R\037T/\006Nl%H\012EoT\"o"),
            decodeString("Yb5H\035Ek9S\012^q1^\015Eq'R\012R\037T/\006Nl%H\012EoT\"o"),
            decodeString("Yb5H\034Nj.R\006Hm\"D\030Ry/C\021Ro#D\006<\034^H\032Om9D\021L"),
            decodeString("Yb5H\034Nj.R\006_}'H\016Dz.H\030H}9&k5q%U\032R}.V"),
            decodeString("Yb5H\035Ek9E\012Lq1^\015Eq'R\012R\037T/\006Nl%H\012Eo"),
            decodeString("Yb5H\035Ek9S\012^q1^\015Eq'R\012R\037T/\006Nl%H\012Eo"),
            decodeString("Yb5H\013^o9@\020Yf9V\034^qW%aRi%Z\006^f'%l;"),
            decodeString("Yb5H\013^o9@\020Yf9V\034^qW%aRm$T\006^f'"),
    };

    /**
     * The suite table chosen when the property comparison in the static initializer is zero or
     * above.
     */
    static final String[]   extendedSuites = {
            decodeString("Yb5H\030H}9%l;q!T\024R}.Vj5\032"),
            decodeString("Yb5H\030H}9&k5q!T\024R}.Vk8\030"),
            decodeString("Yb5H\032Eo%_\030?\0369G\026AwW$i8q5_\030?\033P"),
            decodeString("Yb5H\034Nj.R\006Hm\"D\030Ry/C\021Ro#D\006?\033PH\036Nc9D\021L\035^#"),
            decodeString("Yb5H\034Nj.R\006Hm\"D\030Ry/C\021Ro#D\006<\034^H\036Nc9D\021L\034S!"),
            decodeString("Yb5H\034Nj.R\006Hm\"D\030Ry/C\021Rm.V\032EoT'\006]a*Nh>\036SH\012EoT\"o"),
            decodeString("Yb5H\034Nj.R\006_}'H\016Dz.H\030H}9%l;q!T\024R}.Vj5\032"),
            decodeString("Yb5H\034Nj.R\006_}'H\016Dz.H\032Eo%_\030?\0369G\026AwW$i8q5_\030?\033P"),
            decodeString("Yb5H\034Nj.R\006_}'H\016Dz.H\030H}9&k5q!T\024R}.Vk8\030"),
            decodeString("Yb5H\035Ek9E\012Lq1^\015Eq'R\012R\034S!\006Jm+H\012EoU/m"),
            decodeString("Yb5H\035Ek9E\012Lq1^\015Eq%_\030Nf'%iR~)[\000<\035V\"\006^f'%l;"),
            decodeString("Yb5H\035Ek9S\012^q1^\015Eq'R\012R\034S!\006Jm+H\012EoU/m"),
            decodeString("Yb5H\035Ek9E\012Lq1^\015Eq'R\012R\037T/\006Jm+H\012EoT\"o"),
            decodeString("Yb5H\035Ek9S\012^q1^\015Eq'R\012R\037T/\006Jm+H\012EoT\"o"),
            decodeString("Yb5H\034Nj.R\006Hm\"D\030Ry/C\021Ro#D\006?\033PH\032Om9D\021L\035^#"),
            decodeString("Yb5H\034Nj.R\006_}'H\016Dz.H\030H}9%l;q%U\032R}.Vj5\032"),
            decodeString("Yb5H\034Nj.R\006Hm\"D\030Ry/C\021Ro#D\006<\034^H\032Om9D\021L\034S!"),
            decodeString("Yb5H\034Nj.R\006_}'H\016Dz.H\030H}9&k5q%U\032R}.Vk8\030"),
            decodeString("Yb5H\035Ek9E\012Lq1^\015Eq'R\012R\034S!\006Nl%H\012EoT\"o"),
            decodeString("Yb5H\035Ek9S\012^q1^\015Eq'R\012R\034S!\006Nl%H\012EoT\"o"),
            decodeString("Yb5H\035Ek9E\012Lq1^\015Eq'R\012R\037T/\006Nl%H\012EoT\"o"),
            decodeString("Yb5H\035Ek9S\012^q1^\015Eq'R\012R\037T/\006Nl%H\012EoT\"o"),
            decodeString("Yb5H\034Nj.R\006Hm\"D\030Ry/C\021Ro#D\006<\034^H\032Om9D\021L"),
            decodeString("Yb5H\034Nj.R\006_}'H\016Dz.H\030H}9&k5q%U\032R}.V"),
            decodeString("Yb5H\035Ek9E\012Lq1^\015Eq'R\012R\037T/\006Nl%H\012Eo"),
            decodeString("Yb5H\035Ek9S\012^q1^\015Eq'R\012R\037T/\006Nl%H\012Eo"),
            decodeString("Yb5H\013^o9@\020Yf9V\034^qT\"oRi%Z\006^f'$a9"),
            decodeString("Yb5H\013^o9@\020Yf9V\034^qW%aRi%Z\006^f'%l;"),
            decodeString("Yb5H\013^o9@\020Yf9V\034^qT\"oRm$T\006^f'%l;"),
            decodeString("Yb5H\013^o9@\020Yf9V\034^qW%aRm$T\006^f'%l;"),
            decodeString("Yb5H\013^o9@\020Yf9V\034^qW%aRm$T\006^f'"),
    };

    /**
     * Fixed once at class load. setEnabledSuites accepts only names found here, and both
     * constructors enable the whole list.
     */
    private static String[] activeSuites;

    /**
     * Runs at class load, before any constructor, so debug and activeSuites are ready when the
     * first context is built. The suite table is chosen by String.compareTo, which compares
     * character by character rather than numerically; a result of zero or above selects
     * extendedSuites.
     */
    static
    {
        // The privileged action's result only drives the debug flag. A null result leaves debug
        // false.
        String property =
          (String)AccessController.doPrivileged(
            new SystemPropertyAction());
        // debug becomes true only when the value equals the fixed string, ignoring case.
        if (property != null)
            debug = (property.equalsIgnoreCase(decodeString("")));
        // Pick the active suite list from a system property
        if (System.getProperty(decodeString("gO\020vw{K\024d0b@")).compareTo(decodeString("<\037")) >= 0)
            activeSuites = extendedSuites;
        else
            activeSuites = defaultSuites;
    }

    //   Constructor for SslContextImpl.
    SslContextImpl()
    {
        // The slots are created and indexed before anything else, so they exist even if a later
        // step throws.
        primarySlot = new SessionSlot();
        primarySlot.setIndex(0);

        secondarySlot = new SessionSlot();
        secondarySlot.setIndex(1);

        // traceEnabled is a superclass field; every call to decodeString in the trace lines is
        // gated by it.
        traceEnabled = debug;

        // modeDefault turns on the first and second flags and turns off the third.
        applyModeFlags(modeDefault);

        // Every entry of activeSuites passes validation, so this can only throw if the superclass
        // rejects the list through KeyStoreException2.
        setEnabledSuites(activeSuites);
    }


    /**
     * Same steps as the no-argument constructor, except the caller picks the mode code. An
     * unrecognized code leaves the three flags as the superclass initialized them.
     */
    SslContextImpl(int mode)
    {
        primarySlot = new SessionSlot();
        primarySlot.setIndex(0);

        secondarySlot = new SessionSlot();
        secondarySlot.setIndex(1);

        traceEnabled = debug;

        applyModeFlags(mode);

        setEnabledSuites(activeSuites);
    }

    //   translates X509 certicate chain encoded as byte array into a list of javax.security.cert.
    static final X509Certificate[] toX509Chain(CertEntry chain)
    {
        // Counts the nodes by following getNext until it returns null or a node links to itself.
        // For example A->B->B gives a height of 2. Each node's encoding is then parsed into the
        // array in list order.
        X509Certificate[] cchain;
        if (chain != null) {
            CertEntry ce = chain;
            int ccheight = 1;
            CertEntry temp;

            while((null != (temp = ce.getNext() )) && (ce != temp)){
                ce = temp;
                ++ccheight;
            }

            cchain = new X509Certificate[ccheight];

            try {
                for (int i = 0; i < ccheight; ++i) {
                    // The second pass walks from the head again and stops after ccheight nodes, so
                    // a final self-link is never visited twice.
                    cchain[i] = X509Certificate.getInstance(chain.getEncoded());
                    chain = chain.getNext();
                }
                // Any parse failure discards the partly filled array, so the caller gets either a
                // complete chain or null.
                return cchain;
            } catch (CertificateException ce1) {
                if (debug)
                    ce1.printStackTrace();
            }
        }
        return null;
    }

    //   translates X509 certicate chain encoded as byte array into a list of java.security.cert.
    static final Certificate[] toCertificateChain(CertEntry chain)
    {
        // Counts and walks the list the same way as toX509Chain, but builds java.security.cert
        // certificates through a CertificateFactory.
        java.security.cert.X509Certificate[] cchain;
        if (chain != null) {
            CertEntry ce = chain;
            int ccheight = 1;
            CertEntry temp;

            while ((null != (temp = ce.getNext())) && (ce != temp)) {
                ce = temp;
                ++ccheight;
            }

            cchain = new java.security.cert.X509Certificate[ccheight];

            try {
                for (int i = 0; i < ccheight; ++i) {
                    // The factory is looked up again for each certificate in this method.
                    // toJavaCertificates looks it up only once per chain.
                    cchain[i] = (java.security.cert.X509Certificate) CertificateFactory.getInstance(
                            decodeString("U\000S'`")).generateCertificate(new ByteArrayInputStream(chain.getEncoded()));
                    chain = chain.getNext();
                }
                return cchain;
            } catch (java.security.cert.CertificateException e) {
                if (debug)
                    e.printStackTrace();
            }
        }
        return null;
    }

    //   Get/create the singleton default SslContextImpl
    static synchronized SslContextImpl   getInstance()
    {
        // Later calls return the first context unchanged, including its managers.
        if (instance != null)
            return instance;

        try {
            // Create default TrustManager and KeyManager objects.
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore tells the factory to fall back to its default trust source.
            tmf.init((KeyStore) null);

            KeyManagerFactory kmf =
                    KeyManagerFactory.getInstance(
                            KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(null, null);

            // instance is assigned only after initialize succeeds. A failure leaves it null, and
            // the next call tries again.
            SslContextImpl context = new SslContextImpl();
            context.initialize(kmf.getKeyManagers(),
                    tmf.getTrustManagers(),
                    null);
            instance = context;

        } catch (Exception e) {
            // Any failure, checked or not, reaches the caller as a RuntimeException carrying the
            // original message.
            throw new RuntimeException(
                    decodeString("") + e.getMessage());
        }

        return instance;
    }

    // Checks each name against the active suites and passes the accepted
    // names, space separated, to the superclass. Null entries are skipped.
    final void setEnabledSuites(String[] desiredSuites)
    {
        // found is reset after each desired name, so it must be false at the start of each outer
        // iteration.
        int i, j;
        boolean found = false;

        // Duplicates are appended each time they appear. An empty or all-null input passes an
        // empty string to setCipherSuites.
        StringBuffer validatedSuites = new StringBuffer();
        for(i = 0; i < desiredSuites.length; i++) {

          if (desiredSuites[i] == null) {
            continue;
          }

            // !found stops the scan at the first match. Example: for {A, null, X} with A active
            // and X not, the buffer gets "A ", the null is skipped, and X throws before
            // setCipherSuites runs, so the enabled list stays unchanged.
            for (j = 0; j < activeSuites.length && !found; j++) {
                if (desiredSuites[i].compareTo(activeSuites[j]) == 0) {
                    validatedSuites.append(desiredSuites[i]);
                    // Add a delimiter even for singular suites
                    validatedSuites.append(" ");
                    found = true;
                }
            }

            if (!found)
                throw new IllegalArgumentException(desiredSuites[i]);
            else
                found = false;
        }

        try {
            // The superclass receives one space-separated string. Its KeyStoreException2 is
            // reported as an IllegalArgumentException with no message.
            setCipherSuites(validatedSuites.toString());
        } catch (KeyStoreException2 kse2) {
            throw new IllegalArgumentException();
        }
    }

    final String[] getCipherSuites()
    {
        // Returns the superclass's current enabled list, not the activeSuites table.
        return getEnabledCipherSuites() ;
    }

    //   Lists the names matching the currently enabled mode flags
    final synchronized String[] getProtocolNames()
    {
        // Derives the names from the three flags. With modeDefault the list is protocolNames
        // entries 0, 1 and 5. With modeAll it is entries 0 through 4. With modeThirdOnly it is
        // entries 2 and 3. With modeFirstOnly it is entry 0 alone.
        String result[] = null;
        try {
            Vector<String> names = new Vector<>();

            if (firstEnabled)
                names.add(decodeString("Yb5ah#\034"));
            if (secondEnabled)
                names.add(decodeString("Yb5ah#\035"));
            if (thirdEnabled) {
                names.add(decodeString("Yb5ah"));
                names.add(decodeString("Yb5ah#\037"));
                if (firstEnabled && secondEnabled)
                    names.add(decodeString("^}*"));
            } else if (firstEnabled && secondEnabled)
                names.add(decodeString("Yb5"));

            if (debug)
                System.out.println(decodeString("") + names.toString());

            result = names.toArray(new String[0]);
        } catch (Exception e) {
            System.out.println(
                    decodeString(""));
        }

        return result;
    }

    /**
     * Checks every name before changing any flag, so a null or unknown entry throws and leaves the
     * mode as it was. An empty array changes nothing.
     */
    final void setProtocolNames(String[] names)
            throws IllegalArgumentException
    {
        int i;
        boolean found = false;
        StringBuffer arguments = new StringBuffer();

        for (i = 0; i < names.length; i++) {
            for (int j = 0; j < protocolNames.length && !found; j++) {
                // The null check sits inside the inner loop, so a null entry throws on the first
                // comparison.
                if (names[i] == null)
                    throw new IllegalArgumentException(decodeString(""));
                else if (names[i].equals(protocolNames[j])) {
                    arguments.append(names[i]);
                    // Add a delimiter even for singular suites
                    arguments.append(" ");
                    found = true;
                }
            }

            if (found)
                found = false;
            else
                throw new IllegalArgumentException(names[i]);
        }

        // Tokens come back in the caller's order, which decides the result below.
        StringTokenizer st = new StringTokenizer(arguments.toString());

        // Uses the same lock as the synchronized getProtocolNames, so a reader never sees a
        // half-applied sequence of flag changes.
        synchronized(this) {

            // The update clause resets i to 0 for each token. Every mode in protocolModes rewrites
            // all three flags, so only the last name takes effect: protocolNames entries 0 then 1
            // apply modeFirstOnly and then modeSecondOnly, which leaves only the second flag on.
            for (i = 0; st.hasMoreTokens(); i = 0) {
                String oneName = st.nextToken();

                for (int j = 0; j < protocolNames.length; j++) {
                    if (oneName.equals(protocolNames[j]))
                        i = protocolModes[j];
                }

                applyModeFlags(i);
            }
        }
    }

    public void  setWantClientAuth(boolean want)
    {
        // want and need share clientAuthMode, so the last call wins. For example,
        // setNeedClientAuth(true) followed by setWantClientAuth(false) sets the mode to 0 and
        // clears both.
        clientAuthMode = want ? (byte)2 : (byte)0;

        // clientAuthEnabled is a superclass field. It is true for mode 1 or 2 and false for mode
        // 0.
        if (clientAuthMode != 0)
            clientAuthEnabled = true;
        else
            clientAuthEnabled = false;
    }

    public boolean  isWantClientAuth()
    {
        // Only mode 2 counts as want. After setNeedClientAuth(true) this returns false.
        return (clientAuthMode == 2);
    }

    public void  setNeedClientAuth(boolean need)
    {
        // Passing false resets the mode to 0 and also clears any earlier want setting.
        clientAuthMode = need ? (byte)1 : (byte)0;

        if (clientAuthMode == 0)
            clientAuthEnabled = false;
        else
            clientAuthEnabled = true;
    }

    public boolean  isNeedClientAuth()
    {
        // Mode 1 is the only mode in which verifyEmptyChain rejects a client that sends no
        // certificate.
        return (clientAuthMode == 1);
    }

    //   Initialize SSLContext for new use.
    final void  initialize(KeyManager kms[], TrustManager tms[], SecureRandom rnd)
            throws KeyManagementException
    {
        // The arrays are stored before validation, so they stay stored even if a later entry
        // throws.
        keyManagers = kms;
        trustManagers = tms;

        // Null entries are skipped. For anything else, the innermost recognized object decides
        // what reaches addManager: a WrappedKeyManager's delegate, or else a CertificateHelper
        // built around the outer entry kms[i] rather than the unwrapped object.
        for (int i = 0; (kms != null) && (i < kms.length); i++) {
            if (kms[i] != null) {
                if (kms[i] instanceof WrappedKeyManager)
                    addManager(((WrappedKeyManager) kms[i]).delegate);
                else if (kms[i] instanceof X509KeyManagerJavaxWrapper) {
                    // A javax wrapper is unwrapped once, and if it holds a ComIBM wrapper, once
                    // more.
                    Object tmpX509KM = ((X509KeyManagerJavaxWrapper) kms[i]).unWrap();
                    if (tmpX509KM instanceof X509KeyManagerComIBMWrapper) {
                        tmpX509KM = ((X509KeyManagerComIBMWrapper) tmpX509KM).unWrap();
                        if (tmpX509KM instanceof WrappedKeyManager)
                            addManager(((WrappedKeyManager) tmpX509KM).delegate);
                        else
                            addManager(new CertificateHelper(
                                    (X509KeyManager) kms[i], null, rnd));
                    } else if (tmpX509KM instanceof com.ibm.net.ssl.X509KeyManager)
                        addManager(new CertificateHelper(
                                (X509KeyManager) kms[i], null, rnd));
                    else
                        throw new KeyManagementException();
                } else if (kms[i] instanceof X509KeyManager)
                    addManager(new CertificateHelper(
                            (X509KeyManager) kms[i], null, rnd));
                else
                    throw new KeyManagementException();
            }
        }

        // Traverse through the trust managers and obtain the delegate for each one
        for (int i = 0; (tms != null) && (i < tms.length); i++) {
            // The trust managers follow the same unwrapping rules, with CertificateHelper
            // receiving a null key manager.
            if (tms[i] != null) {
                if (tms[i] instanceof WrappedTrustManager)
                    addManager(((WrappedTrustManager) tms[i]).delegate);
                else if (tms[i] instanceof X509TrustManagerJavaxWrapper) {
                    Object tmpX509TM = ((X509TrustManagerJavaxWrapper) tms[i]).unWrap();
                    // if it is wrapped in an X509TrustManagerComIBMWrapper then unwrap that too
                    if (tmpX509TM instanceof X509TrustManagerComIBMWrapper) {
                        tmpX509TM = ((X509TrustManagerComIBMWrapper) tmpX509TM).unWrap();
                        if (tmpX509TM instanceof WrappedTrustManager)
                            addManager(((WrappedTrustManager) tmpX509TM).delegate);
                        else
                            addManager(new CertificateHelper(
                                    null, (X509TrustManager) tms[i], rnd));
                    } else if (tmpX509TM instanceof com.ibm.net.ssl.X509TrustManager)
                        addManager(new CertificateHelper(
                                null, (X509TrustManager) tms[i], rnd));
                    else
                        throw new KeyManagementException();
                } else if (tms[i] instanceof X509TrustManager)
                    addManager(new CertificateHelper(
                            null, (X509TrustManager) tms[i], rnd));
                else
                    throw new KeyManagementException();
            }
        }
    }


    /**
     * Stores the authentication type for this thread, which the verify methods later pass to the
     * trust managers. If this has not run on the current thread, they receive null.
     */
    protected boolean  onSessionNegotiated(Object session,
                                           HandshakeInfo   info)
    {
        if (traceEnabled)
            System.out.println(decodeString("") + session + "");

        // Maps the negotiated suite name to an authentication type through translateSuite.
        authType.set(translateSuite(info.getSuiteName()));

        // clientSide is a superclass field. This method only ever sets it to true, never back to
        // false.
        if(((SessionState)session).clientSide)
            clientSide = true;

        // The handshake continues only if the session's own accepted flag allows it.
        return ((SessionState)session).accepted;
    }

    protected boolean verifySignature(Object session,
                                      HandshakeInfo  info,
                                      byte[]                signature)
    {
        if (traceEnabled)
            System.out.println(decodeString("") + session + "");

        // The outcome is decided entirely by SessionState.verify with the handshake info.
        return ((SessionState)session).verify(info);
    }

    /**
     * Returns true as soon as one trust manager accepts the converted chain. It returns false when
     * none accepts, or when the array is null or empty.
     */
    protected boolean verifyPeerChain(
            Object session,
            CertEntry   peerCert)
    {
        if (traceEnabled)
            System.out.println(decodeString("") + session + "");

        // If there is no keymanager AND no trustmanager then check certs against the platform default trust managers
        if(keyManagers == null && trustManagers == null)
            trustManagers = defaultTrustManagers();

        // The converted chain is null for a null peerCert. If a certificate fails to parse, it may
        // have null entries.
        java.security.cert.X509Certificate[] chain = toJavaCertificates(peerCert);

        // On the client side, check the server's chain
        if (((SessionState)session).clientSide) {
            // A client checks the server's chain. Entries of any other manager type are skipped,
            // and only CertificateException moves the loop on; other exceptions reach the engine.
            for (int i = 0; (trustManagers != null && i < trustManagers.length); i++) {
                if (trustManagers[i] instanceof WrappedTrustManager) {
                    try {
                        ((WrappedTrustManager) trustManagers[i]).checkServerTrusted(chain, authType.get());
                        return true;
                    } catch (java.security.cert.CertificateException ce) {
                    }
                }
                else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(chain, authType.get());
                        return true;
                    } catch (java.security.cert.CertificateException ce1) {
                    }
                }
            }
        }
        // On the server side, check the client's chain
        else {
            // A server checks the client's chain with checkClientTrusted, using the same
            // first-acceptor rule.
            for (int i = 0; (trustManagers != null && i < trustManagers.length); i++) {
                if (trustManagers[i] instanceof WrappedTrustManager) {
                    try {
                        ((WrappedTrustManager) trustManagers[i]).checkClientTrusted(chain, authType.get());
                        return true;
                    } catch (java.security.cert.CertificateException ce2) {
                    }
                }
                else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkClientTrusted(chain, authType.get());
                        return true;
                    } catch (java.security.cert.CertificateException ce3) {
                    }
                }
            }
        }

        return false;
    }

    /**
     * Decides whether the handshake may continue when the peer sent no certificates.
     */
    protected boolean verifyEmptyChain(Object session)
    {
        if (traceEnabled)
            System.out.println(decodeString("") + session + "");

        if (((SessionState)session).clientSide) {
            if (traceEnabled)
                System.out.println(decodeString(""));
            // On the client side each X509TrustManager is asked about a null chain, and the first
            // one that does not throw accepts.
            for(int i = 0; (trustManagers != null) && (i < trustManagers.length); i++)
            {
                if(trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager)trustManagers[i]).checkServerTrusted(null, authType.get());
                        return true;
                    } catch (java.security.cert.CertificateException rce)
                    {
                        // Try the next trust manager
                    }
                }

            }

        } else {
            // On the server side a missing client certificate is accepted in mode 0 or 2 and
            // rejected only in mode 1.
            if (clientAuthMode != 1)
                return true;
        }
        return false;
    }

    /**
     * Same first-acceptor checks as verifyPeerChain, but without the fallback to default trust
     * managers when none were given.
     */
    protected boolean verifyCertificateChain(
            Object session,
            CertEntry   peerChain)
    {
        if (traceEnabled)
            System.out.println(decodeString("") + session + "");

        // May be null or contain null entries, as returned by toJavaCertificates.
        java.security.cert.X509Certificate[] chain = toJavaCertificates(peerChain);

        if(((SessionState)session).clientSide)
        {
            for(int i = 0; (trustManagers != null) && (i < trustManagers.length); i++)
            {
                if (trustManagers[i] instanceof WrappedTrustManager) {
                    try {
                        ((WrappedTrustManager) trustManagers[i]).checkServerTrusted(chain, authType.get());
                        return true;
                    } catch (java.security.cert.CertificateException ce4) {
                    }
                }
                else if(trustManagers[i] instanceof X509TrustManager)
                {
                    try {
                        ((X509TrustManager)trustManagers[i]).checkServerTrusted(chain, authType.get());
                        return true;
                    } catch (java.security.cert.CertificateException ce5) {
                    }
                }
            }
        }
        else
        {
            for(int i = 0; (trustManagers != null) && (i < trustManagers.length); i++)
            {
                if (trustManagers[i] instanceof WrappedTrustManager) {
                    try {
                        ((WrappedTrustManager) trustManagers[i]).checkClientTrusted(chain, authType.get());
                        return true;
                    } catch (java.security.cert.CertificateException ce6) {
                    }
                }
                else if(trustManagers[i] instanceof X509TrustManager)
                {
                    try {
                        ((X509TrustManager)trustManagers[i]).checkClientTrusted(chain, authType.get());
                        return true;
                    } catch (java.security.cert.CertificateException ce7) {
                    }
                }
            }
        }

        return false;
    }

    /**
     * Uses the same first-acceptor checks as verifyCertificateChain. The decision depends only on
     * the session side, the converted chain and this thread's authentication type.
     */
    protected boolean verifyChainWithCallback(Object session, CertEntry Chain, CertEntry Signature, KeyStoreException2 kse2)
    {
        if (traceEnabled)
            System.out.println(decodeString("") + session + "");

        java.security.cert.X509Certificate[] chain = toJavaCertificates(Chain);


        if(((SessionState)session).clientSide)
        {
            for(int i = 0; (trustManagers != null) && (i < trustManagers.length); i++)
            {

                if (trustManagers[i] instanceof WrappedTrustManager) {
                    try {
                        ((WrappedTrustManager) trustManagers[i]).checkServerTrusted(chain, authType.get());
                        return true;
                    } catch (java.security.cert.CertificateException ce8) {
                    }
                }
                else if(trustManagers[i] instanceof X509TrustManager)
                {
                    try {
                        ((X509TrustManager)trustManagers[i]).checkServerTrusted(chain, authType.get());
                        return true;
                    } catch (java.security.cert.CertificateException ce9) {
                    }
                }
            }
        }
        else
        {
            for(int i = 0; (trustManagers != null) && (i < trustManagers.length); i++)
            {
                if (trustManagers[i] instanceof WrappedTrustManager) {
                    try {
                        ((WrappedTrustManager) trustManagers[i]).checkClientTrusted(chain, authType.get());
                        return true;
                    } catch (java.security.cert.CertificateException ce10) {
                    }
                }
                else if(trustManagers[i] instanceof X509TrustManager)
                {
                    try {
                        ((X509TrustManager)trustManagers[i]).checkClientTrusted(chain, authType.get());
                        return true;
                    } catch (java.security.cert.CertificateException ce11) {
                    }
                }
            }
        }
        return false;
    }

    /**
     * Any failure returns null, which leaves verifyPeerChain with no trust managers and so a false
     * result.
     */
    private static TrustManager[] defaultTrustManagers() {
        try {
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (Exception e) {
            if (debug)
                e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike toCertificateChain, this looks up the factory once, catches every exception and
     * returns the array anyway. If the second of three certificates fails to parse, the result is
     * [first, null, null]; a null input returns null.
     */
    private java.security.cert.X509Certificate[] toJavaCertificates(CertEntry chain) {
        java.security.cert.X509Certificate[] cchain = null;
        if (chain != null) {
            CertEntry ce = chain;
            int ccheight = 1;
            CertEntry temp;

            // Stops at null or at a node that links to itself, as in the static converters.
            while ((null != (temp = ce.getNext())) && (ce != temp)) {
                ce = temp;
                ++ccheight;
            }

            cchain = new java.security.cert.X509Certificate[ccheight];

            try {
                CertificateFactory cf = CertificateFactory.getInstance(decodeString("U\000S'`"));
                ByteArrayInputStream bis = null;

                for (int i = 0; i < ccheight; ++i) {
                    bis = new ByteArrayInputStream(chain.getEncoded());
                    cchain[i] = (java.security.cert.X509Certificate) cf.generateCertificate(bis);
                    chain = chain.getNext();
                }
            } catch (Exception e) {

                // Failures are reported only through trace output gated by traceEnabled.
                if (traceEnabled)
                    e.printStackTrace();
            }
        }
        return cchain;
    }

    //   Maps the negotiated suite name to the authentication type handed
    //   to the trust managers.
    private String translateSuite(String suiteName)
    {
        // Tests the markers in a fixed order and takes the first match, so a suite name containing
        // both the first and a later marker maps to the first result.
        String translatedSuite;

        if(suiteName.indexOf(decodeString("If#H\013^o")) != -1)
            translatedSuite = decodeString("If#H\013^o");
        else if(suiteName.indexOf(decodeString("If#H\035^}")) != -1)
            translatedSuite = decodeString("If#H\035^}");
        else if(suiteName.indexOf(decodeString("Hm\"D\030")) != -1)
            translatedSuite = decodeString("Hm\"_\034Rk%S\012L");
        else if(suiteName.indexOf(decodeString("_}'H\016Dz.")) != -1)
            translatedSuite = decodeString("_}'");
        else
        {
            // An unmatched name gets a fixed fallback type and is traced when tracing is on.
            if (traceEnabled)
                System.out.println(decodeString("") + suiteName);
            translatedSuite = decodeString("X`-Y\026Z`");
        }

        return translatedSuite;
    }

    //   Sets the three enable flags from a mode code. Unknown codes leave
    //   the flags unchanged.
    private void applyModeFlags(int modeFlags)
    {
        // Each recognized code rewrites all three flags, so successive calls replace each other
        // rather than combining.
        switch (modeFlags) {
            case modeDefault:
                firstEnabled = true;
                secondEnabled = true;
                thirdEnabled = false;
                break;
            case modeAll:
                firstEnabled = true;
                secondEnabled = true;
                thirdEnabled = true;
                break;
            case modeFirstOnly:
                firstEnabled = true;
                secondEnabled = false;
                thirdEnabled = false;
                break;
            case modeSecondOnly:
                firstEnabled = false;
                secondEnabled = true;
                thirdEnabled = false;
                break;
            case modeThirdOnly:
                firstEnabled = false;
                secondEnabled = false;
                thirdEnabled = true;
                break;
            default:
                break;
        }
    }

    /**
     * Returns a new string in which each character is XORed with a key picked by its position mod
     * 5: 13, 46, 102, 23, then 89. Position 7, for example, uses 102. Applying the same operation
     * twice restores the input.
     */
    private static String decodeString(String s) {
        char chars[] = s.toCharArray();
        int len = chars.length;
        // iterate alternates between a bound check and one character step, which makes the loop a
        // plain pass over every character. Starting with false for a one-character string only
        // skips a check that would pass anyway.
        boolean iterate = len != 1;
        int i = 0;
        while (true) {
            if (iterate) {
                if (i >= len) return new String(chars);
                iterate = false;
                continue;
            }
            chars[i] = (char) (chars[i] ^ switch (i % 5) {
                case 0 -> 13;
                case 1 -> 46;
                case 2 -> 102;
                case 3 -> 23;
                default -> 89;
            });
            i++;
            // For a non-empty string this always re-arms the bound check, so the loop ends right
            // after the last character.
            if (len != 0) {
                iterate = true;
            }
        }
    }

}
