package com.ibm.jsse;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import com.ibm.sslite.SessionState;
import com.ibm.sslite.SslEngine;
import com.ibm.sslite.SsliteException;

/**
 * This class implements the Secure Socket.
 * It relies on the SslEngine object to do the real work and acts as a front end for that object.
 *
 */
final class JsseSocket extends SSLSocket implements SslEngine.Owner
{
	private SslContextImpl params;
    SslEngine engine;
	Socket plainSocket;
	private InputStream inputStream;
	private OutputStream outputStream;

    private Vector listeners;
	// alert descriptions, indexed by alert number minus one
	static final String[] alertMessages =
	{ null, null, null, null, null, null, null, null, null,
	  decodeString("o\007pg\036\177\012az\012E\004pl\035{\016p"), null, null, null, null, null, null, null, null,
	  null, decodeString("x\010q@\034\177\012zm\012E\004t|"), decodeString("~\014vm\027j\035|p\000E\017tv\002\177\015"),
	  decodeString("h\014vp\034~6zi\013h\017yp\031"), null, null, null, null, null, null, null,
	  decodeString("~\014vp\003j\033pl\035s\006{@\010{\000yj\034\177"), null, null, null, null, null, null, null, null,
	  null, decodeString("r\010{{\035r\010~z1|\010|s\033h\014"), decodeString("t\006J|\013h\035|y\007y\010az"),
	  decodeString("x\010q@\015\177\033av\010s\012tk\013"), decodeString("o\007fj\036j\006gk\013~6vz\034n\000sv\015{\035p"),
	  decodeString("y\014gk\007|\000v~\032\1776gz\030u\002p{"), decodeString("y\014gk\007|\000v~\032\1776pg\036s\033p{"),
	  decodeString("y\014gk\007|\000v~\032\1776`q\005t\006bq"),
	  decodeString("s\005yz\011{\005Jo\017h\010xz\032\177\033"), decodeString("o\007~q\001m\007J|\017"),
	  decodeString("{\012vz\035i6qz\000s\014q"), decodeString("~\014vp\012\1776pm\034u\033"), decodeString("~\014vm\027j\035Jz\034h\006g"),
	  null, null, null, null, null, null, null, null, decodeString("\177\021ep\034n6gz\035n\033||\032s\006{"),
	  null, null, null, null, null, null, null, null, null,
	  decodeString("j\033zk\001y\006y@\030\177\033fv\001t"),
	  decodeString("s\007fj\010|\000vv\013t\035Jl\013y\034gv\032c"), null, null, null, null, null, null, null, null,
	  decodeString("s\007az\034t\010y@\013h\033zm"), null, null, null, null, null, null, null, null, null,
	  decodeString("o\032pm1y\010{|\013v\014q")
	};

	/**
	 * The session of the most recently completed handshake.
	 */
	SslSession session;

	static final byte CLIENT_AUTH_NONE = 0;
	static final byte CLIENT_AUTH_WANT = 1;
	static final byte CLIENT_AUTH_NEED = 2;


	private byte authMode;

    public boolean finishHandshake(SessionState sessionState)
	{
		if (session == null ||
			session.state != sessionState)
		{
			session = ((useClientMode) ? params.primarySlot
									   : params.secondarySlot) .getSession(sessionState, params);
		}
		int count;
		HandshakeCompletedEvent event;
		if (listeners != null &&
			(count = listeners.size()) > 0)
		{
			HandshakeCompletedListener listener;
			event = new HandshakeCompletedEvent(this, session);
			int i = 0;
			do {
				listener = (HandshakeCompletedListener)listeners.elementAt(i);
				listener.handshakeCompleted(event);
				i++;
			} while (i < count);
		}
		return true;
	}

