/*
 * Server socket that wraps each accepted plain connection in a JsseSocket, passing along its
 * SslContextImpl and the client-mode and session-creation flags kept here. Cipher-suite, protocol
 * and client-auth settings are not held locally but written straight into params. Because accepted
 * sockets receive the same params reference, a later change made here also reaches sockets that
 * were already accepted. The two local flags are copied at accept time instead.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * This class implements the server side Secure Socket.
 * It relies on the JsseSocket object to do the real work.
 *
 */
public final class JsseServerSocket extends SSLServerSocket 
{

	private SslContextImpl params;
	private boolean useClientMode;
	/**
	 * Session creation defaults to on; useClientMode defaults to false.
	 */
	private boolean enableSessionCreation = true;

    JsseServerSocket(int port, int backlog, SslContextImpl params)
        throws IOException
    {
        super(port, backlog);
		this.params = params;
    }

    JsseServerSocket(int port, int backlog, InetAddress host,
        SslContextImpl params)
        throws IOException
    {
        super(port, backlog, host);
		this.params = params;
    }


    JsseServerSocket(SslContextImpl params)
        throws IOException
    {
        // Creates an unbound server socket, which must be bound before accept can succeed.
        super();
		this.params = params;
    }

    public Socket accept()
        throws IOException
    {
		// The flags are read at this moment, so changing them later affects only connections
		// accepted afterwards.
		return new JsseSocket(super.accept(), params, useClientMode,
			enableSessionCreation);
    }

    public String[] getEnabledCipherSuites()
    {
		return params.getEnabledCipherSuites();
    }

    public void setEnabledCipherSuites(String[] value)
		throws IllegalArgumentException
    {	
		// Null is rejected here before reaching params; an empty array passes through unchanged.
		if (value == null) throw new IllegalArgumentException(decodeString(""));
		params.setEnabledSuites(value);
    }

    public String[] getSupportedCipherSuites()
    {
		return params.getCipherSuites();
    }

    public String[] getSupportedProtocols()
    {
		return params.getProtocolNames();
    }

    public String[] getEnabledProtocols()
    {
		// Enabled and supported protocols both come from getProtocolNames, so a call to
		// setEnabledProtocols changes what both of them report.
		return params.getProtocolNames();
    }

    public void setEnabledProtocols(String[] value)
    	throws IllegalArgumentException
    {
		if (value == null) throw new IllegalArgumentException(decodeString(""));
		params.setProtocolNames(value);
    }

    public void setNeedClientAuth(boolean value)
    {
		params.setNeedClientAuth(value);
    }

    public boolean getNeedClientAuth()
    {
		return params.isNeedClientAuth();
    }

    public void setWantClientAuth(boolean value)
    {
		params.setWantClientAuth(value);
    }

    public boolean getWantClientAuth()
    {
		return params.isWantClientAuth();
    }

    public void setUseClientMode(boolean value)
    {
		// Stored only locally, then handed to each JsseSocket that accept creates.
		useClientMode = value;
    }

    public boolean getUseClientMode()
    {
		return useClientMode;
    }

    public void setEnableSessionCreation(boolean value)
    {
		enableSessionCreation = value;
    }

    public boolean getEnableSessionCreation()
    {
		return enableSessionCreation;
    }


	// XORs each character with a five-character repeating key
	private static String decodeString(String paramString)
	    {
	      char[] arrayOfChar = paramString.toCharArray();
	      int i = arrayOfChar.length;
	      int mainvar = 0;
	      // The early return is needed because the do-while would otherwise index an empty array.
	      if (i == 0) return paramString;
	      do
	      {
	        char tmpvar = arrayOfChar[mainvar];
	        // The position modulo 5 selects the key character; position 6 gives 1.
	        switch (mainvar % 5)
	        {
	        case 0:
	          arrayOfChar[mainvar] = (char)(tmpvar ^ 0x1E); break;
	        case 1:
	          arrayOfChar[mainvar] = (char)(tmpvar ^ 0x8); break;
	        case 2:
	          arrayOfChar[mainvar] = (char)(tmpvar ^ 0x6C); break;
	        case 3:
	          arrayOfChar[mainvar] = (char)(tmpvar ^ 0xE); break;
	        default: 
	          arrayOfChar[mainvar] = (char)(tmpvar ^ 0x3C); break;
	        }
	        mainvar++;
	      }
	      while (mainvar < i);
	      return new String(arrayOfChar);
	    }
	
	
}
