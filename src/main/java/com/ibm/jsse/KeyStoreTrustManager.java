/*
 * Implements X509TrustManager over a KeyStore loaded, without a password, into a
 * com.ibm.sslite.KeyProvider. checkClientTrusted and checkServerTrusted optionally print the
 * chain, then call checkChain, which checks dates from the top of the chain down to the leaf and
 * links CertEntry objects along the way. It also requires an extension on middle certificates,
 * asks sslStore whether the leaf entry is trusted, and finally checks the leaf's key usage,
 * extended key usage and critical extensions against authType. getAcceptedIssuers lists the
 * distinct X509 certificate entries of the store. debug is fixed once per class load from a
 * property read through SystemPropertyAction.
 */
package com.ibm.jsse;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

final class KeyStoreTrustManager implements X509TrustManager
{
    KeyStore                    keyStore;
    /**
     * Filled once by the constructor; checkChain depends on it for the final trust decision.
     */
    com.ibm.sslite.KeyProvider  sslStore;
    /**
     * Set only by the static initializer, so changing the property later has no effect in a
     * running JVM.
     */
    private static boolean      debug = false;
    
    static
    {
        String debugOn;
        
        debugOn = (String)AccessController.doPrivileged(new SystemPropertyAction());
        
        if (debugOn != null)
        {
            // debug becomes true only when the property's value equals the decoded constant,
            // ignoring case; an absent property leaves it false.
            debug = debugOn.equalsIgnoreCase(decodeString(""));
        }
    }
        
    /**
     * Null or empty chain or authType throws the unchecked IllegalArgumentException rather than
     * CertificateException.
     */
    private void checkChain(X509Certificate[] chain, boolean isServer, String authType) throws CertificateException
    {
        com.ibm.sslite.CertEntry prev = null;
        com.ibm.sslite.CertEntry current = null;
        
        
        if ((chain == null) || (chain.length == 0))
        {
            throw(new IllegalArgumentException(decodeString("")));
        }
        
        if ((authType == null) || (authType.length() == 0))
        {
            throw(new IllegalArgumentException(decodeString("")));
        }
        
        try
        {
            Date      now = new Date();
        
            // Walks from the last certificate down to chain[0] using one timestamp, so all
            // validity checks see the same moment; after the loop, current holds the entry for the
            // leaf.
            for (int i = chain.length-1; i >= 0; i--)
            {
                // Expired or not-yet-valid certificates throw CertificateException subclasses,
                // which the final catch rethrows as a plain CertificateException with the same
                // message.
                chain[i].checkValidity(now);
                current = new com.ibm.sslite.CertEntry(chain[i].getEncoded(), null);
                
                if (prev != null)
                {
                    // Links the entry for the certificate just above (index i+1) to the one for
                    // index i, building the sequence that isTrusted receives through the leaf
                    // entry.
                    prev.linkSubject(current, true);
                }
                
                prev = current;
                
                //
                // Check extensions for CA-able certs.
                //
    
                if (i != (chain.length-1))
                {
                    // The topmost certificate is never passed here and checkCaExtension returns at
                    // index 0, so only middle certificates are checked: a chain of 3 checks index
                    // 1 only, and a chain of 2 checks none.
                    checkCaExtension(chain[i], i);
                }
            }
            
            // Trust is decided from the leaf's linked entry; the usage checks on chain[0] run only
            // after trust succeeds.
            if (sslStore.isTrusted(current, isServer))
            {
                checkCertificateUsage(chain[0], authType, isServer);
                return;
            }
            else
            {
                throw new CertificateException(decodeString(""));
            }
        }
        catch (com.ibm.sslite.KeyStoreException2 kse2)
        {
            // Reasons 2, 14, 10 and 23 each get their own decoded message, and any other reason
            // gets a CertificateException with no message.
            if (kse2.reason == 2)
            {
                throw new CertificateException(decodeString(""));
            }
            else if (kse2.reason == 14)
            {
                throw new CertificateException(decodeString(""));
            }
            else if (kse2.reason == 10)
            {
                throw new CertificateException(decodeString(""));
            }
            else if (kse2.reason == 23)
            {
                throw new CertificateException(decodeString(""));
            }
            else
            {
                throw new CertificateException();
            }
        }
        catch (CertificateException ce2)
        {
            // Catches every CertificateException from above, including the usage checks, and
            // rethrows a new plain one keeping only the message.
            throw new CertificateException(ce2.getMessage());
        }
    }
    
