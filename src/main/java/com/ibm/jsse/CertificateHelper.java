package com.ibm.jsse;

import com.ibm.security.x509.X500Name;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.sslite.CertEntry;
import com.ibm.sslite.ConnectionContext;
import com.ibm.sslite.KeyStoreException2;
import com.ibm.sslite.PrivateKeyOperations;

//
// Helper class to translate the SSL Lite callback information
//  to JSSE callbacks and return values.
//
final class CertificateHelper extends ConnectionContext
{

    //
    // JSSE KeyManager callback provider
    //
    private X509KeyManager keyManager;

    //
    // JSSE TrustManager callback provider
    //
    private X509TrustManager trustManager;

    //
    // JSSE SecureRandom implementation
    //
    private SecureRandom random;

    //
    // JSSE Helper Class Debug state
    //
    private static boolean debug = false;

    //
    // Static initialization
    //
    static
    {
        // Get debug system property
        String systemProperty = (String)java.security.AccessController.doPrivileged
            (new SystemPropertyAction());
        // Set debug condition
        if (systemProperty != null)
        {
            debug = systemProperty.equalsIgnoreCase(decrypt(""));
        }
    }

    //
    // Helper class constructor
    //
    // keyManager - JCE KeyManager interface implementation
    // trustManager - JCE TrustManager interface implementation
    // random - JCE SecureRandom implementation
    //
    CertificateHelper(X509KeyManager keyManager, X509TrustManager trustManager,
        SecureRandom random)
    {
        // Initialize keyManager
        this.keyManager = keyManager;
        // Initialize trustManager
        this.trustManager = trustManager;
        // Initialize random
        this.random = random;
    }

