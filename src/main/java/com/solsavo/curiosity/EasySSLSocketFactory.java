/*
 * Apache HttpClient uses it through LayeredSocketFactory: connectSocket connects a given or new
 * TLS socket with the timeouts from the params, and the four-argument createSocket layers TLS over
 * a socket that is already connected. Every TLS socket comes from one SSLContext made on first use
 * under the object's lock, with EasyX509TrustManager as its only trust manager.
 */
package com.solsavo.curiosity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The "https" scheme's socket factory for EasyWebService: TLS sockets whose server certificates
 * EasyX509TrustManager checks. The SSL context is made on first use, so the constructor throws
 * nothing.
 */
public class EasySSLSocketFactory implements LayeredSocketFactory
{
	private SSLContext sslContext = null;

	private synchronized SSLSocketFactory getSSLSocketFactory() throws IOException
	{
		if (sslContext == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				// Null key managers mean no client certificate is offered, and a null random
				// source means the default SecureRandom.
				context.init(null, new TrustManager[] { new EasyX509TrustManager(null) }, null);
				sslContext = context;
			} catch (GeneralSecurityException e) {
				// The IOException wraps setup failures because it is the only checked exception
				// these methods declare; sslContext stays null, so the next call tries again.
				throw new IOException(e);
			}
		}
		return sslContext.getSocketFactory();
	}

	@Override
	public Socket createSocket() throws IOException
	{
		return getSSLSocketFactory().createSocket();
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException
	{
		Socket socket = (sock != null) ? sock : createSocket();
		// A local bind happens only when an address or a positive port is given; port 0 lets the
		// system choose.
		if (localAddress != null || localPort > 0)
			socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		// Connect timeout and read timeout both come from the HTTP params, and for sockets 0 means
		// no limit.
		socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return socket;
	}

	@Override
	public boolean isSecure(Socket sock)
	{
		return true;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		return getSSLSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
