/*
 * Implements X509KeyManager over a java.security.KeyStore and a com.ibm.sslite.KeyProvider copy of
 * it. Each constructor loads the store into sslStore, clears usage flags on entries lacking bit 4,
 * and maps KeyStoreException2 reason codes to standard JCA exceptions. Alias lookups scan keyStore
 * directly: an alias qualifies when its leaf certificate's public key algorithm equals the
 * requested key type and, if issuers are given, some certificate in its chain has a matching
 * issuer name. The choose methods return the first alias found, while getCertificateChain and
 * getPrivateKey read keyStore using the password kept from construction and return null on any
 * failure.
 */
package com.ibm.jsse;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;

import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

final class KeyStoreKeyManager implements X509KeyManager
{
    /**
     * Package-visible KeyProvider filled by the constructor; its entries have their usage flags
     * adjusted, but the lookup methods below do not consult it.
     */
    com.ibm.sslite.KeyProvider  sslStore;
    private KeyStore            keyStore;
    /**
     * The caller's array is kept by reference, not copied, and is later passed to keyStore.getKey,
     * so changes the caller makes to the array afterwards affect key retrieval.
     */
    private char[]              password;
    
    /**
     * Loads the store into sslStore with load(), while the three-argument constructor uses open()
     * with a provider name; otherwise the two bodies are the same.
     */
    KeyStoreKeyManager(KeyStore keyStore, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        this.keyStore = keyStore;
        this.password = password;
        sslStore      = new com.ibm.sslite.KeyProvider();
        
        try
        {
            String  ps;
            
            // A null password becomes an empty string, since the KeyProvider takes a String rather
            // than a char array.
            ps = (password == null ? "" : new String(password));
            sslStore.load(keyStore, ps);
            
            com.ibm.sslite.CertEntry[] cea = sslStore.getCertEntries(-1);
            
            //
            // Clear the usage of entries that lack flag 4.
            //
            for (int i = 0; i < cea.length; i++)
            {
                // Only bit 4 decides: flags 3 give 3 & 4 = 0, so the entry's flags are reset to 0,
                // whereas flags 6 give 6 & 4 = 4 and the entry is left unchanged.
                if ((sslStore.getUsageFlags(cea[i]) & 4) == 0)
                {
                    sslStore.setUsageFlags(cea[i], 0);
                }
            }
        }
        catch (com.ibm.sslite.KeyStoreException2 kse2)
        {
            // Reasons 3 and 4 both become UnrecoverableKeyException, 23 becomes
            // NoSuchAlgorithmException, and any other reason becomes KeyStoreException; none of
            // the new exceptions carries the original reason or cause.
            if (kse2.reason == 3)
            {
                throw new UnrecoverableKeyException();
            }
            else if (kse2.reason == 23)
            {
                throw new NoSuchAlgorithmException();
            }
            else if (kse2.reason == 4)
            {
                throw new UnrecoverableKeyException();
            }
            else
            {
                throw new KeyStoreException();
            }
        }
    }
    
    KeyStoreKeyManager(KeyStore keyStore, char[] password, String providerName) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        this.keyStore = keyStore;
        this.password = password;
        sslStore      = new com.ibm.sslite.KeyProvider();

