/*
 * Builds the value of a digest authentication request header and checks the server's reply. The
 * header name is chosen by type: 's' gives one name and any other type gives the other.
 * addAuthHeader copies the challenge parameters into the shared DigestState, chooses the request
 * URI, computes the response hash through computeDigestResponse and computeHashedResponse, and
 * sets the header on the connection. parseAuthenticationInfo and checkAuthenticationInfo read the
 * server's reply and store any new nonce in the same DigestState, so later requests use it.
 * hashHex produces each lowercase hex hash and reuses one MessageDigest, which digest() resets
 * after each hash.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

class DigestAuthentication extends AuthScheme {
	static final char schemeCode = 'D';
	private String realm;
	PasswordAuthentication credentials;
	DigestState digestState;
	// XOR key for decodeString; declared before the static initializers that use it
	private static final int[] mask = new int[]{0x002, 0x026, 0x04C, 0x043, 0x064};
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	/**
	 * The entry at index n has 8 - n characters. Prefixing the nonce count's hex string with the
	 * entry picked by its length therefore always gives eight characters.
	 */
	private static final String[] HEX_PADDING = new String[]
			{decodeString("2\026|sT2\026|"), decodeString("2\026|sT2\026"), decodeString("2\026|sT2"), decodeString("2\026|sT"),
					decodeString("2\026|s"), decodeString("2\026|"), decodeString("2\026"), ""};

	public DigestAuthentication(boolean reqForHost, URL url, String challenge, String realm, PasswordAuthentication creds, DigestState digestState) {
		super(reqForHost ? 'p' : 's', schemeCode, url, challenge);
		this.realm = realm;
		credentials = creds;
		this.digestState = digestState;
	}

	public DigestAuthentication(boolean reqForHost, String host, int port, String challenge, String realm, PasswordAuthentication creds, DigestState digestState) {
		super(reqForHost ? 'p' : 's', schemeCode, host, port, challenge);
		this.realm = realm;
		credentials = creds;
		this.digestState = digestState;
	}

	@Override
	boolean isRequestable() {
		return true;
	}

	@Override
	String getHeaderName() {
		return type == 's' ? decodeString("CS8+\013pO6\"\020kI\"") : decodeString("RT#;\035/g97\014mT%9\005vO#-");
	}

	// Create the actual request header
	@Override
	String getAuthHeader(URL url, String method) {
		// url.getFile() keeps the query string here, unlike the stripped URI that addAuthHeader
		// may use.
		String uri = url.getFile();
		return computeDigestResponse(uri, method);
	}

	@Override
	boolean parseAuthenticationInfo(String info) {
		HeaderBlock block = new HeaderBlock(info);
		String value = block.findValue(decodeString("qR-/\001"));
		// Only a reply field equal to one fixed value counts as success. The field read next uses
		// the same name that addAuthHeader stores as the nonce, and an empty or missing value
		// makes the method return false.
		boolean succeeded = value != null && value.equals(decodeString("vT9&"));
		if (succeeded) {
			String next = block.findValue(decodeString("lI\" \001"));
			if (next == null || "".equals(next))
				return false;
			digestState.setNonce(next);
			return true;
		}
		return false;
	}

	// Strip the fragment and then the query string from the URI
	private String stripQuery(String uri) {
		int hash = uri.indexOf('#');
		String tmpquery = (hash < 0) ? uri : uri.substring(0, hash);
		int ques = tmpquery.lastIndexOf('?');
		return (ques == -1) ? tmpquery : tmpquery.substring(0, ques);
	}

	@Override
	boolean addAuthHeader(SecureHttpConnection conn, HeaderBlock request, String challenge) {
		// Nonce, opaque and qop are overwritten from this request block on every call, so an
		// absent field clears the earlier value.
		digestState.setNonce(request.findValue(decodeString("lI\" \001")));
		digestState.setOpaque(request.findValue(decodeString("mV-2\021g")));
		digestState.setQop(request.findValue(decodeString("sI<")));

		String digestUri = null;

		// Depending on a system property, take either the URL path or the
		// file part with fragment and query stripped
		if (System.getProperty(decodeString("hG:\"JtC>0\015mH")).compareTo(decodeString("3\010x")) >= 0) {
			digestUri = conn.getURL().getPath();
		} else {
			String uri = conn.getURL().getFile();
			digestUri = stripQuery(uri);
		}

		// If we have some missing values then we should not continue
		if ((DigestState.nonceOf(digestState) == null) || (realm == null) ||
				(credentials == null) || (realmName == null)) {
			// No header is set when nonce, either realm or the credentials are missing.
			return false;
		}

		// Capitalize the first letter and lower-case the rest
		if (realm.length() >= 1) {
			// The realm field becomes the first text of the header value, so it is normalised
			// here: "aBC" becomes "Abc". The inherited realmName is what goes into the hash.
			realm = new StringBuffer().append(Character.toUpperCase(realm.charAt(0))).append(realm.substring(1).toLowerCase()).toString();
		}

		String algorithm = request.findValue(decodeString("cJ+,\026kR$."));
		// With no algorithm value in the block, a fixed default name is stored.
		if (algorithm == null || "".equals(algorithm))
			algorithm = decodeString("Oby");
		digestState.setAlgorithm(algorithm);

		if (digestState.isAuthInt()) {
			// The nonce count is advanced only in auth-int mode and before hashing, so the count
			// sent matches the one that is hashed.
			digestState.incrementNonceCount();
		}

		String digestResponse = computeDigestResponse(digestUri, conn.getMethod());

		if (digestResponse != null) {
			conn.setHeaderInternal(getHeaderName(), digestResponse);
			return true;
		} else {
			// A null response means the digest algorithm was unavailable, and the header is left
			// unset.
			return false;
		}
	}

	// Generate the digest response header value
	private String computeDigestResponse(String digestUri, String method) {
		String response = null;

		char[] password = credentials.getPassword();
		boolean auth_int = digestState.isAuthInt();
		String qop = digestState.getQop();
		String cnonce = digestState.getCnonce();
		String noncevalue = digestState.getNonce();
		String algorithm = digestState.getAlgorithm();
		int ncvalue = digestState.getNonceCount();

		String ncString = null;
		// A count of -1 means there is no count, and ncString stays null. Otherwise 26 becomes
		// "1a" and gets the six-character prefix HEX_PADDING[2].
		if (ncvalue != -1) {
			ncString = Integer.toHexString(ncvalue).toLowerCase();
			int padding = ncString.length();
			if (padding < 8) {
				ncString = new StringBuffer().append(HEX_PADDING[padding]).append(ncString).toString();
			}
		}

		try {
			response = computeHashedResponse(true, credentials.getUserName(),
					password, realmName, method, digestUri, noncevalue, cnonce, ncString);
		} catch (NoSuchAlgorithmException nsae) {
			// An unknown algorithm name surfaces here, and addAuthHeader then reports failure.
			return null;
		}

		StringBuffer sb = new StringBuffer();

		// Fields are appended in a fixed order: user name, realmName, nonce, URI, response and
		// algorithm. Optional qop, count and cnonce fields follow.
		sb.append(realm).append(decodeString("\"S?&\026lG!&Y ")).append(credentials.getUserName())
				.append(decodeString(" \012l1\001cJ!~F")).append(realmName).append(decodeString(" \012l-\013lE)~F"))
				.append(noncevalue).append(decodeString(" \012l6\026k\033n")).append(digestUri)
				.append(decodeString(" \012l1\001qV#-\027g\033n")).append(response).append(decodeString(" \012l\"\010eI>*\020jKq"))
				.append(algorithm);

		if (qop != null) {
			sb.append(decodeString(".\006=,\024?")).append(qop);
		}

		// The count and cnonce are written only when a cnonce exists, and ncString may still be
		// null at that point.
		if (cnonce != null) {
			sb.append(decodeString(".\006\" Y")).append(ncString)
					.append(decodeString(".\006/-\013lE)~F")).append(cnonce);
		}

		if (auth_int) {
			sb.append(decodeString(" "));
		}

		sb.append("");

		return sb.toString();
	}

	// Check the authentication information from the server
	@Override
	public void checkAuthenticationInfo(String authInfo, String method, URL url)
			throws IOException {
		String uri = url.getFile();
		String serverResponse = null;
		String headerResponse = null;
		String cnonce = null;
		String ncString = null;
		boolean auth_int = false;

		// Get values from password authentication once
		char[] password = credentials.getPassword();
		String user = credentials.getUserName();

		// Get values from cache
		auth_int = digestState.isAuthInt();
		String qop = digestState.getQop();
		cnonce = DigestState.cnonceOf(digestState);
		String nextnonceString = digestState.getNonce();
		String algorithm = digestState.getAlgorithm();
		int ncvalue = digestState.getNonceCount();

		// Check required information
		if (authInfo == null) {
			// A missing reply is a protocol error and is not skipped silently.
			throw new ProtocolException(decodeString(""));
		}

		if (ncvalue != -1) {
			ncString = Integer.toHexString(ncvalue).toLowerCase();
			int padding = ncString.length();
			if (padding < 8) {
				ncString = new StringBuffer().append(HEX_PADDING[padding]).append(ncString).toString();
			}
		}

		// Compute what the server should have sent back to us
		try {
			// clientSide false makes computeHashedResponse hash the URI without the method, which
			// gives the value the server is expected to return.
			serverResponse = computeHashedResponse(false, user, password, realmName, method, uri, nextnonceString, cnonce, ncString);
		} catch (NoSuchAlgorithmException e) {
			throw new ProtocolException(decodeString(""));
		}

		// Compare with the server's authentication response from the header
		HeaderBlock block = new HeaderBlock(authInfo);

		headerResponse = block.findValue(decodeString("pU<\"\021vN"));

		if (headerResponse == null) {
			throw new ProtocolException(decodeString(""));
		}

		// A reply hash that differs from the locally computed value is rejected with a
		// ProtocolException, so the nonce is not updated.
		if (!headerResponse.equals(serverResponse)) {
			throw new ProtocolException(decodeString(""));
		}

		// Update the nonce if the server sent a new one
		String next = block.findValue(decodeString("lC47\012mH/&"));
		// A new nonce from the reply replaces the stored one, and an absent or empty value keeps
		// the current nonce.
		if (next != null && !"".equals(next))
			digestState.setNonce(next);
	}

	// Common method for generating the hashed response
	private String computeHashedResponse(boolean clientSide, String user, char[] password,
	                                     String realm, String method, String uri,
	                                     String noncevalue, String cnonce,
	                                     String ncString)
			throws NoSuchAlgorithmException {
		String ha1 = null;
		String ha2 = null;
		String response = null;
		String algorithm = digestState.getAlgorithm();
		// When the algorithm matches one particular name, case ignored, HA1 also covers the nonce
		// and cnonce. It is computed once, stored in digestState and reused on later calls without
		// recomputation, and a fixed digest name is used. Any other algorithm name is passed
		// straight to MessageDigest.getInstance.
		boolean useCachedHa1 = algorithm.equalsIgnoreCase(decodeString("Obyn\027gU?"));
		MessageDigest md5 = MessageDigest.getInstance(useCachedHa1 ? decodeString("Oby") : algorithm);

		if (useCachedHa1) {
			ha1 = digestState.getCachedHA1();
			if (ha1 == null) {
				ha1 = hashHex(new StringBuffer().append(user).append(":").append(realm).append(":").toString(), password, md5);
				ha1 = hashHex(new StringBuffer().append(ha1).append(":").append(noncevalue).append(":").append(cnonce).toString(), null, md5);
				digestState.setCachedHA1(ha1);
			}
		} else {
			ha1 = hashHex(new StringBuffer().append(user).append(":").append(realm).append(":").toString(), password, md5);
		}

		String stringtomd = null;

		if (clientSide) {
			stringtomd = new StringBuffer().append(method).append(":").append(uri).toString();
		} else {
			// The server-side form hashes ":" plus the URI and leaves the method out.
			stringtomd = new StringBuffer().append(":").append(uri).toString();
		}

		ha2 = hashHex(stringtomd, null, md5);

		// The auth-int flag from digestState, not whether qop is null, decides between the long
		// form ha1:nonce:nc:cnonce plus a fixed separator and ha2, and the short form
		// ha1:nonce:ha2.
		if (digestState.isAuthInt()) {
			stringtomd = new StringBuffer().append(ha1).append(":").append(noncevalue).append(":").append(ncString).append(":").append(cnonce)
					.append(decodeString("8G97\0148")).append(ha2).toString();
		} else {
			stringtomd = new StringBuffer().append(ha1).append(":").append(noncevalue).append(":").append(ha2).toString();
		}

		response = hashHex(stringtomd, null, md5);

		return response;
	}

	// Digest the string and the optional password and return the hash
	// as a hexadecimal string
	private String hashHex(String str1, char[] str2, MessageDigest md5) {
		try {
			// The string is encoded with a named charset, and any failure falls back to the
			// platform default encoding.
			md5.update(str1.getBytes(decodeString("Ku\003n\\:\023unU")));
		} catch (Exception e) {
			md5.update(str1.getBytes());
		}

		if (str2 != null) {
			byte[] data = new byte[str2.length];
			// Each password char is cast to a byte, so only its low eight bits are hashed. The
			// temporary array is zeroed after use.
			for (int i = 0; i < str2.length; i++)
				data[i] = (byte) str2[i];
			md5.update(data);
			Arrays.fill(data, (byte) 0);
		}
		// digest() also resets md5, which lets the next hashHex call reuse the same instance.
		byte[] md5hash = md5.digest();

		StringBuffer strBuffer = new StringBuffer(md5hash.length * 2);
		int resultantByte;
		for (int i = 0; i < md5hash.length; i++) {
			// Each byte gives two lowercase hex digits, high nibble first, so 0xA3 becomes "a3".
			resultantByte = (md5hash[i] >>> 4) & 0x0f;
			strBuffer.append(HEX_DIGITS[resultantByte]);
			resultantByte = md5hash[i] & 0x0f;
			strBuffer.append(HEX_DIGITS[resultantByte]);
		}

		return strBuffer.toString();
	}

	private static String decodeString(String encoded) {
		// Return a String object consisting of the characters
		// represented by the given encoded String.
		char[] work = encoded.toCharArray();
		int len = work.length;

		for (int i = 0; i < len; i++) {
			work[i] = (char) (work[i] ^ mask[i % 5]);
		}

		return new String(work);
	}
}
