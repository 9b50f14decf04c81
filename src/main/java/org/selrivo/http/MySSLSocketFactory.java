/*
 * Apache HttpClient socket factory for https. Its sockets come from its own TLS SSLContext, built
 * with the platform's default trust managers, and it checks the host name on sockets layered over
 * an existing connection.
 */
package org.selrivo.http;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * 按系统信任的证书校验服务器的 SSLSocketFactory (https 用)
 */
public class MySSLSocketFactory extends SSLSocketFactory {
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Passing null loads the system's default trust store, so certificates are checked against
		// the device's installed roots.
		tmf.init((KeyStore) null);

		sslContext.init(null, tmf.getTrustManagers(), null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		Socket s = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// The inherited verifier throws when the certificate does not match host, so the caller
		// never receives a socket whose certificate fails that check.
		getHostnameVerifier().verify(host, (SSLSocket) s);
		return s;
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