        try
        {
            String  ps;
            
            ps = (password == null ? "" : new String(password));
            // Same as the first constructor except the store is opened through the named provider.
            sslStore.open(keyStore, ps, providerName);
            
            com.ibm.sslite.CertEntry[] cea = sslStore.getCertEntries(-1);
            
            //
            // Clear the usage of entries that lack flag 4.
            //
            for (int i = 0; i < cea.length; i++)
            {
                if ((sslStore.getUsageFlags(cea[i]) & 4) == 0)
                {
                    sslStore.setUsageFlags(cea[i], 0);
                }
            }
        }
        catch (com.ibm.sslite.KeyStoreException2 kse2)
        {
            if (kse2.reason == 3)
            {
                throw new UnrecoverableKeyException();
            }
            else if (kse2.reason == 23)
            {
                throw new NoSuchAlgorithmException();
            }
            else if (kse2.reason == 4)
            {
                throw new UnrecoverableKeyException();
            }
            else
            {
                throw new KeyStoreException();
            }
        }
    }
    
    /**
     * Results go into a HashMap keyed by alias, so each alias appears at most once and the
     * returned order is the map's iteration order, not keystore order; isServer has no effect on
     * the outcome.
     */
    private String[] findAliases(String keyType, Principal[] issuers, boolean isServer)
    {
        int                         issuerCount;
        Certificate[]               chain;
        Enumeration                 aliases;
        String                      alias;
        HashMap                     result;
        
        // A null or empty issuers array both give 0, meaning any issuer is accepted.
        issuerCount = (issuers == null? 0 : issuers.length);
        result      = new HashMap();
        
        try
        {
            aliases = keyStore.aliases();
            
            nextAlias:
            while (aliases.hasMoreElements())
            {
                alias = (String)aliases.nextElement();
                
                if (keyStore.isKeyEntry(alias))
                {
                    chain = keyStore.getCertificateChain(alias);                                                
                    
                    // Only the leaf, chain[0], decides the key type; a keyType of null throws
                    // inside the try, which the catch below turns into an early return of the
                    // aliases gathered so far.
                    if ((chain != null) && (chain.length != 0) && chain[0] instanceof X509Certificate && keyType.equals(((X509Certificate)chain[0]).getPublicKey().getAlgorithm()))
                    {
                        if (issuerCount == 0)
                        {
                            //
                            // No issuers given: any key entry of the requested type qualifies.
                            //
                            
                            result.put(alias, alias);
                            
                            continue;
                        }
                        
                        // Issuers are matched against every certificate in the chain, not just the
                        // leaf, and the walk stops at the first element that is not an
                        // X509Certificate.
                        for (int i = 0; i < chain.length && chain[i] instanceof X509Certificate; i++)
                        {
                            Principal   issuer;
                            
                            // The type of issuers[0] alone decides how every issuer is read: when
                            // the system property compares at or above the decoded constant and
                            // issuers[0] is an X500Principal, the issuer comes from
                            // CertificateUtil, otherwise from getIssuerDN.
                            if (System.getProperty(decodeString("Ks\011^2Ww\015LuN|")).compareTo(decodeString("\020<K")) >= 0 && issuers[0] instanceof X500Principal)
                            {
                                issuer = CertificateUtil.getIssuerX500Principal(chain[i]);
                            }
                            else
                            {
                                issuer = ((X509Certificate)chain[i]).getIssuerDN();
                            }
                            
                            for (int j = 0; j < issuerCount; j++)
                            {
                                // Names are compared as exact strings from getName(), so
                                // differently formatted forms of the same name do not match.
                                if (issuer.getName().equals(issuers[j].getName()))
                                {
                                    result.put(alias, alias);
                                    
                                    // Skips the rest of this chain once one issuer matches, so an
                                    // alias is added once no matter how many certificates match.
                                    continue nextAlias;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            //
            // ignore; return what's in result.
            //
        }
                                
        // If an exception stopped the scan, this still returns the aliases already collected,
        // possibly an empty array, but never null.
        return ((String[])result.values().toArray(new String[result.size()]));
    }
    
	public String[] getClientAliases(String keyType, Principal[] issuers)
	{
        return (findAliases(keyType, issuers, false));
	}

	/**
	 * Tries the key types in the given order and returns an alias for the first type that has any;
	 * for keyTypes {"EC","RSA"} with only RSA entries, the RSA alias is returned. The socket is
	 * ignored.
	 */
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
	{
        String[]    result;
        
        if (keyTypes == null)
        {
            return(null);
        }
        
        for (int i = 0; i < keyTypes.length; i++)
        {
            result = getClientAliases(keyTypes[i], issuers);
            
            if ((result != null) && (result.length > 0))
            {
                return(result[0]);
            }
        }
        
        return(null);        
	}

	/**
	 * Unlike getClientAliases, a null keyType returns null here instead of reaching findAliases.
	 */
	public String[] getServerAliases(String keyType, Principal[] issuers)
	{
        if (keyType == null)
        {
            return(null);
        }
        else
        {
            return(findAliases(keyType, issuers, true));
        }
	}

	/**
	 * Returns the first element of getServerAliases, which follows HashMap order, so with several
	 * matching aliases which one is returned is not tied to keystore order.
	 */
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
	{
        String[]    result;
        
        if (keyType == null)
        {
            return(null);
        }
        else
        {
            result = getServerAliases(keyType, issuers);
            
            if ((result != null) && (result.length > 0))
            {
                return(result[0]);
            }                
        
            return(null);
        }
	}

	/**
	 * Returns null for a null alias, a non-key entry, a missing or empty chain, a leaf that is not
	 * X509, or any exception.
	 */
	public X509Certificate[] getCertificateChain(String alias)
	{
        Certificate[]   chain;
        
        if (alias == null)
        {
            return(null);
        }
        
        
        try
        {   
            if (!keyStore.isKeyEntry(alias))
            {
                return(null);
            }
            
            chain = keyStore.getCertificateChain(alias);
            
            if ((chain == null) || (chain.length <= 0) || !(chain[0] instanceof X509Certificate))
            {
                return(null);
            }
            
            // When the array's runtime type is plain Certificate[], it is copied into an
            // X509Certificate[] so the cast at the end succeeds; if a later element is not X509,
            // arraycopy throws ArrayStoreException and the catch returns null.
            if (!(chain instanceof X509Certificate[]))
            {
                X509Certificate[]      certArray;
                
                certArray = new X509Certificate[chain.length];
                System.arraycopy(chain, 0, certArray, 0, certArray.length);
                chain = certArray;
            }
        }
        catch (Exception e)
        {
            return(null);
        }
        
		return ((X509Certificate[])chain);
	}

	public PrivateKey getPrivateKey(String alias)
	{
        PrivateKey key;
        
        if (alias == null)
        {
            return(null);
        }
        
        try 
        {
            // Uses the password kept from construction; wrong passwords, missing aliases, or a key
            // that is not a PrivateKey all end in a null return.
            key = (PrivateKey)keyStore.getKey(alias, password);
        }
        catch (Exception e) 
        {
            return(null);
        }
		    
        return(key);
	}

	
	// Decodes an obfuscated string constant.
	private static String decodeString(String encoded) {
		// XORs each character with one of five constants chosen by index mod 5, so indexes 0 and 5
		// both use 33 and index 7 uses 127; an empty input returns an empty string.
		char[] chars= encoded.toCharArray();
		int k= 0;
		if (chars.length == 0) return new String(chars);
		do {
			char c= chars[k];
			switch (k % 5) {
			case 0:
				chars[k]= (char) (c ^ 33);
				break;
			case 1:
				chars[k]= (char) (c ^ 18);
				break;
			case 2:
				chars[k]= (char) (c ^ 127);
				break;
			case 3:
				chars[k]= (char) (c ^ 63);
				break;
			default:
				chars[k]= (char) (c ^ 28);
				break;
			}
			k++;
		} while (k < chars.length);
		return new String(chars);
	}
}
