/*
 * Tests CertificateHelper, which wraps a JSSE key manager and trust manager and answers with
 * sslite CertEntry objects. It picks an identity by key-type selector and by a block of encoded
 * issuer names, verifies chains, makes random bytes, and loads identities whose private key has no
 * encoding. The helper method builds one from a given key manager and the shared test trust store,
 * so each test varies only the key side.
 */
package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.sslite.CertEntry;
import com.ibm.sslite.KeyStoreException2;
import com.ibm.sslite.PrivateKeyOperations;
import java.math.BigInteger;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import org.junit.jupiter.api.Test;

class CertificateHelperTest {
	static CertificateHelper helper(X509KeyManager km) throws Exception {
		// The trust side always comes from TestKeys.trustStore, so only chains that end at its
		// root verify.
		X509TrustManager tm = KeyStoreTrustManagerTest.init(TestKeys.trustStore());
		return new CertificateHelper(km, tm, new SecureRandom());
	}

	@Test
	void choosesIdentitiesByKeyTypeAndTrustedIssuers() throws Exception {
		CertificateHelper ch = helper(KeyManagerFactoryImplTest.init(TestKeys.keyStore("PKCS12"), TestKeys.PW));
		// Selector 1 with server set picks the RSA identity, and the returned CertEntry links to
		// the next certificate of its chain through getNext.
		CertEntry rsa = ch.chooseIdentity(1, false, true);
		assertArrayEquals(TestKeys.leaf.getEncoded(), rsa.getEncoded());
		assertArrayEquals(TestKeys.inter.getEncoded(), rsa.getNext().getEncoded());
		assertArrayEquals(TestKeys.GEN.getCertificate("dsa").getEncoded(), ch.chooseIdentity(0, false, false).getEncoded());

		byte[] issuers = ch.trustedIssuersBytes(); // the root's name
		// The issuer bytes come back in whole, with offset 0 and their full length, so the RSA
		// leaf is picked because its chain reaches the root named there.
		CertEntry[] found = ch.chooseIdentities(issuers, 0, issuers.length, 1, true);
		assertArrayEquals(TestKeys.leaf.getEncoded(), found[0].getEncoded());
		assertNull(ch.chooseIdentities(issuers, 0, issuers.length, 0, false)[0]); // the DSA key is self-signed
		assertArrayEquals(TestKeys.leaf.getEncoded(), ch.chooseIdentities(new byte[0], 0, 0, 1, true)[0].getEncoded()); // no names: any issuer
		// Each name in the block is a two-byte length followed by the name. Here length 50 claims
		// more bytes than the two that follow, so parsing throws KeyStoreException2.
		assertThrows(KeyStoreException2.class, () -> ch.chooseIdentities(new byte[] {0, 50, 1, 2}, 0, 4, 1, true));
		// Here length 2 fits, but the bytes 1, 2 are not a DER name, which also throws.
		assertThrows(KeyStoreException2.class, () -> ch.chooseIdentities(new byte[] {0, 2, 1, 2}, 0, 4, 1, true));

		// The RSA chain verifies with the side flag either true or false.
		assertTrue(ch.verifyCertificateChain(rsa, true));
		assertTrue(ch.verifyCertificateChain(rsa, false));
		// The DSA identity does not chain to the trusted root, so its verification fails.
		assertFalse(ch.verifyCertificateChain(ch.chooseIdentity(0, false, true), true));
		assertEquals(16, ch.randomBytes(16).length);
		// A helper with no managers returns null for an identity rather than throwing.
		assertNull(new CertificateHelper(null, null, null).chooseIdentity(1, false, true));
	}

	@Test
	void loadsKeysWithoutEncodingThroughPrivateKeyOperations() throws Exception {
		X509KeyManager km = KeyManagerFactoryImplTest.init(TestKeys.keyStore("PKCS12"), TestKeys.PW);
		RSAPrivateKey real = (RSAPrivateKey) km.getPrivateKey("rsa");
		RSAPrivateKey opaque = new RSAPrivateKey() { // as a hardware token's key: no encoding
			public BigInteger getPrivateExponent() { return real.getPrivateExponent(); }
			public BigInteger getModulus() { return real.getModulus(); }
			public String getAlgorithm() { return "RSA"; }
			public String getFormat() { return null; }
			public byte[] getEncoded() { return null; }
		};
		// Delegates every call to the real manager except getPrivateKey, so only the key's lack of
		// an encoding differs.
		X509KeyManager opaqueKm = new X509KeyManager() {
			public String[] getClientAliases(String t, Principal[] i) { return km.getClientAliases(t, i); }
			public String chooseClientAlias(String[] t, Principal[] i, Socket s) { return km.chooseClientAlias(t, i, s); }
			public String[] getServerAliases(String t, Principal[] i) { return km.getServerAliases(t, i); }
			public String chooseServerAlias(String t, Principal[] i, Socket s) { return km.chooseServerAlias(t, i, s); }
			public X509Certificate[] getCertificateChain(String a) { return km.getCertificateChain(a); }
			public PrivateKey getPrivateKey(String a) { return opaque; }
		};
		CertificateHelper direct = helper(km);
		CertEntry plain = direct.loadIdentity("rsa");
		// A key with an encoding gives a plain CertEntry that cannot sign itself, so
		// generateSignature throws KeyStoreException2.
		assertFalse(plain instanceof PrivateKeyOperations);
		assertThrows(KeyStoreException2.class, () -> plain.generateSignature(new byte[1], 0, 1, CertEntry.MODE_SHA1));
		// With the opaque key, loadIdentity returns an entry that is also PrivateKeyOperations and
		// still carries the chain.
		CertEntry ops = helper(opaqueKm).loadIdentity("rsa");
		assertTrue(ops instanceof PrivateKeyOperations);
		assertArrayEquals(TestKeys.inter.getEncoded(), ops.getNext().getEncoded());
		byte[] data = "to be signed".getBytes();
		java.security.Signature v = java.security.Signature.getInstance("SHA1withRSA");
		v.initVerify(TestKeys.leaf);
		v.update(data);
		// Verifying with the leaf's public key under SHA1withRSA shows that MODE_SHA1 produced a
		// standard signature made from the opaque key's exponent and modulus.
		assertTrue(v.verify(ops.generateSignature(data, 0, data.length, CertEntry.MODE_SHA1)));
		// An alias the key manager does not know yields null.
		assertNull(direct.loadIdentity("nope"));
	}
}
