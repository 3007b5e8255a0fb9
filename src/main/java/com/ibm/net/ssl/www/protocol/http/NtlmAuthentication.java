/*
 * Connects NTLM authentication to the connection's auth framework. The constructors split the
 * credentials into domain, user name and password and resolve the short local host name.
 * addAuthHeader then creates or reuses an NTLMAuthSequence stored in the connection's authState
 * and sets the token it returns as a header. The scheme is never sent before a challenge, because
 * isRequestable returns false. getAuthHeader throws, and the reply-checking hooks do nothing.
 */
package com.ibm.net.ssl.www.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.AccessController;

class NtlmAuthentication extends AuthScheme {
	static char schemeCode = 'N';

	/**
	 * addAuthHeader refuses to act while this flag is false.
	 */
	static boolean ntlmEnabled;
	static boolean ntlmDefault = true;

	/**
	 * Read once, when the class is initialised, through a privileged property lookup. It is used
	 * when the user name has no domain part.
	 */
	private static String defaultDomain =
			(String) AccessController.doPrivileged(new GetPropertyAction("http.auth.ntlm.domain"));
	private String hostName;
	String password;
	String domain;
	String username;
	PasswordAuthentication credentials;

	private void resolveHostName() {
		hostName = (String) AccessController.doPrivileged(new HostNameAction(this));
		// ignore everything after first dot
		int pos = hostName.indexOf('.');
		if (pos != -1) {
			hostName = hostName.substring(0, pos);
		}
	}

	public NtlmAuthentication(boolean reqForHost, URL url, PasswordAuthentication creds) {
		super(reqForHost ? 'p' : 's', schemeCode, url, "");
		setCredentials(creds);
	}

	private void setCredentials(PasswordAuthentication creds) {
		credentials = creds;
		if (credentials != null) {
			String s = creds.getUserName();
			int i = s.indexOf('\\');
			if (i == -1) {
				username = s;
				domain = defaultDomain;
			} else {
				domain = s.substring(0, i).toUpperCase();
				username = s.substring(i + 1);
			}
			// The password is copied into a String field that the NTLMAuthSequence later receives.
			password = new String(creds.getPassword());
		} else {
			username = null;
			domain = null;
			password = null;
		}
		// The host name is resolved even when the credentials are null.
		resolveHostName();
	}

	public NtlmAuthentication(boolean reqForHost, String host, int port, PasswordAuthentication creds) {
		super(reqForHost ? 'p' : 's', schemeCode, host, port, "");
		setCredentials(creds);
	}

	@Override
	boolean isRequestable() {
		return false;
	}

	static boolean isNtlmEnabled() {
		return ntlmEnabled;
	}

	static boolean isNtlmDefault() {
		return ntlmDefault;
	}

	@Override
	String getHeaderName() {
		return type == 's' ? decodeString("") : decodeString("");
	}

	@Override
	String getAuthHeader(URL url, String method) {
		throw new RuntimeException(decodeString(""));
	}

	@Override
	boolean parseAuthenticationInfo(String s) {
		return false;
	}

	@Override
	public void checkAuthenticationInfo(String s, String method, URL url)
			throws IOException {
	}

	@Override
	synchronized boolean addAuthHeader(SecureHttpConnection conn, HeaderBlock req, String authHeader) {
		try {
			if (!NtlmAuthentication.ntlmEnabled) {
				return false;
			}

			// The sequence is kept on the connection, so later challenge rounds on the same
			// connection continue with the same state. It is built from the credentials captured
			// when this object was constructed.
			NTLMAuthSequence state = (NTLMAuthSequence) conn.authState;
			if (state == null) {
				state = new NTLMAuthSequence(username, password, domain);
				conn.authState = state;
			}
			// Headers longer than six characters lose their first five characters, and the rest is
			// passed as the server challenge. Shorter headers pass null, which starts a new
			// handshake.
			String challenge = authHeader.length() > 6 ? authHeader.substring(5) : null;
			String authString = decodeString("") + state.getAuthHeader(challenge);
			conn.setHeaderInternal(getHeaderName(), authString);
		} catch (IOException ex) {
			// An IOException from the sequence is reported as failure, and the header is not set.
			return false;
		}
		return true;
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

	private static final int[] mask = new int[]{0x066, 0x07d, 0x00D, 0x077, 0x066};
}
