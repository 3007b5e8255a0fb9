/*
 * Checks that PrivateKeyOperations, built from a certificate's DER, an alias, a private key and a
 * list of provider names, signs and decrypts in a way the JDK's Signature and Cipher accept.
 * CertEntry mode flags pick the digest. MODE_MD5_SHA1 signs the MD5 and SHA-1 digests joined
 * together as raw RSA, and mode 0 signs the given bytes as if they were already hashed. Modes and
 * operations the key cannot serve throw KeyStoreException2.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.jsse.TestKeys;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import javax.crypto.Cipher;
import org.junit.jupiter.api.Test;

class PrivateKeyOperationsTest {
	static final byte[] DATA = "data to sign".getBytes();
	/**
	 * The providers PrivateKeyOperations may take implementations from. With only "SUN" it has no
	 * RSA cipher, as the last test shows.
	 */
	static final String[] PROVIDERS = {"SunJCE", "SunRsaSign", "SUN"};

	/**
	 * Verification uses the default provider order, separate from the list passed to
	 * PrivateKeyOperations.
	 */
	static boolean verifies(String algorithm, PublicKey key, byte[] data, byte[] signature) throws Exception {
		Signature v = Signature.getInstance(algorithm);
		v.initVerify(key);
		v.update(data);
		return v.verify(signature);
	}

	static byte[] concat(byte[] a, byte[] b) {
		// For example a 16-byte MD5 digest and a 20-byte SHA-1 digest give 36 bytes.
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	void signsInEachModeWithRsa() throws Exception {
		PrivateKeyOperations ops = new PrivateKeyOperations(TestKeys.leaf.getEncoded(), "leaf", TestKeys.key("leaf"), PROVIDERS);
		PublicKey pub = TestKeys.leaf.getPublicKey();
		assertTrue(verifies("MD5withRSA", pub, DATA, ops.generateSignature(DATA, 0, DATA.length, CertEntry.MODE_MD5)));
		assertTrue(verifies("SHA1withRSA", pub, DATA, ops.generateSignature(DATA, 0, DATA.length, CertEntry.MODE_SHA1)));
		assertTrue(verifies("SHA256withRSA", pub, DATA, ops.generateSignature(DATA, 0, DATA.length, CertEntry.MODE_SHA256)));
		byte[] md5sha = concat(MessageDigest.getInstance("MD5").digest(DATA), MessageDigest.getInstance("SHA-1").digest(DATA));
		// NONEwithRSA checks a raw signature over exactly the joined digests, which is what
		// MODE_MD5_SHA1 signs.
		assertTrue(verifies("NONEwithRSA", pub, md5sha, ops.generateSignature(DATA, 0, DATA.length, CertEntry.MODE_MD5_SHA1)));
		// With the extra bit set, MODE_MD5_SHA1 still gives the same signature; with MODE_MD5 the
		// same bit is refused.
		assertTrue(verifies("NONEwithRSA", pub, md5sha, ops.generateSignature(DATA, 0, DATA.length, CertEntry.MODE_MD5_SHA1 | 0x1000000)));
		// Mode 0 signs the 36 given bytes without hashing them again.
		assertTrue(verifies("NONEwithRSA", pub, md5sha, ops.generateSignature(md5sha, 0, md5sha.length, 0)));
		for (int refused : new int[] {5, 8, CertEntry.MODE_MD5 | 0x1000000})
			assertThrows(KeyStoreException2.class, () -> ops.generateSignature(DATA, 0, DATA.length, refused));
	}

	@Test
	void signsWithDsa() throws Exception {
		byte[] der = TestKeys.GEN.getCertificate("dsa").getEncoded();
		PrivateKeyOperations ops = new PrivateKeyOperations(der, "dsa", TestKeys.key("dsa"), PROVIDERS);
		PublicKey pub = TestKeys.GEN.getCertificate("dsa").getPublicKey();
		assertTrue(verifies("SHA1withDSA", pub, DATA, ops.generateSignature(DATA, 0, DATA.length, CertEntry.MODE_SHA1)));
		byte[] sha = MessageDigest.getInstance("SHA-1").digest(DATA);
		// Mode 0 with a DSA key signs a given SHA-1 digest, which NONEwithDSA then checks.
		assertTrue(verifies("NONEwithDSA", pub, sha, ops.generateSignature(sha, 0, sha.length, 0)));
		// MD5 is refused for DSA, and so is SHA-1 with the extra bit.
		for (int refused : new int[] {CertEntry.MODE_MD5, CertEntry.MODE_SHA1 | 0x1000000})
			assertThrows(KeyStoreException2.class, () -> ops.generateSignature(DATA, 0, DATA.length, refused));
		// A DSA key cannot decrypt.
		assertThrows(KeyStoreException2.class, () -> ops.decrypt(0, null, DATA, 0, DATA.length));
	}

	@Test
	void decryptsWithRsa() throws Exception {
		PrivateKeyOperations ops = new PrivateKeyOperations(TestKeys.leaf.getEncoded(), "leaf", TestKeys.key("leaf"), PROVIDERS);
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, TestKeys.leaf.getPublicKey());
		byte[] block = c.doFinal("secret".getBytes());
		// Mode 0 removes PKCS#1 padding and returns the plaintext; mode 1 is refused.
		assertArrayEquals("secret".getBytes(), ops.decrypt(0, null, block, 0, block.length));
		assertThrows(KeyStoreException2.class, () -> ops.decrypt(1, null, block, 0, block.length));
		// With only "SUN" in the list, decryption finds no RSA cipher and throws
		// KeyStoreException2.
		assertThrows(KeyStoreException2.class, () -> new PrivateKeyOperations(TestKeys.leaf.getEncoded(), "leaf", TestKeys.key("leaf"), new String[] {"SUN"})
				.decrypt(0, null, block, 0, block.length));
	}
}
