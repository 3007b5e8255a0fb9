/*
 * SslKeyStore contents must survive serialize followed by load into a new instance. Certificates
 * added through createEntry and addEntry come back as entries of the first section, with equal
 * trusted-issuer bytes. Keys added with the flag true come back in adding order, and the one added
 * with false does not. Every certificate of the JDK's cacerts comes back, keeping the count.
 * Malformed bytes, a certificate entry carrying a private key, and storeEntry must each throw
 * KeyStoreException2.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.jsse.TestKeys;
import java.io.File;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;

class SslKeyStoreTest {
	@Test
	void serializedStoreLoadsBackItsCertificates() throws Exception {
		SslKeyStore store = new SslKeyStore();
		store.addEntry(store.createEntry(new CertEntry(TestKeys.root.getEncoded(), null), null), 1);
		store.addEntry(store.createEntry(new CertEntry(TestKeys.inter.getEncoded(), null), null), 1);
		SslKeyStore fresh = new SslKeyStore();
		fresh.load(store.serialize());
		// Equal issuer bytes check the certificates' content, not only the count tested on the
		// next line.
		assertArrayEquals(store.trustedIssuersBytes(), fresh.trustedIssuersBytes());
		assertEquals(2, fresh.sections[0].entries.size());
		assertThrows(KeyStoreException2.class, () -> fresh.load(new byte[] {0, 0, 0, 1, 0, 0, 0, 9}));
	}

	@Test
	void serializesEveryPersistentKeyAndLargeSections() throws Exception {
		SslKeyStore store = new SslKeyStore();
		store.addEntry(store.createEntry(new CertEntry(TestKeys.root.getEncoded(), null), null), 1);
		store.addKey(new KeyEntry("leaf", TestKeys.key("leaf").getEncoded(), false), true);
		store.addKey(new KeyEntry("temp", TestKeys.key("dsa").getEncoded(), false), false);
		store.addKey(new KeyEntry("dsa", TestKeys.key("dsa").getEncoded(), false), true);
		SslKeyStore fresh = new SslKeyStore();
		fresh.load(store.serialize());
		assertEquals(List.of("leaf", "dsa"), fresh.sections[0].keys.stream().map(k -> k.name).toList());
		// Reads the running JDK's cacerts file; with a null password KeyStore loads it without
		// checking its integrity.
		KeyStore cacerts = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
		SslKeyStore big = new SslKeyStore();
		for (String alias : Collections.list(cacerts.aliases()))
			big.addEntry(big.createEntry(new CertEntry(cacerts.getCertificate(alias).getEncoded(), null), null), 1);
		fresh = new SslKeyStore();
		fresh.load(big.serialize());
		assertEquals(cacerts.size(), fresh.sections[0].entries.size());
	}

	@Test
	void refusesKeyEntriesAndStoring() throws Exception {
		SslKeyStore store = new SslKeyStore();
		CertEntry withKey = new CertEntry(TestKeys.leaf.getEncoded(), TestKeys.key("leaf").getEncoded(), "leaf");
		assertThrows(KeyStoreException2.class, () -> store.createEntry(withKey, null));
		assertThrows(KeyStoreException2.class, () -> store.storeEntry("leaf", TestKeys.leaf.getEncoded(), null));
	}
}
