/*
 * Serves one accepted TCP connection on its own thread. The constructor registers the handler with
 * the server and starts the thread. The thread's run wraps the socket in a server-side SSL socket,
 * trying the server's private keys with their certificate chains in order, then starts a session
 * and processes requests in a loop, stamping the activity time after each one. Every caught
 * failure, and any outside call to stopConnection, clears the thread field, which ends the loop,
 * closes the socket and removes the handler from the server.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.socket.SSLHelper;

import java.io.IOException;
import java.net.Socket;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class ConnectionHandler implements Runnable {

	private SSLSocket sslSocket;
	private Socket socket;
	private Thread thread;
	/**
	 * Read and written only under the instance lock. It starts at construction time, so a handler
	 * that never finishes its handshake still has a stamp.
	 */
	private long lastActivityMillis;

	final Adsap2Server server;

	/**
	 * Built once at class load by passing each literal through prepareChars and then decodeString;
	 * index 2 is the first argument of every Trace call here.
	 */
	private static final String[] strings = { decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")), decodeString(prepareChars("")),
			decodeString(prepareChars("")) };

	/**
	 * @param serverIn
	 *            the adsap server
	 * @param socketIn
	 *            a tcp socket
	 */
	public ConnectionHandler(Adsap2Server serverIn, Socket socketIn) {
		this.server = serverIn;
		this.sslSocket = null;
		this.socket = null;
		this.thread = null;
		this.lastActivityMillis = System.currentTimeMillis();

		this.socket = socketIn;
		// Registration comes before the thread starts, so the server knows the handler before run
		// can call stopConnection and remove it.
		server.addConnection(this);
		startThread();
	}

	/**
	 * Get the last time activity was performed over this connection.
	 * 
	 * @return System.currentMillis() stamp of the last activity
	 */
	public synchronized long getLastActivityTime() {
		return (lastActivityMillis);
	}

	/**
	 * Set the last activiy time to now.
	 */
	private synchronized void touch() {
		this.lastActivityMillis = System.currentTimeMillis();
	}

	/**
	 * starts a thread to run on the new tcp connection
	 */
	private void startThread() {
		if (this.thread != null) {
			Trace.logError(strings[2], strings[1]);
			return;
		}
		this.thread = new Thread(this, strings[0] + socket.getInetAddress().getHostAddress() + ""
				+ socket.getPort() + ""); //$NON-NLS-1$
		this.thread.start();
	}

	/**
	 * Stops the thread, closes the open socket and removes this connection from the server. If the thread was not running does
	 * nothing
	 */
	public void stopConnection() {
		if (this.thread == null) {
			Trace.logInfo(strings[2], strings[4]);
			return;
		}
		Thread oldThread = this.thread;
		// Clearing the field first is what ends run: both the handshake block and the request loop
		// continue only while this field equals the current thread. A repeat call finds null and
		// only logs.
		this.thread = null;

		if (oldThread != null) {
			oldThread.interrupt();
		}

		// the ssl socket is created with autoClose, so closing it also closes the tcp socket
		if (sslSocket != null) {
			try {
				sslSocket.close();
			} catch (IOException e) {
				Trace.logError(strings[2], strings[3], e);
			}
		} else if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Trace.logError(strings[2], strings[5], e);
			}
		}
		sslSocket = null;
		socket = null;
		this.server.removeConnection(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		Adsap2Session conn = null;

		// loop to try all the keys/certs until one works
		if (thread == Thread.currentThread()) {
			String remoteAddress = socket.getInetAddress().getHostAddress();
			X509Certificate[] trustedCerts = this.server.requestHandler.getCertificates(remoteAddress);
			for (int i = 0; i < Adsap2Server.getPrivateKeys(server).size(); i++) {
				try {
					SSLSocketFactory ssf = SSLHelper.getSSLSocketFactory((PrivateKey) Adsap2Server
							.getPrivateKeys(server).get(i), (X509Certificate[]) Adsap2Server
							.getCertificateChains(server).get(i), trustedCerts);
					// The final true is autoClose, so closing the SSL socket also closes the
					// wrapped TCP socket.
					sslSocket = (SSLSocket) ssf.createSocket(socket, remoteAddress, socket.getPort(),
							true);
					break;
				} catch (IOException e) {
					Trace.logError(strings[2], strings[10] + i, e);
					continue;
				}
			}
			if (sslSocket == null) {
				Trace.logError(strings[2], strings[7]);
				stopConnection();
				return;
			}
			// Once the socket is wrapped, it is dropped so that stopConnection closes only the SSL
			// socket.
			socket = null;
			this.sslSocket.setEnabledCipherSuites(Adsap2Server.getCiphers(server));
			this.sslSocket.setEnableSessionCreation(true);
			this.sslSocket.setNeedClientAuth(true);
			this.sslSocket.setUseClientMode(false);

			try {
				Trace.logInfo(strings[2], strings[13]);
				conn = new Adsap2Session(sslSocket);
				conn.startSession();
			} catch (Exception e) {
				Trace.logError(strings[2], strings[6], e);
				stopConnection();
				return;
			}
		}
		touch();
		while (thread == Thread.currentThread()) {
			Trace.logInfo(strings[2], strings[12]);
			try {
				// Handles one request; touch follows only on success, since each caught failure
				// stops the connection and returns.
				conn.processRequest(this.server.requestHandler);
				touch();
			} catch (ExceptionRequestFailed e) {
				Trace.logError(strings[2], strings[9], e);
				stopConnection();
				return;
			} catch (ExceptionNotSupported e) {
				Trace.logError(strings[2], strings[11], e);
				stopConnection();
				return;
			} catch (IOException e) {
				Trace.logError(strings[2], strings[8], e);
				stopConnection();
				return;
			}
		}
	}

	/**
	 * A one-character input is XORed here and again in decodeString; longer inputs pass through
	 * unchanged.
	 */
	private static char[] prepareChars(String value) {
		char[] charArray = value.toCharArray();
		if(charArray.length == 1) {
			charArray[0] = (char) (charArray[0] ^ 30);
		}
		return charArray;
	}
	
	private static String decodeString(char[] messageArray) {
		for (int i = 0; i < messageArray.length; i++) {
			int encodeKey;
			// The key repeats every five characters, so indexes 1 and 6 use the same key.
			switch(i%5) {
			case 0:
				encodeKey = 52;
				break;
			case 1:
				encodeKey = 95;
				break;
			case 2:
				encodeKey = 48;
				break;
			case 3:
				encodeKey = 34;
				break;
			default:
				encodeKey = 30;
				break;
			}
			messageArray[i] = (char) (messageArray[i] ^ encodeKey);
		}
		// Interning returns the pooled instance for equal text.
		return new String(messageArray).intern();
	}
}