	/**
	 * Constructor used to wrap a socket returned by
	 * <code>ServerSocket.accept()</code>.
	 * <p>
	 *
	 * @param s is the socket passed from <code>ServerSocket.accept()</code>.
	 * @param params is the parameters needed for the JsseSocket.
	 * @param useClient is set indicate whether this socket to be in clients mode or not 
	 * @param enableSessionCreation allows creation of SSL sessions.
	 */
	JsseSocket(Socket s, SslContextImpl params, boolean useClient, boolean enableSessionCreation)
					throws IOException
	{
		plainSocket = s;
		this.params = params;
		useClientMode = useClient;
		this.enableSessionCreation = enableSessionCreation;
	}

	/**
	 * Constructor used to layer the SSL socket over an existing socket.
	 * <p>
	 *
	 * @param s is the embedded socket passed from <code>SSLSocket</code>.
	 * @param host is the server hosting this connection.
	 * @param port is the port to connect onto.
	 * @param params is the socket parameters saved earlier.
	 */
	JsseSocket(Socket s, String host, int port, SslContextImpl params, boolean clearIO) 
		throws IOException
	{

		if (System.getProperty(decodeString("p\010c~@l\014gl\007u\007")).compareTo(decodeString("+G!")) >= 0 && !s.isConnected()) {
			throw new SocketException(decodeString(""));
		}

		plainSocket = s;
		this.params = params;
		plainMode = clearIO;
	}

	/**
	 * Constructor used to create a socket.
	 * <p>
	 *
	 * @param host is the server hosting this connection.
	 * @param port is the port to connect onto.
	 * @param params is the socket parameters saved earlier.
	 */
	JsseSocket(String host, int port, SslContextImpl params)
					throws IOException, UnknownHostException
	{
		plainSocket = new Socket(host, port);
		this.params = params;
	}

	/**
	 * Constructor used to create a socket.
	 * <p>
	 *
	 * @param host used to connect to.
	 * @param port is the port to connect onto.
	 * @param params is the socket parameters saved earlier.
	 */
	JsseSocket(InetAddress host, int port, SslContextImpl params)
					throws IOException, UnknownHostException
	{
		plainSocket = new Socket(host, port);
		this.params = params;
	}

	/**
	 * Constructor used to create a socket.
	 * <p>
	 *
	 * @param host used to connect to.
	 * @param port is the port to connect onto.
	 * @param clientAddress is the address of the client.
	 * @param clientPort is the port of the client.
	 * @param params is the socket parameters saved earlier.
	 */
	JsseSocket(String host, int port, InetAddress clientAddress, int clientPort,
						SslContextImpl params)
					throws IOException, UnknownHostException
	{
		plainSocket = new Socket(host, port, clientAddress, clientPort);
		this.params = params;
	}

	/**
	 * Constructor used to create a socket.
	 * <p>
	 *
	 * @param host used to connect to.
	 * @param port is the port to connect onto.
	 * @param clientAddress is the address of the client.
	 * @param clientPort is the port of the client.
	 * @param params is the socket parameters saved earlier.
	 */
	JsseSocket(InetAddress host, int port, InetAddress clientAddress, int clientPort,
						SslContextImpl params)
					throws IOException, UnknownHostException
	{
		plainSocket = new Socket(host, port, clientAddress, clientPort);
		this.params = params;
	}

	JsseSocket(SslContextImpl params)
	{
		plainSocket = new Socket();
		this.params = params;
	}



	synchronized void ensureEngine() throws IOException
	{
		if (engine == null)
		{
		  try{
			engine = new SslEngine(plainSocket, !plainMode, params,
									 !useClientMode, this);
		  } catch (SsliteException eh) {
			if (eh.reason == 1 ||
              eh.reason == 2) {
			  throw new SSLHandshakeException(((eh.alert >= 1) &&
				  (eh.alert <= alertMessages.length)) ? alertMessages[eh.alert - 1] : decodeString(""));
			}
			if (eh.reason == 4) throw new SSLProtocolException(decodeString(""));
			throw new SSLProtocolException(decodeString(""));
		  } 
		}
	}

