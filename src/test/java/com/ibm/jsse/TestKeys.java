/*
 * The static initialiser runs keytool as a child process to fill one PKCS12 file, gen.p12, in a
 * new temporary directory, then loads that file as GEN. gen makes key pairs; sign makes one CSR
 * per subject and has the issuer's key issue a certificate, so all leaf variants share the "leaf"
 * key pair. The order matters: every key pair has to exist before sign uses it, and GEN is loaded
 * only after the last keytool run. Tests then read the certificate fields and build key and trust
 * stores from GEN.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Keys and certificates made with keytool once per test run: a root CA, an
 * intermediate CA it issued, leaves the intermediate issued, and self-signed
 * DSA and EC keys.
 */
public final class TestKeys {
	/**
	 * Password for the file and for every key entry. keytool receives the same literal "changeit",
	 * so the two must change together.
	 */
	public static final char[] PW = "changeit".toCharArray();
	public static final File DIR;
	public static final KeyStore GEN;
	/**
	 * root and fakeInter are the self-signed certificates of their key entries; the others are
	 * parsed from the files that gencert writes.
	 */
	public static final X509Certificate root, inter, interNoCA, fakeInter, leaf, leafKE, leafEKU, leafCrit, leafExpired;

	static {
		try {
			DIR = Files.createTempDirectory("keys").toFile();
			// Only root gets critical CA basic constraints when it is generated.
			gen("root", "RSA", "-ext", "bc:c=ca:true");
			gen("inter", "RSA");
			gen("leaf", "RSA");
			// fake takes the subject name CN=Inter, the same as inter, so it matches the issuer
			// name on the leaves but not their signatures.
			gen("fake", "RSA", "-dname", "CN=Inter");
			gen("dsa", "DSA");
			gen("ec", "EC");
			// inter and interNoCA certify the same key with the same name; the only difference is
			// the CA basic constraint.
			inter = sign("root", "inter", "-ext", "bc:c=ca:true");
			interNoCA = sign("root", "inter");
			leaf = sign("inter", "leaf", "-ext", "KU=digitalSignature");
			leafKE = sign("inter", "leaf", "-ext", "KU=keyEncipherment");
			leafEKU = sign("inter", "leaf", "-ext", "EKU:c=clientAuth");
			// Adds a critical extension under an OID the trust manager has no handler for.
			leafCrit = sign("inter", "leaf", "-ext", "1.2.3.4:c=0500");
			// Starts ten days back and lasts one day, so it has already expired when the tests
			// run.
			leafExpired = sign("inter", "leaf", "-startdate", "-10d", "-validity", "1");
			GEN = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(new File(DIR, "gen.p12"))) {
				GEN.load(in, PW);
			}
			root = (X509Certificate) GEN.getCertificate("root");
			fakeInter = (X509Certificate) GEN.getCertificate("fake");
		} catch (Exception e) {
			// Any failure aborts class initialisation, so every test that touches TestKeys fails
			// and reports the cause.
			throw new ExceptionInInitializerError(e);
		}
	}

	static void keytool(String... args) throws Exception {
		// Uses keytool from the running JDK. The -J option is passed to keytool's own JVM and
		// stops its JIT at the first tier.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-J-XX:TieredStopAtLevel=1"));
		cmd.addAll(List.of(args));
		// Every call names gen.p12, so all entries go into one store.
		cmd.addAll(List.of("-keystore", new File(DIR, "gen.p12").getPath(), "-storepass", "changeit", "-noprompt"));
		// Error output is merged into standard output and read to the end before waitFor, so the
		// child cannot stall on a full pipe, and the text ends up in the exception.
		Process p = new ProcessBuilder(cmd).directory(DIR).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IllegalStateException(cmd + ": " + out);
	}

	static void gen(String alias, String alg, String... more) throws Exception {
		// EC keys are 256 bits and all others 1024. The subject is the alias with its first letter
		// upper-cased, for example "inter" gives CN=Inter.
		List<String> args = new ArrayList<>(List.of("-genkeypair", "-alias", alias, "-keyalg", alg, "-keysize", alg.equals("EC") ? "256" : "1024",
				"-dname", "CN=" + alias.substring(0, 1).toUpperCase() + alias.substring(1)));
		args.addAll(List.of(more));
		keytool(args.toArray(new String[0]));
	}

	/**
	 * Counter that gives each issued certificate its own file, for example leaf2.pem then
	 * leaf3.pem. It is not the certificate's serial number.
	 */
	static int serial;

	static X509Certificate sign(String issuer, String subject, String... more) throws Exception {
		// The CSR is made once per subject and then reused, so every leaf variant carries the
		// public key of the "leaf" entry.
		if (!new File(DIR, subject + ".csr").exists())
			keytool("-certreq", "-alias", subject, "-file", subject + ".csr");
		String out = subject + (serial++) + ".pem";
		List<String> args = new ArrayList<>(List.of("-gencert", "-alias", issuer, "-infile", subject + ".csr", "-outfile", out));
		args.addAll(List.of(more));
		keytool(args.toArray(new String[0]));
		try (FileInputStream in = new FileInputStream(new File(DIR, out))) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	public static PrivateKey key(String alias) throws Exception {
		return (PrivateKey) GEN.getKey(alias, PW);
	}

	/** A store of the given type with RSA (leaf, chain of two), DSA and EC key entries. */
	public static KeyStore keyStore(String type) throws Exception {
		KeyStore ks = KeyStore.getInstance(type);
		ks.load(null, null);
		// The RSA entry pairs the leaf key with the issued leaf certificate and inter, not with
		// the self-signed certificate in GEN.
		ks.setKeyEntry("rsa", key("leaf"), PW, new Certificate[] {leaf, inter});
		ks.setKeyEntry("dsa", key("dsa"), PW, GEN.getCertificateChain("dsa"));
		ks.setKeyEntry("ec", key("ec"), PW, GEN.getCertificateChain("ec"));
		return ks;
	}

	/** A store that trusts the root. */
	public static KeyStore trustStore() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Loading with null gives an empty store that entries can be added to.
		ks.load(null, null);
		ks.setCertificateEntry("root", root);
		return ks;
	}
}
