// SefazSimulador - stand-in do proxy HTTP e dos web services da SEFAZ (Ambiente Nacional), para rodar e testar o
// MainManifest numa maquina sem eles (so JDK). Na raiz do projeto: java stubs/SefazSimulador.java <porta> [<usuario> <senha>]
// Usa stubs/sefaz.p12 (senha changeit), as NF-e de stubs/nfe/ e guarda os eventos em memoria.

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.*;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import javax.net.ssl.*;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class SefazSimulador {

	static final String NFE = "http://www.portalfiscal.inf.br/nfe";
	static final String VER_APLIC = "SefazSimulador_1.00";
	static final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	static final List<Element> notas = new ArrayList<>(); // nfeProc de stubs/nfe, NSU = posicao + 1
	static final Map<String, String> procNFe = new HashMap<>(); // chave -> texto do nfeProc
	static final Set<String> eventos = new HashSet<>(); // tpEvento + chave registrados
	static final Map<String, String> motivos = Map.of("128", "Lote de Evento Processado",
			"135", "Evento registrado e vinculado a NF-e", "137", "Nenhum documento localizado para o Destinat\u00e1rio",
			"138", "Documento localizado para o Destinat\u00e1rio", "139", "Pedido de Download processado",
			"140", "Download disponibilizado", "217", "Rejei\u00e7\u00e3o: NF-e n\u00e3o consta na base de dados da SEFAZ",
			"297", "Rejei\u00e7\u00e3o: Assinatura difere do calculado", "573", "Rejei\u00e7\u00e3o: Duplicidade de evento",
			"633", "Rejei\u00e7\u00e3o: NF-e indispon\u00edvel para download devido a aus\u00eancia de Manifesta\u00e7\u00e3o do Destinat\u00e1rio");

	public static void main(String[] args) throws Exception {
		dbf.setNamespaceAware(true);
		File[] arquivos = new File("stubs/nfe").listFiles();
		Arrays.sort(arquivos);
		for (File arquivo : arquivos) {
			Element nota = dbf.newDocumentBuilder().parse(arquivo).getDocumentElement();
			notas.add(nota);
			procNFe.put(valor(nota, "chNFe"), new String(Files.readAllBytes(arquivo.toPath()), "UTF-8").replaceFirst("^<\\?xml[^>]*>", "").trim());
		}

		char[] senha = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream("stubs/sefaz.p12"), senha);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, senha);
		// A client certificate is demanded through setNeedClientAuth, but this trust manager
		// accepts any certificate, whereas the real services accept only certificates issued under
		// ICP-Brasil.
		TrustManager aceitaTodos = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) {}
			public void checkServerTrusted(X509Certificate[] c, String a) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), new TrustManager[] { aceitaTodos }, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			public void configure(HttpsParameters params) {
				SSLParameters sslParams = ssl.getDefaultSSLParameters();
				sslParams.setNeedClientAuth(true);
				params.setSSLParameters(sslParams);
			}
		});
		https.createContext("/", SefazSimulador::atende);
		https.start();

		int portaHttps = https.getAddress().getPort();
		String autorizacao = args.length > 2 ? "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes("UTF-8")) : null;
		ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("SefazSimulador - proxy em 127.0.0.1:" + args[0]);
		while (true) {
			Socket cliente = proxy.accept();
			new Thread(() -> tunel(cliente, portaHttps, autorizacao)).start();
		}
	}

	//Proxy: le o pedido CONNECT, confere a autorizacao e liga o cliente ao HTTPS do simulador
	static void tunel(Socket cliente, int portaHttps, String autorizacao) {
		try {
			InputStream entrada = cliente.getInputStream();
			StringBuilder pedido = new StringBuilder();
			int b;
			while (!pedido.toString().endsWith("\r\n\r\n") && (b = entrada.read()) != -1) {
				pedido.append((char) b);
			}
			String recusa = !pedido.toString().startsWith("CONNECT ") ? "405 Method Not Allowed"
					: autorizacao != null && !pedido.toString().contains("\r\nProxy-Authorization: " + autorizacao + "\r\n") ? "407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"" : null;
			if (recusa != null) {
				cliente.getOutputStream().write(("HTTP/1.1 " + recusa + "\r\n\r\n").getBytes("ISO-8859-1"));
				cliente.close();
				return;
			}
			Socket servidor = new Socket("127.0.0.1", portaHttps);
			cliente.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
			new Thread(() -> copia(servidor, cliente)).start();
			copia(cliente, servidor);
		} catch (IOException e) {
			System.out.println("SefazSimulador - proxy: " + e);
		}
	}

	static void copia(Socket de, Socket para) {
		try {
			de.getInputStream().transferTo(para.getOutputStream());
		} catch (IOException e) {
		} finally {
			try { de.close(); para.close(); } catch (IOException e) {}
		}
	}

	//HTTPS: SOAP 1.2, o pedido vem dentro de nfeDadosMsg e volta em <operacao>Result no namespace do servico
	static void atende(HttpExchange troca) throws IOException {
		String corpo;
		int status = 200;
		try {
			Element dados = (Element) dbf.newDocumentBuilder().parse(troca.getRequestBody()).getElementsByTagNameNS("*", "nfeDadosMsg").item(0);
			Node pedido = dados.getFirstChild();
			while (pedido.getNodeType() != Node.ELEMENT_NODE) {
				pedido = pedido.getNextSibling();
			}
			String nome = pedido.getLocalName();
			String operacao = nome.equals("consNFeDest") ? "nfeConsultaNFDest" : nome.equals("envEvento") ? "nfeRecepcaoEvento" : "nfeDownloadNF";
			String resposta = nome.equals("consNFeDest") ? consulta((Element) pedido) : nome.equals("envEvento") ? evento((Element) pedido) : download((Element) pedido);
			corpo = "<" + operacao + "Result xmlns=\"" + dados.getNamespaceURI() + "\">" + resposta + "</" + operacao + "Result>";
		} catch (Exception e) {
			status = 500;
			corpo = "<soap12:Fault><soap12:Code><soap12:Value>soap12:Receiver</soap12:Value></soap12:Code><soap12:Reason>"
					+ tag("soap12:Text", e.toString()) + "</soap12:Reason></soap12:Fault>";
		}
		byte[] saida = ("<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>" + corpo
				+ "</soap12:Body></soap12:Envelope>").getBytes("UTF-8");
		troca.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		troca.sendResponseHeaders(status, saida.length);
		troca.getResponseBody().write(saida);
		troca.close();
	}

	static String consulta(Element pedido) {
		long ultNSU = Long.parseLong(valor(pedido, "ultNSU"));
		long maiorNSU = ultNSU;
		StringBuilder rets = new StringBuilder();
		for (int i = 0; i < notas.size(); i++) {
			Element nota = notas.get(i);
			Element emit = (Element) nota.getElementsByTagNameNS(NFE, "emit").item(0);
			Element dest = (Element) nota.getElementsByTagNameNS(NFE, "dest").item(0);
			boolean ciencia = eventos.contains("210210" + valor(nota, "chNFe"));
			if (i + 1 <= ultNSU || !valor(dest, "CNPJ").equals(valor(pedido, "CNPJ")) || (ciencia && valor(pedido, "indNFe").equals("2"))) {
				continue;
			}
			maiorNSU = i + 1;
			rets.append("<ret><resNFe NSU=\"" + maiorNSU + "\">" + campos(nota, "chNFe") + campos(emit, "CNPJ", "xNome", "IE")
					+ campos(nota, "dEmi", "tpNF", "vNF", "digVal", "dhRecbto") + tag("cSitNFe", valor(nota, "cStat").equals("100") ? "1" : "2")
					+ tag("cSitConf", ciencia ? "4" : "0") + "</resNFe></ret>");
		}
		String cStat = rets.length() > 0 ? "138" : "137";
		return "<retConsNFeDest xmlns=\"" + NFE + "\" versao=\"1.01\">" + campos(pedido, "tpAmb") + tag("verAplic", VER_APLIC) + tag("cStat", cStat)
				+ tag("xMotivo", motivos.get(cStat)) + tag("dhResp", agora()) + tag("indCont", "0") + tag("ultNSU", "" + maiorNSU)
				+ rets + "</retConsNFeDest>";
	}

	static String evento(Element pedido) throws Exception {
		//Copia o envEvento para um documento proprio, como foi assinado (sem os namespaces do envelope SOAP)
		Document lote = dbf.newDocumentBuilder().newDocument();
		lote.appendChild(lote.importNode(pedido, true));
		NodeList lista = lote.getElementsByTagNameNS(NFE, "evento");
		StringBuilder rets = new StringBuilder();
		for (int i = 0; i < lista.getLength(); i++) {
			Element evento = (Element) lista.item(i);
			Element infEvento = (Element) evento.getElementsByTagNameNS(NFE, "infEvento").item(0);
			String registro = valor(infEvento, "tpEvento") + valor(infEvento, "chNFe");
			String cStat = !assinaturaValida(evento, infEvento) ? "297" : !procNFe.containsKey(valor(infEvento, "chNFe")) ? "217"
					: eventos.contains(registro) ? "573" : "135";
			String nProt = "";
			if (cStat.equals("135")) {
				eventos.add(registro);
				nProt = tag("nProt", String.format("891%012d", eventos.size()));
			}
			rets.append("<retEvento versao=\"1.00\"><infEvento>" + campos(infEvento, "tpAmb") + tag("verAplic", VER_APLIC) + campos(infEvento, "cOrgao")
					+ tag("cStat", cStat) + tag("xMotivo", motivos.get(cStat)) + campos(infEvento, "chNFe", "tpEvento", "nSeqEvento")
					+ tag("dhRegEvento", agora()) + nProt + "</infEvento></retEvento>");
		}
		return "<retEnvEvento xmlns=\"" + NFE + "\" versao=\"1.00\">" + campos(pedido, "idLote", "tpAmb") + tag("verAplic", VER_APLIC)
				+ campos(pedido, "cOrgao") + tag("cStat", "128") + tag("xMotivo", motivos.get("128")) + rets + "</retEnvEvento>";
	}

	//Confere a assinatura do evento com o certificado que vem no seu KeyInfo
	static boolean assinaturaValida(Element evento, Element infEvento) {
		try {
			infEvento.setIdAttribute("Id", true);
			Element assinatura = (Element) evento.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
			String certificado = assinatura.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(certificado)));
			DOMValidateContext contexto = new DOMValidateContext(cert.getPublicKey(), assinatura);
			contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto);
		} catch (Exception e) {
			return false;
		}
	}

	static String download(Element pedido) {
		String chave = valor(pedido, "chNFe");
		String cStat = !procNFe.containsKey(chave) ? "217" : !eventos.contains("210210" + chave) ? "633" : "140";
		return "<retDownloadNFe xmlns=\"" + NFE + "\" versao=\"1.00\">" + campos(pedido, "tpAmb") + tag("verAplic", VER_APLIC) + tag("cStat", "139")
				+ tag("xMotivo", motivos.get("139")) + tag("dhResp", agora()) + "<retNFe>" + tag("chNFe", chave) + tag("cStat", cStat)
				+ tag("xMotivo", motivos.get(cStat)) + (cStat.equals("140") ? "<procNFe>" + procNFe.get(chave) + "</procNFe>" : "") + "</retNFe></retDownloadNFe>";
	}

	static String valor(Element origem, String nome) {
		return origem.getElementsByTagNameNS(NFE, nome).item(0).getTextContent();
	}

	static String campos(Element origem, String... nomes) {
		String xml = "";
		for (String nome : nomes) {
			xml += tag(nome, valor(origem, nome));
		}
		return xml;
	}

	static String tag(String nome, String valor) {
		return "<" + nome + ">" + valor.replace("&", "&amp;").replace("<", "&lt;") + "</" + nome + ">";
	}

	static String agora() {
		return OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
	}
}
