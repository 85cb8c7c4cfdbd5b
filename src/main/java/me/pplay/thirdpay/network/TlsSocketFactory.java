/*
 * Socket factory for HttpClient's https scheme that builds its sockets from one lazily created TLS
 * SSLContext. Plain connects go through connectSocket and layered ones through createSocket with
 * an existing socket; both check the host name with the browser-compatible verifier before
 * returning. Every instance compares equal to every other and reports itself as secure.
 */
package me.pplay.thirdpay.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TlsSocketFactory implements LayeredSocketFactory, SocketFactory {
    private SSLContext sslContext = null;

    private static SSLContext createTlsContext() throws IOException {
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // Null arguments make the context use the default key managers, trust managers and
            // random source; any setup failure is rethrown as an IOException that carries only the
            // message.
            sslcontext.init(null, null, null);
            return sslcontext;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }
    
    private SSLContext getSslContext() throws IOException
    {
        // Created on first use and reused for every later socket from this instance.
        if (sslContext == null)
        {
            sslContext = createTlsContext();
        }
        return sslContext;
    }
	
    @Override
    public Socket connectSocket(Socket socket, String host, 
        int port, InetAddress localAddress, int localPort, HttpParams params)
        throws IOException
    {
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A socket supplied by the caller is used as is; otherwise a new unconnected SSL socket is
        // created.
        SSLSocket sslsock = (SSLSocket) ((socket != null) ? socket : createSocket());
        if ((localAddress != null) || (localPort > 0))
        {    
            // A local address given with a negative port binds to port 0, so the system picks the
            // port.
            if (localPort < 0) {
                localPort = 0;
            }
            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslsock.bind(isa);
        }

        sslsock.connect(remoteAddress, connTimeout);
        sslsock.setSoTimeout(soTimeout);
        // The check runs only after connecting, so a name mismatch closes the connected socket and
        // throws.
        verifyHost(host, sslsock);
        return sslsock;
    }

    private static void verifyHost(String host, SSLSocket sslsock) throws IOException
    {
        try {
            SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, sslsock);
        } catch (IOException e) {
            try {
                sslsock.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        return ((obj != null) && obj.getClass().equals(TlsSocketFactory.class));
    }

    @Override
    public int hashCode()
    {
        return TlsSocketFactory.class.hashCode();
    }

    @Override
    public Socket createSocket() throws IOException
    {
        return getSslContext().getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {        
        SSLSocket sslsock = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
        verifyHost(host, sslsock);
        return sslsock;
    }

    @Override
    public boolean isSecure(Socket socket)
    {
        return true;
    }	
}