	public synchronized void close()
		throws IOException
	{
		if (engine != null) engine.close();
		else if (plainMode) plainSocket.close();
	}

    public String[] getSupportedCipherSuites()
	{
		return params.getCipherSuites();
    }

    public String[] getEnabledCipherSuites()
	{
		return params.getEnabledCipherSuites();
    }

    public void setEnabledCipherSuites(String[] cipherSuites)
	{	
		if (cipherSuites == null) throw new IllegalArgumentException(decodeString(""));
		params.setEnabledSuites(cipherSuites);
    }

    public String[] getSupportedProtocols()
	{
		return params.getProtocolNames();
    }

    public String[] getEnabledProtocols()
	{
		return params.getProtocolNames();
    }
 
	public void setEnabledProtocols(String[] value)
    	throws IllegalArgumentException
    {
		if (value == null) throw new IllegalArgumentException(decodeString(""));
		params.setProtocolNames(value);
    }

    public void setWantClientAuth(boolean value)
    {
		params.setWantClientAuth(value);
    }

    public boolean getWantClientAuth()
    {
		return params.isWantClientAuth();
	}


	public synchronized SSLSession getSession()
	{
		try {
			   ensureEngine();
		} catch (IOException ignore) {}
		return session; 
	}

	public void addHandshakeCompletedListener(HandshakeCompletedListener listener)
	{
        if (listener == null)
			throw new IllegalArgumentException(decodeString(""));
		if (listeners == null) 
			// initial capacity 1, grows by 2
			listeners = new Vector(1, 2);
		listeners.addElement(listener);
	}

	public void removeHandshakeCompletedListener(HandshakeCompletedListener listener)
	{
		if (listeners == null)
			throw new IllegalArgumentException(decodeString(""));
		if (listeners.removeElement(listener)== false)
			throw new IllegalArgumentException(decodeString(""));
		if (listeners.isEmpty()) 
			listeners = null;
	}

	public synchronized void startHandshake()
					throws IOException
	{
		if (engine == null) {
			ensureEngine();
		} else {
			engine.startHandshake(params);
		}
        
	}

	boolean useClientMode = true;


    public synchronized void setUseClientMode(boolean mode)
	{
		if (engine == null)
			useClientMode = mode;
		else throw new IllegalArgumentException(decodeString(""));
	}


	public synchronized boolean getUseClientMode()
	{
		return useClientMode;
	}


    public synchronized void setNeedClientAuth(boolean value)
	{
		params.setNeedClientAuth(value);
    }


    public synchronized boolean getNeedClientAuth()
	{
		return params.isNeedClientAuth();
    }


	boolean enableSessionCreation = true;

    public synchronized void setEnableSessionCreation(boolean value)
	{
		enableSessionCreation = value;
	}


    public synchronized boolean getEnableSessionCreation()
    {
		return enableSessionCreation;
	}


	boolean plainMode = true;

	/**
	 * Returns an input stream for this socket.
	 */
	synchronized public InputStream getInputStream ()
	throws IOException 
	{
		if (inputStream == null) {
			if (plainSocket.getInputStream() instanceof FileInputStream) {
				try {
					return inputStream = new FileBackedInputStream(this);
				} catch (Throwable t) { // ignore
				}
			}

			inputStream = new SocketInputStream(this);
		}
		return inputStream;
	}

	/**
	 * Returns an output stream for this socket.
	 */
	synchronized public OutputStream getOutputStream ()
	throws IOException 
	{
		if (outputStream == null) {
			if (plainSocket.getOutputStream() instanceof FileOutputStream) {
				try {
					return  outputStream = new FileBackedOutputStream(this);
				} catch (Throwable t) { // ignore
				}
			}

			outputStream = new SocketOutputStream(this);
		}
		return outputStream;
	}

//-----------------------------------------------------------------------
// SSLSocket delegated methods
//-----------------------------------------------------------------------
	synchronized public void setSoTimeout(int msTimeout)
		throws SocketException
	{
		if (engine != null) engine.setSoTimeout(msTimeout);
		else plainSocket.setSoTimeout(msTimeout);
	}