    //
    // Translate <h>com.ibm.sslite.CertEntry</h> array to
    //   <h>java.security.cert.X509Certificate</h> array.
    //
    // certificateChain - ASN.1 formatted certificate
    //
    // Returns a java.security.cert.X509Certificate array of certificates.
    //   <ul>
    //       <li>If certificateChain is null, return null</li>
    //       <li>If certificateChain translation fails, return null</li>
    //   </ul>
    //
    X509Certificate[] toX509Certificates(CertEntry certificateChain)
    {
        if (certificateChain != null)
        {
            CertEntry ce = certificateChain;
            CertEntry next;
            // Set default number of certificates
            int count = 1;
            // Counting translated certificates
            while ((next = ce.getNext()) != null && ce != next)
            {
                ce = next;
                ++count;
            }
            // Allocate array of certificates
            X509Certificate[] certificates = new X509Certificate[count];
            try
            {
                // Create X509Certificate Factory
                CertificateFactory cf = CertificateFactory.getInstance(decrypt("zIxM^"));
                // Enumerate and copy certificates
                for (int i = 0; i < count; ++i)
                {
                    // Translate certificate
                    certificates[i] = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(certificateChain.getEncoded()));
                    // Offset to next certificate
                    certificateChain = certificateChain.getNext();
                }
                // Return translated certificates
                return certificates;
            }
            catch (Exception ex)
            {
                // Catch translation or allocation exceptions
            }
            // Return null to callback
            return null;
        }
        // Return null to callback
        return null;
    }

    //
    // Translate <h>com.ibm.sslite.CertEntry</h> array to
    //   <h>java.security.cert.Certificate</h> array.
    //
    // certificateChain - ASN.1 formatted certificate
    //
    // Returns a java.security.cert.Certificate array of certificates.
    //   <ul>
    //       <li>If certificateChain is null, return null</li>
    //       <li>If certificateChain translation fails, return null</li>
    //   </ul>
    //
    Certificate[] toCertificates(CertEntry certificateChain)
    {
        if (certificateChain != null)
        {
            CertEntry ce = certificateChain;
            CertEntry next;
            // Set default number of certificates
            int count = 1;
            // Counting translated certificates
            while ((next = ce.getNext()) != null && ce != next)
            {
                ce = next;
                ++count;
            }
            // Allocate array of certificates
            Certificate[] certificates = new Certificate[count];
            try
            {
                // Enumerate and copy certificates
                for (int i = 0; i < count; ++i)
                {
                    // Translate certificate
                    certificates[i] = (X509Certificate)CertificateFactory.getInstance
                        (decrypt("zIxM^")).generateCertificate
                        (new ByteArrayInputStream(certificateChain.getEncoded()));
                    // Offset to next certificate
                    certificateChain = certificateChain.getNext();
                }
                // Return translated certificates
                return certificates;
            }
            catch (CertificateException ex)
            {
                // Catch translation exceptions
            }
            // Return null to callback
            return null;
        }
        // Return null to callback
        return null;
    }

    //
    // Create master certificate chain/private key pair.
    //
    // alias - Keystore alias name
    //
    // Return the certificate chain holding the private key
    //   <ul>
    //       <li>If alias key and certificates fail to load, return null</li>
    //   </ul>
    //
    CertEntry loadIdentity(String alias)
    {
        // Load certificate chain from keystore
        X509Certificate chain[] = this.keyManager.getCertificateChain(alias);
        // Load private key from keystore
        PrivateKey key = this.keyManager.getPrivateKey(alias);
        // Declare return value
        CertEntry ce = null;
        try
        {
            // Validate returned data
            if (chain != null && key != null)
            {
                try
                {
                    // Check if the encoded private key can be used directly
                    if (key.getFormat().equals(decrypt
                        ("r,\016.D\032")) || key.getFormat().equals(decrypt
                        ("r,\016._")))
                    {
                        // Process certificate chain
                        for (int i = 0; i < chain.length; ++i)
                        {
                            // Load primary certificate
                            if (i == 0)
                            {
                                // Create certificate and encoded private
                                //   key objects
                                ce = new CertEntry(chain[0].getEncoded(),
                                    key.getEncoded(), null);
                            }
                            // Load issuing certificate
                            else
                            {
                                // Load an issuing certificate object
                                CertEntry issuer = new CertEntry
                                    (chain[i].getEncoded(), null);
                                // Append it to the primary certificate
                                if (!issuer.appendTo(ce,
                                    false))
                                {
                                    // The current and former certificate
                                    //   fail to chain, return null to the callback
                                    return null;
                                }
                            }
                        }
                        // Return certificate chain
                        return ce;
                    }
                }
                catch (Exception ex)
                {
                    // Fall back to private key operations below
                }
                // Process certificate chain
                for (int i = 0; i < chain.length; ++i)
                {
                    // Load primary certificate
                    if (i == 0)
                    {
                        // Create certificate and private key operations
                        //   object
                        ce = new PrivateKeyOperations(chain[0].getEncoded(), null, key, new String[]
                            {decrypt("q\022#7$g"),
                            decrypt("q\022#/\024C4$\032\011")});
                    }
                    // Load issuing certificate
                    else
                    {
                        // Load an issuing certificate object
                        CertEntry issuer = new CertEntry
                            (chain[i].getEncoded(), null);
                        // Append it to the primary certificate
                        if (!issuer.appendTo(ce,
                            false))
                        {
                            // The current and former certificate
                            //   fail to chain, return null to the callback
                            return null;
                        }
                    }
                }
                // Return certificate chain
                return ce;
            }
        }
        catch (Exception ex)
        {
            // Catch translation or allocation exceptions
        }
        // Return null to the callback
        return null;
    }

    //
    // <h4>Callback Method</h4>
    // Return a random byte on-demand.
    //
    // size - Number of bytes to return
    //
    // Return a random byte array
    //   <ul>
    //       <li>If provided SecureRandom object is null, return null</li>
    //   </ul>
    //
    public byte[] randomBytes(int size)
    {
        // Check for validity
        if (this.random == null)
        {
            // Return null to callback
            return null;
        }
        // Create random byte array
        byte[] data = new byte[size];
        // Init random bytes
        this.random.nextBytes(data);
        // Return array
        return data;
    }

    //
    // <h4>Callback Method</h4>
    // Choose an appropriate chain of client/server certificates and
    //      associated private key for client authentication.
    //
    // issuers - ASN.1 binary trusted issuers buffer
    // offset - Start offset of trusted issuers buffer
    // length - Length of trusted issuers buffer
    // sc - Key type selector
    // server - Flag indicating if the callback was called by the server
    //
    // Return a certificate chain
    //
    public CertEntry[] chooseIdentities(byte[] issuers, int offset,
        int length, int sc, boolean server)
    {
        // Check for JCE KeyManager
        if (this.keyManager == null)
        {
            // Return null to the callback
            return null;
        }
        // Create ASN.1 binary certificate authority name
        byte[] certificateAuthorityName = null;
        // Create X500 Distinguished Name
        X500Name x500Name = null;
        // Create X500 Distinguished Name array
        X500Name[] names = null;
        // Create X500 Distinguished Name list
        ArrayList nameList = new ArrayList();
        // Process trusted issuers list
        if (issuers != null && length > 0)
        {
            // Declare length of component certificate authority length
            int certificateAuthorityLength;
            // Declare processing offset
            int po = 0;
            do
            {
                // Declare length of certificate authority
                certificateAuthorityLength =
                    CertificateHelper.readUnsignedShort(issuers, offset + po);
                // Increment processing offset
                po += 2;
                // Validate length of remaining data
                if (length - po < certificateAuthorityLength ||
                    certificateAuthorityLength < 0)
                {
                    // Break loop
                    break;
                }
                // Create ASN.1 binary certificate authority name buffer
                certificateAuthorityName = new byte[certificateAuthorityLength];
                // Transfer issuing certificate authority name
                System.arraycopy(issuers, offset + po,
                    certificateAuthorityName, 0, certificateAuthorityLength);
                try
                {
                    // Declare X500Name object
                    x500Name = new X500Name(certificateAuthorityName);
                }
                catch (IOException ex)
                {
                    // Check for debug condition
                    if (debug)
                    {
                        // Trap ASN.1/DER decoding exceptions
                        System.out.println(decrypt(""));
                    }
                    // Throw illegal parameter function
                    throw new KeyStoreException2(2);
                }
                // Check for debug condition
                if (debug)
                {
                    // Print X.500 Distinguished Name
                    System.out.println(decrypt("") + x500Name);
                }
                // Add X.500 Distinguished Name to list
                nameList.add(x500Name);
            }
            // Increment the processing offset
            while ((po += certificateAuthorityLength) + 5 < length);
            // Sanity check if the certificate authority list has any left-over data
            if (po != length)
            {
                // Check for debug condition
                if (debug)
                {
                    // Print illegal data condition
                    System.out.println(decrypt(""));
                }
                // Throw illegal parameter function
                throw new KeyStoreException2(2);
            }
            // Create X.500 Principal array for JCE interface parameter
            names = (X500Name[])nameList.toArray(new X500Name[nameList.size()]);
        }
        // Create array of accepted key types for JCE callback
        String[] keyTypes = new String[1];
        // Select key type
        keyTypes[0] = sc == 1 ? decrypt("p4\014")
            : decrypt("f4\014");
        // Declare return value
        String alias;
        // Query JCE client/server alias using the KeyManager
        if (server)
        {
            alias = this.keyManager.chooseServerAlias(keyTypes[0],
                names,
                null);
        }
        else
        {
            alias = this.keyManager.chooseClientAlias(keyTypes,
                names,
                null);
        }
        // Return array of requested certificate chains
        return new CertEntry[]
            {loadIdentity(alias)};
    }

    //
    // <h4>Callback Method</h4>
    // Choose an appropriate client certificate and associated private
    //      key for client authentication.
    //
    // sc - Key type selector
    // hs - Not used
    // server - Flag indicating if the callback was called by the server
    //
    // Return a certificate chain and primary private key
    //   <ul>
    //       <li>If JCE KeyManager is not present, return null to callback</li>
    //   </ul>
    //
    public CertEntry chooseIdentity(int sc, boolean hs, boolean server)
    {
        // Check for JCE KeyManager
        if (this.keyManager == null)
        {
            // Return null to the callback
            return null;
        }
        // Select server key type
        String keyType = sc == 1 ? decrypt("p4\014")
            : decrypt("f4\014");
        // Create array of accepted key types for JCE callback
        String[] keyTypes = new String[1];
        // Select client key type
        keyTypes[0] = sc == 1 ? decrypt("p4\014")
            : decrypt("f4\014");
        // Declare return value
        String alias;
        // Query JCE client/server alias using the KeyManager
        if (server)
        {
            alias = this.keyManager.chooseServerAlias(keyType,
                null,
                null);
        }
        else
        {
            alias = this.keyManager.chooseClientAlias(keyTypes,
                null,
                null);
        }
        // Load the certificate chain from the keystore
        return loadIdentity(alias);
    }

    //
    // <h4>Callback Method</h4>
    // Verify a combination of certificates with regard to trust engine.
    //
    // cc - ASN.1 formatted certificates
    // client - Flag indicating if client process or server process
    //   authentication.
    //
    // Return <code>true</code> if the certificate chain is trusted.
    //   <ul>
    //       <li>If JCE TrustManager is not present, return <code>false</code>
    //           to callback</li>
    //   </ul>
    //
    public boolean verifyCertificateChain(CertEntry cc, boolean client)
    {
        // Check for JCE TrustManager
        if (this.trustManager == null)
        {
            // Return false to callback
            return false;
        }
        // Translate certificate chain
        X509Certificate[] chain = toX509Certificates(cc);
        try
        {
            // Check the peer side of the connection
            if (client)
            {
                // Check if the certificate chain can be trusted
                this.trustManager.checkServerTrusted(chain, decrypt("w)\0063(u)"));
            }
            else
            {
                // Check if the certificate chain can be trusted
                this.trustManager.checkClientTrusted(chain, decrypt("w)\0063(u)"));
            }
        }
        catch (Exception ex)
        {
            // Return false to callback
            return false;
        }
        // Certificate chain is trusted
        return true;
    }

    //
    // <h4>Callback Method</h4>
    // Build certificate trusted by this credentials manager.
    //
    // Return a byte array containing a list of Authority Names.
    //   <ul>
    //       <li>If JCE TrustManager is not present, return null to callback</li>
    //   </ul>
    //
    public byte[] trustedIssuersBytes()
    {
        if (this.trustManager == null)
        {
            return null;
        }
        // Get list of authorized certificate authorities
        X509Certificate[] issuers = this.trustManager.getAcceptedIssuers();
        // Create connection context
        ConnectionContext cc = new ConnectionContext();
        // Add trusted certificate authorities to proposed 
        //   Trusted Issuers list
        for (int i = 0; i < issuers.length; ++i)
        {
            try
            {
                // Add the issuing certificate to the ConnectionContext
                cc.addEntry(cc.createEntry(new CertEntry(issuers[i].getEncoded(),
                    null), null), 1);
            }
            catch (Exception ex)
            {
                // Suppress certificate
            }
        }
        // Write formatted Trusted Issuer list byte array
        return cc.trustedIssuersBytes();
    }

    //
    // Read an unsigned short datatype from the specified byte buffer.
    //
    // buffer - Buffer to read from
    // index - Starting position in the buffer
    //
    // Returns the retrieved value as an int datatype.
    //
    static final int readUnsignedShort(byte[] buffer, int index)
    {
        return ((buffer[index] & 0x000000FF) << 8) | (buffer[1 +
            index] & 0x000000FF);
    }

    //
    // Method to decrypt encrypted SSL Lite strings
    //
    // string - String to decrypt
    //
    // Return the string that is passed into the method in decrypted form
    //
    private static String decrypt(String string)
    {
        // Convert string to characters
        char[] list = string.toCharArray();
        // Length of string
        int length = list.length;
        // Main loop termination check flag
        boolean flag = (length != 1);
        // Main loop iterator
        int ex = 0;
        // Process each character
        while (true)
        {
            // Check if the processing loop is finished
            if (flag)
            {
                if (ex >= length)
                {
                    // Convert to string, return result
                    return new String(list);
                }
                flag = false;
            }
            // Set default decryption mask
            int current = 103;
            // Get exclusive-or mask
            switch (ex % 0x05)
            {
                case 0:
                    // Set exclusive-or mask
                    current = 0x22;
                    break;
                case 1:
                    // Set exclusive-or mask
                    current = 0x67;
                    break;
                case 2:
                    // Set exclusive-or mask
                    current = 0x4D;
                    break;
                case 3:
                    // Set exclusive-or mask
                    current = 0x7D;
                    break;
            } // switch
            // Reverse the execution of the exclusive-or encryption
            list[ex] = (char)((int)list[ex] ^ current);
            ++ex;
            if (length != 0)
            {
                flag = true;
            }
        }
    }

}
