/*
 * Tests the X.509 trust manager that TrustManagerFactoryImpl builds from a key store. Chains that
 * reach the trusted root pass; chains that break a rule throw CertificateException; a null or
 * empty chain or auth type throws IllegalArgumentException. Every test gets its manager through
 * init and takes its certificates from TestKeys. The last test checks where a null key store
 * leads: to the javax.net.ssl.trustStore properties when they are set, and to the JDK's cacerts
 * when they are not.
 */
package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.X509TrustManager;
import org.junit.jupiter.api.Test;

class KeyStoreTrustManagerTest {
	/**
	 * Builds the manager the way a provider lookup would. engineInit has to run before
	 * engineGetTrustManagers, and only the first manager it returns is used, cast to
	 * X509TrustManager.
	 */
	static X509TrustManager init(KeyStore ks) throws Exception {
		TrustManagerFactoryImpl f = new TrustManagerFactoryImpl();
		f.engineInit(ks);
		return (X509TrustManager) f.engineGetTrustManagers()[0];
	}

	/**
	 * Varargs turn the listed certificates into the array the check methods take, so no array
	 * literal is needed at each call.
	 */
	static X509Certificate[] chain(X509Certificate... certs) {
		return certs;
	}

	@Test
	void acceptsChainsEndingAtTrustedCertificates() throws Exception {
		X509TrustManager tm = init(TestKeys.trustStore());
		tm.checkServerTrusted(chain(TestKeys.leaf, TestKeys.inter, TestKeys.root), "DHE_RSA");
		// The root may be left out of the chain, because inter was issued by a root that the store
		// holds.
		tm.checkServerTrusted(chain(TestKeys.leaf, TestKeys.inter), "ECDHE_RSA");
		tm.checkClientTrusted(chain(TestKeys.leaf, TestKeys.inter), "RSA");
		// leafKE has only the keyEncipherment key usage, which is what RSA key exchange needs on a
		// server certificate.
		tm.checkServerTrusted(chain(TestKeys.leafKE, TestKeys.inter), "RSA");
		tm.checkClientTrusted(chain(TestKeys.leafEKU, TestKeys.inter), "RSA");
		// The store holds a single certificate entry, so the accepted issuers are exactly the
		// root.
		assertArrayEquals(new X509Certificate[] {TestKeys.root}, tm.getAcceptedIssuers());
	}

	@Test
	void refusesBadChains() throws Exception {
		X509TrustManager tm = init(TestKeys.trustStore());
		X509Certificate[][] bad = {
			chain(TestKeys.fakeInter), // untrusted root
			chain(TestKeys.leaf, TestKeys.fakeInter), // signature does not link
			chain(TestKeys.leafExpired, TestKeys.inter),
			chain(TestKeys.leaf, TestKeys.interNoCA, TestKeys.root), // intermediate is no CA
			chain(TestKeys.leafCrit, TestKeys.inter), // unknown critical extension
			chain(TestKeys.leafEKU, TestKeys.inter), // for clients only
			chain(TestKeys.leaf, TestKeys.inter), // RSA key exchange needs key encipherment
		};
		for (X509Certificate[] c : bad) {
			// Only the plain leaf-plus-inter chain is tried with RSA key exchange; there its
			// digitalSignature-only key usage is the fault. Every other chain is tried with
			// DHE_RSA, so that its failure comes from the fault noted beside it in the list.
			String auth = c[0] == TestKeys.leaf && c.length == 2 && c[1] == TestKeys.inter ? "RSA" : "DHE_RSA";
			assertThrows(CertificateException.class, () -> tm.checkServerTrusted(c, auth), c[0] + " " + auth);
		}
		// A leaf whose only key usage is keyEncipherment is refused as a client certificate,
		// although the server check accepted it.
		assertThrows(CertificateException.class, () -> tm.checkClientTrusted(chain(TestKeys.leafKE, TestKeys.inter), "RSA"));
		// The anonymous key exchange name is refused even with a chain that passes under
		// ECDHE_RSA.
		assertThrows(CertificateException.class, () -> tm.checkServerTrusted(chain(TestKeys.leaf, TestKeys.inter), "DH_anon"));
		// A null or empty chain and a null or empty auth type are argument errors, not certificate
		// failures.
		assertThrows(IllegalArgumentException.class, () -> tm.checkServerTrusted(null, "RSA"));
		assertThrows(IllegalArgumentException.class, () -> tm.checkServerTrusted(new X509Certificate[0], "RSA"));
		assertThrows(IllegalArgumentException.class, () -> tm.checkClientTrusted(chain(TestKeys.leaf), null));
		assertThrows(IllegalArgumentException.class, () -> tm.checkClientTrusted(chain(TestKeys.leaf), ""));
	}

	@Test
	void defaultTrustStoreComesFromSystemPropertiesOrJavaHome() throws Exception {
		File file = new File(TestKeys.DIR, "trust.p12");
		// The store is written to a PKCS12 file so that the factory can load it by path from the
		// system property.
		try (FileOutputStream out = new FileOutputStream(file)) {
			TestKeys.trustStore().store(out, TestKeys.PW);
		}
		try {
			System.setProperty("javax.net.ssl.trustStore", file.getPath());
			// The password matches TestKeys.PW, which was used to store the file.
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			assertArrayEquals(new X509Certificate[] {TestKeys.root}, init(null).getAcceptedIssuers());
		} finally {
			// Cleared in finally so that the next init(null) and other tests see the JDK default.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
		// With no properties, the factory falls back to the JDK's cacerts. Checking for more than
		// ten issuers only tells that store apart from the one-root store used above.
		assertTrue(init(null).getAcceptedIssuers().length > 10); // cacerts
	}
}
