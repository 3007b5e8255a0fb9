package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.jsse.TestKeys;
import org.junit.jupiter.api.Test;

class SslKeyStoreTest {
	@Test
	void serializedStoreLoadsBackItsCertificates() throws Exception {
		SslKeyStore store = new SslKeyStore();
		store.addEntry(store.createEntry(new CertEntry(TestKeys.root.getEncoded(), null), null), 1);
		store.addEntry(store.createEntry(new CertEntry(TestKeys.inter.getEncoded(), null), null), 1);
		SslKeyStore fresh = new SslKeyStore();
		fresh.load(store.serialize());
		assertArrayEquals(store.trustedIssuersBytes(), fresh.trustedIssuersBytes());
		assertEquals(2, fresh.sections[0].entries.size());
		assertThrows(KeyStoreException2.class, () -> fresh.load(new byte[] {0, 0, 0, 1, 0, 0, 0, 9}));
	}

	@Test
	void refusesKeyEntriesAndStoring() throws Exception {
		SslKeyStore store = new SslKeyStore();
		CertEntry withKey = new CertEntry(TestKeys.leaf.getEncoded(), TestKeys.key("leaf").getEncoded(), "leaf");
		assertThrows(KeyStoreException2.class, () -> store.createEntry(withKey, null));
		assertThrows(KeyStoreException2.class, () -> store.storeEntry("leaf", TestKeys.leaf.getEncoded(), null));
	}
}
