/*
 * Supplies sockets to commons-httpclient for https. Each createSocket opens a TCP connection,
 * either straight to the host or through an HTTP proxy tunnel, then wraps it in TLS that presents
 * the given client certificate and trusts only the certificates in the cacerts file. The
 * constructor takes the key pair, setFileCacerts must be called before the first socket, and
 * setDadosProxy is needed only when a proxy is used. A new SSLContext is built for every socket,
 * so the cacerts file is read again each time.
 */
package brilaBex;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

import biz.source_code.base64Coder.Base64Coder;

//Fábrica de sockets SSL: apresenta o certificado do cliente e confia apenas nos servidores do arquivo cacerts
public class SocketFactoryDinamico implements ProtocolSocketFactory {

	/**
	 * Serves both as the password of the cacerts store and as the key password in the in-memory
	 * client store; setKeyEntry and kmf.init must use the same value.
	 */
	private static final char[] SENHA_CACERTS = "changeit".toCharArray();
	private X509Certificate certificate;
	private PrivateKey privateKey;
	private String fileCacerts;

	/**
	 * Only UsaProxy equal to "S" turns tunnelling on; null or any other value connects directly.
	 */
	private String UsaProxy = null;
	private String ServerProxy = null;
	private String PortaProxy = null;
	private String UserProxy = null;
	private String SenhaProxy = null;

	public SocketFactoryDinamico(X509Certificate certificate, PrivateKey privateKey) {
		this.certificate = certificate;
		this.privateKey = privateKey;
	}

	public void setFileCacerts(String fileCacerts) {
		this.fileCacerts = fileCacerts;
	}

	public void setDadosProxy(String UtilizaProxy,String Server,String Porta,String User, String Senha) {
		UsaProxy = UtilizaProxy;
		ServerProxy = Server;
		PortaProxy = Porta;
		UserProxy = User;
		SenhaProxy = Senha;
	}

	private SSLContext criaSSLContext() throws IOException {
		try {
			KeyStore ksCliente = KeyStore.getInstance("JKS");
			// load(null, null) creates an empty store that holds just the client key and its
			// certificate.
			ksCliente.load(null, null);
			ksCliente.setKeyEntry("cliente", privateKey, SENHA_CACERTS, new Certificate[] { certificate });
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ksCliente, SENHA_CACERTS);

			KeyStore ksCacerts = KeyStore.getInstance("JKS");
			// A missing cacerts file, or a wrong store password, fails here with an IOException.
			InputStream entrada = new FileInputStream(fileCacerts);
			try {
				ksCacerts.load(entrada, SENHA_CACERTS);
			} finally {
				entrada.close();
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The JDK default trust store is not consulted, so a server must chain to an entry of
			// this file.
			tmf.init(ksCacerts);

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			return sslContext;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		// Without params the timeout is 0, which Socket.connect treats as no limit.
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		Socket socket = new Socket();

		if ("S".equals(UsaProxy)) {
			// Through the proxy, localAddress and localPort are ignored. A non-numeric PortaProxy
			// throws NumberFormatException.
			socket.connect(new InetSocketAddress(ServerProxy, Integer.parseInt(PortaProxy)), timeout);
			abreTunelProxy(socket, host, port);
		} else {
			// bind(null) lets the system choose the local address and port.
			socket.bind(localAddress == null ? null : new InetSocketAddress(localAddress, localPort));
			socket.connect(new InetSocketAddress(host, port), timeout);
		}
		// TLS runs over the socket that is already connected or tunnelled. With autoClose true,
		// closing the TLS socket also closes it, and host is given to the handshake as the peer
		// host.
		return criaSSLContext().getSocketFactory().createSocket(socket, host, port, true);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		// Both short forms delegate with null params, so connect runs without a timeout.
		return createSocket(host, port, localAddress, localPort, null);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return createSocket(host, port, null, 0, null);
	}

	//Pede ao proxy um túnel (CONNECT) até o servidor e exige a resposta 200
	private void abreTunelProxy(Socket socket, String host, int port) throws IOException {
		// For example, host h and port 443 give "CONNECT h:443 HTTP/1.1" and "Host: h:443". The
		// extra CRLF added on write ends the header block.
		String pedido = "CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n";
		// Credentials are sent only for a non-empty user. The password is joined as is, so a null
		// SenhaProxy becomes the text "null".
		if (UserProxy != null && !UserProxy.isEmpty()) {
			pedido += "Proxy-Authorization: Basic " + Base64Coder.encodeString(UserProxy + ":" + SenhaProxy) + "\r\n";
		}
		OutputStream saida = socket.getOutputStream();
		saida.write((pedido + "\r\n").getBytes("ISO-8859-1"));
		saida.flush();

		//Lê o cabeçalho da resposta byte a byte, para não consumir o início do TLS
		InputStream entrada = socket.getInputStream();
		StringBuilder resposta = new StringBuilder();
		int b;
		// The loop stops at the blank line or at end of stream. The check runs before each read,
		// so no byte after the headers is consumed.
		while (!resposta.toString().endsWith("\r\n\r\n") && (b = entrada.read()) != -1) {
			resposta.append((char) b);
		}
		// For example, "HTTP/1.1 407 Proxy Authentication Required" yields "407" and is rejected
		// with that status line in the message. An empty reply splits to one empty part and is
		// rejected too.
		String statusLine = resposta.toString().split("\r\n")[0];
		String[] partes = statusLine.split(" ");
		if (partes.length < 2 || !partes[1].equals("200")) {
			socket.close();
			throw new IOException("Proxy recusou o túnel para " + host + ":" + port + " - " + statusLine);
		}
	}
}
