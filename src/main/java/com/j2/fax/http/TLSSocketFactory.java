/*
 * Wraps the platform's default SSL socket factory for Apache HttpClient, and every socket it hands
 * out passes through enableTls first. createSocket() gives an unconnected socket, which
 * connectSocket then binds, connects and gives a read timeout. The layered createSocket wraps a
 * socket that is already connected. Both connecting paths end in verifyHost, which forces the
 * handshake and checks the host before the socket is returned.
 */
package com.j2.fax.http;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTPS socket factory for devices before Lollipop, whose sockets have only TLS 1.0 enabled
 * although they support TLS 1.1 and 1.2: every socket gets TLS 1.1 and 1.2 switched on. The
 * certificate and host name are checked as by the platform's default HTTPS connection.
 */
public class TLSSocketFactory implements LayeredSocketFactory {

    private static final List<String> MODERN_PROTOCOLS = Arrays.asList("TLSv1.1", "TLSv1.2");

    private final SSLSocketFactory delegate = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Override
    public Socket createSocket() throws IOException {
        return enableTls(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Wraps a socket that is already connected, such as a proxy tunnel, and handshakes it at
        // once.
        SSLSocket sslSocket = (SSLSocket) enableTls(delegate.createSocket(socket, host, port, autoClose));
        verifyHost(sslSocket, host);
        return sslSocket;
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
                                HttpParams params) throws IOException {
        // A socket passed in by the caller must be an SSLSocket, or this cast throws
        // ClassCastException.
        SSLSocket sslSocket = (SSLSocket) (sock != null ? sock : createSocket());
        if (localAddress != null || localPort > 0) {
            // Binds only when a local address or port is given; a negative port is clamped to 0,
            // so the system picks one.
            sslSocket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        try {
            sslSocket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        } catch (SocketTimeoutException e) {
            // Rethrown as HttpClient's ConnectTimeoutException so the client reports a connect
            // timeout rather than a read timeout.
            throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
        }
        // Set before verifyHost, so the reads of the handshake are bounded by this timeout too.
        sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        verifyHost(sslSocket, host);
        return sslSocket;
    }

    @Override
    public boolean isSecure(Socket sock) {
        return sock instanceof SSLSocket && !sock.isClosed();
    }

    private static Socket enableTls(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
            List<String> enabled = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
            for (String protocol : MODERN_PROTOCOLS) {
                if (supported.contains(protocol) && !enabled.contains(protocol)) {
                    enabled.add(protocol);
                }
            }
            // Example: only TLSv1 enabled, with TLSv1.1 and TLSv1.2 supported, becomes TLSv1,
            // TLSv1.1, TLSv1.2; protocols already on stay, and a non-SSL socket is returned
            // untouched.
            sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
        }
        return socket;
    }

    private static void verifyHost(SSLSocket socket, String host) throws IOException {
        // An explicit handshake makes a failure throw here rather than leave getSession holding an
        // invalid session.
        socket.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
            socket.close();
            throw new SSLException("Certificate does not match host " + host);
        }
    }
}