    /**
     * A load failure of any kind is reported as a KeyStoreException with no message or cause; the
     * stack trace is printed only when debug is on.
     */
    KeyStoreTrustManager(KeyStore keyStore) throws KeyStoreException
    {
        this.keyStore = keyStore;
        sslStore      = new com.ibm.sslite.KeyProvider();
        
        try
        {
            sslStore.load(keyStore, (String)null);
        }
        catch (Exception e)
        {
            if (debug)
            {
                e.printStackTrace();
            }
            
            throw new KeyStoreException();
        }
    }
    
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
        if (debug)
        {
            System.out.println(decodeString(""));
            
            for (int i = 0; i < chain.length; i++)
            {
                System.out.println(decodeString("") + chain[i].toString());
            }
        }
        
        // isServer is false here, so checkCertificateUsage requires the digital-signature bit
        // whenever key usage is present.
        checkChain(chain, false, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
        if (debug)
        {
            System.out.println(decodeString(""));
            
            for (int i = 0; i < chain.length; i++)
            {
                System.out.println(decodeString("") + chain[i].toString());
            }
        }
        
        // isServer is true, so the key-usage requirement depends on which decoded substring
        // authType contains.
        checkChain(chain, true, authType);
	}

	/**
	 * Returns null if the scan throws before the array is created, otherwise one entry per
	 * distinct certificate.
	 */
	public X509Certificate[] getAcceptedIssuers()
	{
        Enumeration                 aliases;
        Certificate                 cert;
        String                      alias;
        HashMap                     result;
        X509Certificate[]           ders = null;
        
        result = new HashMap();
        
        try
        {
            aliases = keyStore.aliases();
            
            while (aliases.hasMoreElements())
            {
                alias = (String)aliases.nextElement();
                
                // Only trusted-certificate entries count; key entries and their chains are not
                // listed.
                if (keyStore.isCertificateEntry(alias))
                {
                    cert = keyStore.getCertificate(alias);
                    
                    if (cert instanceof X509Certificate)
                    {
                        // Keyed by the certificate itself, so equal certificates under several
                        // aliases appear once.
                        result.put(cert, cert);
                    }
                }
            }
                            
            ders = new X509Certificate[result.size()];
            
            result.values().toArray(ders);
        }
        catch (Exception e)
        {
            //
            // ignore; return(ders) as was
            //
        }
        
        return(ders);
	}

    /**
     * Index 0 is the leaf and is exempt; any other index must carry the extension named by the
     * decoded OID, or the chain is rejected.
     */
    private void checkCaExtension(X509Certificate cert, int ndx) throws CertificateException
    {
        if (ndx == 0)
        {
            return;
        }
        
        if (cert.getExtensionValue(decodeString("\033Eh\014\026\020El\033")) == null)
        {
            if (debug)
            {
                System.out.println(decodeString("") + ndx);
                System.out.println(cert);
            }
            
            throw new CertificateException(decodeString(""));
        }
    }
    
