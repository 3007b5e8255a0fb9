/*
 * Tests KeyManagerFactoryImpl's three ways to be initialized: a key store with a password, a
 * parameters spec, and a null store resolved from the javax.net.ssl system properties. It also
 * checks the X509KeyManager each one yields. init is the shortcut other tests use to get that
 * manager straight from engineInit.
 */
package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;
import org.junit.jupiter.api.Test;

class KeyManagerFactoryImplTest {
	static X509KeyManager init(KeyStore ks, char[] pw) throws Exception {
		KeyManagerFactoryImpl f = new KeyManagerFactoryImpl();
		f.engineInit(ks, pw);
		return (X509KeyManager) f.engineGetKeyManagers()[0];
	}

	@Test
	void keyManagerFromStoreChoosesByKeyTypeAndIssuer() throws Exception {
		// Both store formats must give the same answers.
		for (String type : new String[] {"PKCS12", "JKS"}) {
			X509KeyManager km = init(TestKeys.keyStore(type), TestKeys.PW);
			assertArrayEquals(new String[] {"rsa"}, km.getServerAliases("RSA", null));
			assertEquals("dsa", km.chooseServerAlias("DSA", null, null));
			// The key types are tried in order: the unknown XYZ matches nothing and EC finds the
			// ec alias.
			assertEquals("ec", km.chooseClientAlias(new String[] {"XYZ", "EC"}, null, null));
			assertArrayEquals(new String[] {"dsa"}, km.getClientAliases("DSA", null));
			// the chain's intermediate was issued by the root
			Principal[] byRoot = {TestKeys.root.getSubjectX500Principal()};
			assertEquals("rsa", km.chooseServerAlias("RSA", byRoot, null));
			Principal[] byOthers = {TestKeys.leaf.getSubjectX500Principal(), ((X509Certificate) TestKeys.GEN.getCertificate("ec")).getSubjectX500Principal()};
			// A non-matching issuer list yields an empty array, not null.
			assertArrayEquals(new String[0], km.getClientAliases("RSA", byOthers));
			// The DSA alias has no chain issued by the root, so the issuer filter leaves none.
			assertEquals(0, km.getServerAliases("DSA", byRoot).length);
			assertArrayEquals(new Object[] {TestKeys.leaf, TestKeys.inter}, km.getCertificateChain("rsa"));
			assertEquals(TestKeys.key("leaf"), km.getPrivateKey("rsa"));
			assertNull(km.getCertificateChain("nope"));
			assertNull(km.getPrivateKey("nope"));
			// A null key type yields null.
			assertNull(km.chooseServerAlias(null, null, null));
		}
		// A wrong password fails at init time with UnrecoverableKeyException.
		assertThrows(UnrecoverableKeyException.class, () -> init(TestKeys.keyStore("PKCS12"), "wrong".toCharArray()));
	}

	@Test
	void keyManagerFromParameters() throws Exception {
		KeyManagerFactoryImpl f = new KeyManagerFactoryImpl();
		f.engineInit(new KeyManagerFactoryParametersSpec("SunRsaSign", TestKeys.keyStore("PKCS12"), TestKeys.PW));
		assertEquals("rsa", ((X509KeyManager) f.engineGetKeyManagers()[0]).chooseServerAlias("RSA", null, null));
		// Null parameters and a parameters type the factory does not know are both rejected.
		assertThrows(InvalidAlgorithmParameterException.class, () -> f.engineInit((ManagerFactoryParameters) null));
		assertThrows(InvalidAlgorithmParameterException.class, () -> f.engineInit(new ManagerFactoryParameters() {}));
	}

	@Test
	void defaultKeyStoreComesFromSystemProperties() throws Exception {
		File file = new File(TestKeys.DIR, "default.p12");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The store is written with TestKeys.PW, and the password property set below must open
			// it for the init calls to succeed.
			TestKeys.keyStore("PKCS12").store(out, TestKeys.PW);
		}
		try {
			System.setProperty("javax.net.ssl.keyStore", file.getPath());
			System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
			System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
			assertEquals("ec", init(null, null).chooseServerAlias("EC", null, null));
			// The keyStore property also accepts a file URI in place of a path.
			System.setProperty("javax.net.ssl.keyStore", file.toURI().toString());
			assertEquals("ec", init(null, null).chooseServerAlias("EC", null, null));
			File jks = new File(TestKeys.DIR, "default.jks"); // a store without a password takes none of another factory's
			try (FileOutputStream out = new FileOutputStream(jks)) {
				TestKeys.keyStore("JKS").store(out, TestKeys.PW);
			}
			System.setProperty("javax.net.ssl.keyStore", jks.getPath());
			System.setProperty("javax.net.ssl.keyStoreType", "JKS");
			System.clearProperty("javax.net.ssl.keyStorePassword");
			// Without a password property the JKS store still loads, but its keys cannot be
			// recovered.
			assertThrows(UnrecoverableKeyException.class, () -> init(null, null));
			System.setProperty("javax.net.ssl.keyStore", new File(TestKeys.DIR, "missing.p12").getPath());
			// A store file that does not exist fails with a RuntimeException.
			assertThrows(RuntimeException.class, () -> init(null, null));
			System.clearProperty("javax.net.ssl.keyStore");
			assertThrows(RuntimeException.class, () -> init(null, null)); // no default key store under java.home
		} finally {
			// The properties are cleared even on failure, so later tests in the same JVM do not
			// pick up this default store.
			System.clearProperty("javax.net.ssl.keyStore");
			System.clearProperty("javax.net.ssl.keyStoreType");
			System.clearProperty("javax.net.ssl.keyStorePassword");
		}
	}
}