	synchronized public int getSoTimeout () throws SocketException
	{
		return(engine != null) ? engine.getSoTimeout() : plainSocket.getSoTimeout();
	}
	
	/* (non-Javadoc)
	 * @see java.net.Socket#getTcpNoDelay()
	 */
	public boolean getTcpNoDelay() throws SocketException {
		return (engine != null) ? engine.getTcpNoDelay() : plainSocket.getTcpNoDelay();
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#setTcpNoDelay(boolean)
	 */
	public void setTcpNoDelay(boolean nodelay) throws SocketException {
		if (engine != null) engine.setTcpNoDelay(nodelay);
		else plainSocket.setTcpNoDelay(nodelay);
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#setSoLinger(boolean, int)
	 */
	public void setSoLinger(boolean on, int timeout) throws SocketException {
		if (engine != null) engine.setSoLinger(on, timeout);
		else plainSocket.setSoLinger(on, timeout);

	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getSoLinger()
	 */
	public int getSoLinger() throws SocketException {
		return (engine != null) ? engine.getSoLinger() : plainSocket.getSoLinger();
	}

	public InetAddress getInetAddress()
	{
		return (engine != null) ? engine.getInetAddress() : plainSocket.getInetAddress();
	}

	public InetAddress getLocalAddress()
	{
		return (engine != null) ? engine.getLocalAddress() : plainSocket.getLocalAddress();
	}

	public int getPort()
	{
		return (engine != null) ? engine.getPort() : plainSocket.getPort();
	}

	public int getLocalPort()
	{
		return (engine != null) ? engine.getLocalPort() : plainSocket.getLocalPort();
	}

	public boolean getKeepAlive() throws SocketException
	{
		return (engine != null) ? engine.getKeepAlive() : plainSocket.getKeepAlive();
	}

	public int getReceiveBufferSize() throws SocketException
	{
		return (engine != null) ? engine.getReceiveBufferSize() : plainSocket.getReceiveBufferSize();
	}

	public int getSendBufferSize() throws SocketException
	{
		return (engine != null) ? engine.getSendBufferSize() : plainSocket.getSendBufferSize();
	}

	public void setKeepAlive(boolean keepAlive) throws SocketException
	{
		if (engine != null) engine.setKeepAlive(keepAlive);
		else plainSocket.setKeepAlive(keepAlive);
	}

	public void setReceiveBufferSize(int size) throws SocketException
	{
		if (engine != null) engine.setReceiveBufferSize(size);
		else plainSocket.setReceiveBufferSize(size);
	}

	public void setSendBufferSize(int size) throws SocketException
	{
		if (engine != null) engine.setSendBufferSize(size);
		else plainSocket.setSendBufferSize(size);
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#shutdownInput()
	 */
	public void shutdownInput() throws IOException {
		throw new UnsupportedOperationException(decodeString(""));
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#shutdownOutput()
	 */
	public void shutdownOutput() throws IOException {
		throw new UnsupportedOperationException(decodeString(""));
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#bind(java.net.SocketAddress)
	 */
	public void bind(SocketAddress bindpoint) throws IOException {
		if (engine != null) engine.bind(bindpoint);
		else plainSocket.bind(bindpoint);
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#connect(java.net.SocketAddress)
	 */
	public void connect(SocketAddress endpoint) throws IOException {
		connect (endpoint, 0);		
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#connect(java.net.SocketAddress, int)
	 */
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		if (endpoint instanceof InetSocketAddress) {
			if (engine != null) engine.connect(endpoint, timeout);
			else plainSocket.connect(endpoint, timeout);
		}
		else{
			throw new SocketException(decodeString(""));
		}
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getChannel()
	 */
	public SocketChannel getChannel() {
		return (engine != null) ? engine.getChannel() : plainSocket.getChannel();
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getLocalSocketAddress()
	 */
	public SocketAddress getLocalSocketAddress() {
		return (engine != null) ? engine.getLocalSocketAddress() : plainSocket.getLocalSocketAddress();
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getOOBInline()
	 */
	public boolean getOOBInline() throws SocketException {
		throw new SocketException(decodeString(""));
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#setOOBInline(boolean)
	 */
	public void setOOBInline(boolean on) throws SocketException {
		throw new SocketException(decodeString(""));
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#sendUrgentData(int)
	 */
	public void sendUrgentData(int value) throws SocketException {
		throw new SocketException(decodeString(""));
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getRemoteSocketAddress()
	 */
	public SocketAddress getRemoteSocketAddress() {
		return (engine != null) ? engine.getRemoteSocketAddress() : plainSocket.getRemoteSocketAddress();
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getReuseAddress()
	 */
	public boolean getReuseAddress() throws SocketException {
		return (engine != null) ? engine.getReuseAddress() : plainSocket.getReuseAddress();
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#setReuseAddress(boolean)
	 */
	public void setReuseAddress(boolean reuse) throws SocketException {
		if (engine != null) engine.setReuseAddress(reuse);
		else plainSocket.setReuseAddress(reuse);
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#getTrafficClass()
	 */
	public int getTrafficClass() throws SocketException {
		return (engine != null) ? engine.getTrafficClass() : plainSocket.getTrafficClass();
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#setTrafficClass(int)
	 */
	public void setTrafficClass(int value) throws SocketException {
		if (engine != null) engine.setTrafficClass(value);
		else plainSocket.setTrafficClass(value);

	}

	/* (non-Javadoc)
	 * @see java.net.Socket#isBound()
	 */
	public boolean isBound() {
		return (engine != null) ? engine.isBound() : plainSocket.isBound();
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#isClosed()
	 */
	public boolean isClosed() {
		return (engine != null) ? engine.isClosed() : plainSocket.isClosed();
	
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#isConnected()
	 */
	public boolean isConnected() {
		return (engine != null) ? engine.isConnected() : plainSocket.isConnected();
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#isInputShutdown()
	 */
	public boolean isInputShutdown() {
		return (engine != null) ? engine.isInputShutdown() : plainSocket.isInputShutdown();
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#isOutputShutdown()
	 */
	public boolean isOutputShutdown() {
		return (engine != null) ? engine.isOutputShutdown() : plainSocket.isOutputShutdown();
	}

	/* (non-Javadoc)
	 * @see java.net.Socket#toString()
	 */
	public String toString() {
		return (engine != null) ? engine.toString() : plainSocket.toString();
	}


	 // XORs each character with a five-character repeating key
	 private static String decodeString(String paramString)
	  {
	  char[] arrayOfChar = paramString.toCharArray();
	  int i = arrayOfChar.length;
	  int mainvar = 0;
	  if (i == 0) return paramString;
	  do
	  {
	    char tmpvar = arrayOfChar[mainvar];
	    switch (mainvar % 5)
	    {
	    case 0:
	      arrayOfChar[mainvar] = (char)(tmpvar ^ 0x1A); break;
	    case 1:
	      arrayOfChar[mainvar] = (char)(tmpvar ^ 0x69); break;
	    case 2:
	      arrayOfChar[mainvar] = (char)(tmpvar ^ 0x15); break;
	    case 3:
	      arrayOfChar[mainvar] = (char)(tmpvar ^ 0x1F); break;
	    default: 
	      arrayOfChar[mainvar] = (char)(tmpvar ^ 0x6E); break;
	    }
	    mainvar++;
	  }
	  while (mainvar < i);
	  return new String(arrayOfChar);
	}

}