    /**
     * Checks only the leaf certificate; the key-usage part is skipped entirely when the
     * certificate has no key-usage extension.
     */
    private void checkCertificateUsage(java.security.cert.X509Certificate cert, String authType, boolean isServer) throws CertificateException
    {
        Set                 critSet;
        boolean[]           keyUsage;
        boolean             ds_bit    = false;
        boolean             ke_bit    = false;
        String              keyError  = decodeString("");
        String              keyExch   = decodeString("");
        
        //
        // Section 1: Collect the critical extension OIDs.
        //
        
        critSet = cert.getCriticalExtensionOIDs();
        
        // A null set is replaced by an empty one so the remove and contains calls below do not
        // need null checks.
        if (critSet == null)
        {
            critSet = Collections.EMPTY_SET;
        }
        
        //
        // Drop these OIDs from the set of critical extensions rejected below.
        //
        
        critSet.remove(decodeString("\033Eh\014\026\020El\027"));

        // The three OIDs removed in this step are treated as handled, so the rejection of leftover
        // critical extensions at the end does not count them.
        critSet.remove(decodeString("\033Eh\014\026\020El\033"));

        critSet.remove(decodeString("\033Eh\014\026\020El\025"));
        
        //
        // Section 2: Check key usage.
        //
        
        keyUsage = cert.getKeyUsage();
        
        if (keyUsage != null)
        {
            // A key-usage array of length 0 is rejected outright, since bit 0 cannot be read from
            // it.
            if (keyUsage.length == 0)
            {
                throw(new CertificateException(decodeString("")));
            }
                    
            // Per X.509, bit 0 is digitalSignature; bit 2, keyEncipherment, is read only when the
            // array has at least 3 entries, otherwise it stays false.
            ds_bit = keyUsage[0];                    
            

            if (keyUsage.length >= 3)
            {
                ke_bit = keyUsage[2];
            }
            
            // Clients always need bit 0; for servers, authType is tested by substring against
            // decoded constants in order, and the first match decides whether bit 0 or bit 2 is
            // required.
            if (!isServer)
            {
                if (!ds_bit)
                {
                    throw(new CertificateException(keyError));
                }
            }
            else if (authType.indexOf(decodeString("m#\030}vz*")) != -1)
            {
                if (!ds_bit)
                {
                    throw(new CertificateException(keyError));
                }
            }
            else if (authType.indexOf(decodeString("m#\030}`z8")) != -1)
            {
                if (!ds_bit)
                {
                    throw(new CertificateException(keyError));
                }
            }
            else if (authType.indexOf(decodeString("l(\031qe")) != -1)
            {
                if (!ds_bit)
                {
                    throw(new CertificateException(keyError));
                }
            }
            else if (authType.indexOf(decodeString("{8\034")) != -1)
            {
                if (!ke_bit)
                {
                    throw(new CertificateException(keyExch));
                }
            }
            else if (authType.indexOf(decodeString("|%\026lk~%")) != -1)
            {
                if (!ds_bit)
                {
                    throw(new CertificateException(keyError));
                }
            }
            else
            {
                // A server authType that contains none of the known substrings is rejected, with
                // authType appended to the message.
                throw(new CertificateException(decodeString("") + authType));
            }
        }
        
        //
        // Check extended key usage and any remaining critical extensions.
        //
        
        if (System.getProperty(decodeString("C\012+C\012_\016/QMF\005")).compareTo(decodeString("\030Ei")) >= 0)
        {
            List    extKeyUsages;
            
            // This whole block, including the final rejection of unhandled critical extensions,
            // runs only when the system property compares at or above the decoded constant.
            extKeyUsages = cert.getExtendedKeyUsage();
            
            // Extended key usage is enforced only when its OID is among the critical extensions; a
            // non-critical extended key usage is never checked.
            if ((extKeyUsages != null) && critSet.contains(decodeString("\033Eh\014\026\020En\025")))
            {
                critSet.remove(decodeString("\033Eh\014\026\020En\025"));
                
                String  extKeyUsageError = decodeString("");
                
                // If the list holds the first decoded OID, no further purpose is required;
                // otherwise servers and clients must each have their own decoded purpose OID.
                if (!extKeyUsages.contains(decodeString("\033Eh\014\026\020En\025\012\031")))
                {
                    if (isServer)
                    {
                        if (!extKeyUsages.contains(decodeString("\030En\014\022\007Zs\027\012\034Ej\014\027\007Z")))
                        {
                            throw new CertificateException(extKeyUsageError + decodeString(""));
                        }
                    }
                    else if (!extKeyUsages.contains(decodeString("\030En\014\022\007Zs\027\012\034Ej\014\027\007Y")))
                    {
                        throw new CertificateException(extKeyUsageError + decodeString(""));
                    }
                }
            }
            
            //
            // Reject any other critical extensions.
            //
            
            if (!critSet.isEmpty())
            {
                // Any critical extension not removed above fails the certificate, and the set is
                // appended to the message.
                throw new CertificateException(decodeString("") + critSet);
            }
        }
    }
    
    // Decodes an obfuscated string constant.
    private static String decodeString(String encoded) {
    	// XORs each character with one of five constants chosen by index mod 5, for example 41 at
    	// index 0 and 93 at index 2; an empty input is returned as an empty string.
    	char[] chars= encoded.toCharArray();
    	int k= 0;
    	if (chars.length == 0) return new String(chars);
    	do {
    		char c= chars[k];
    		switch (k % 5) {
    		case 0:
    			chars[k]= (char) (c ^ 41);
    			break;
    		case 1:
    			chars[k]= (char) (c ^ 107);
    			break;
    		case 2:
    			chars[k]= (char) (c ^ 93);
    			break;
    		case 3:
    			chars[k]= (char) (c ^ 34);
    			break;
    		default:
    			chars[k]= (char) (c ^ 36);
    			break;
    		}
    		k++;
    	} while (k < chars.length);
    	return new String(chars);
    }
}
