/*
 * Queries the national NF-e service for notes addressed to a CNPJ, over TLS with the client's
 * PKCS#12 certificate. Static setters fill shared fields (environment, certificate, config folder,
 * proxy, CNPJ, NSU, query type, state code), and all of them must run before ConsultaDocumentos,
 * which ignores its argument. The method loads and checks the certificate, registers
 * SocketFactoryDinamico for https, builds consNFeDest and sends it through NFeConsultaDestStub. It
 * returns the reply XML as text, or the string "Error" after logging through PrintLogManifest.
 */
package brilaBex;

import br.inf.portalfiscal.www.nfe.wsdl.nfeconsultadest.NFeConsultaDestStub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;

public class ConsultaDestinadas {

	private static int SSL_PORT = 443;
	private static String pIdCliente, cPastaConfig, senhaDoCertificadoDoCliente, caminhoDoCertificadoDoCliente;
	private static String UFIBGE;
	private static Integer indTipoAmbiente, indTipoConsulta;
	private static Long numUltNSU;

	/**
	 * These are passed on to the socket factory only when UsaProxy is exactly "S".
	 */
	private static String UsaProxy = null;
	private static String ServerProxy = null;
	private static String PortaProxy = null;
	private static String UserProxy = null;
	private static String SenhaProxy = null;

	public static void setDadosProxy(String UtilizaProxy,String Server,String Porta,String User, String Senha) {
		UsaProxy = UtilizaProxy;
		ServerProxy = Server;
		PortaProxy = Porta;
		UserProxy = User;
		SenhaProxy = Senha;
	}

	public static void setSIdCliente(String Chave) {
		pIdCliente = Chave;
	}

	public static void setPastaConfig(String Chave) {
		cPastaConfig = Chave;
	}

	public static void setSenhaCertificado(String Chave) {
		senhaDoCertificadoDoCliente = Chave;
	}

	public static void setCaminhoCertificado(String Chave) {
		caminhoDoCertificadoDoCliente = Chave;
	}

	public static void setTipoConsult(Integer Chave) {
		indTipoConsulta = Chave;
	}

	public static void setNSU(Long Chave) {
		numUltNSU = Chave;
	}

	public static void setUFIBGE(String Chave) {
		UFIBGE = Chave;
	}

	public static void setAmbiente(Integer Chave) {
		indTipoAmbiente = Chave;
	}

	public static String ConsultaDocumentos(String args[]) throws IOException {

		try {
			// indTipoAmbiente 1 selects the homologation host and tpAmb 2 below; any other value
			// selects production with tpAmb 1. A null value fails on unboxing and ends in the
			// outer catch as "Error".
			String urlAdress = null;

			// A consulta de NF-e destinadas é feita no Ambiente Nacional
			if (indTipoAmbiente == 1) {
				urlAdress = "https://hom.nfe.fazenda.gov.br/NFeConsultaDest/NFeConsultaDest.asmx";
			}else {
				urlAdress = "https://www.nfe.fazenda.gov.br/NFeConsultaDest/NFeConsultaDest.asmx";
			}

			// A missing file throws FileNotFoundException here, outside the inner try. It is
			// therefore logged by the outer catch through its toString, which begins
			// "java.io.FileNotFoundException".
			InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);

			KeyStore ks = KeyStore.getInstance("pkcs12");
			try {
				// A wrong password and an unreadable PKCS#12 file both raise IOException here, so
				// both get the same log text and result.
				ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
			}catch (IOException e) {
				PrintLogManifest.GeraLog("Consulta Documentos - Senha do Certificado Digital esta incorreta ou Certificado inválido.");
				return "Error";
			}

			// Takes the first alias holding a private key. If none does, the last alias listed is
			// used.
			String alias = "";
			for (Enumeration<String> aliasesEnum = ks.aliases(); aliasesEnum.hasMoreElements();) {
				alias = aliasesEnum.nextElement();
				if (ks.isKeyEntry(alias))
					break;
			}
			X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
			PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());

			try {
				// Only expiry gets its own message. A certificate that is not yet valid throws
				// CertificateNotYetValidException, which reaches the outer catch instead.
				certificate.checkValidity();
			} catch (CertificateExpiredException e) {
				PrintLogManifest.GeraLog(" Consulta Documentos - Certificado Expirado!");
				return "Error";
			}

			SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);
			// The server certificates that TLS accepts come only from NFeCacertsAll in the config
			// folder.
			socketFactoryDinamico.setFileCacerts(cPastaConfig + "/NFeCacertsAll");
			if(UsaProxy.equals("S")) {
				socketFactoryDinamico.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, SenhaProxy);
			}

			// This registration is global to commons-httpclient in this JVM and is redone on every
			// call. The most recent certificate and proxy settings therefore apply to every later
			// https request made through it.
			Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);
			Protocol.registerProtocol("https", protocol);

			// Monta XML
			StringBuilder xml = new StringBuilder();
			xml.append("<consNFeDest xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.01\">");

			if(indTipoAmbiente == 1) {
				xml.append("<tpAmb>2</tpAmb>");
			}	else {
				xml.append("<tpAmb>1</tpAmb>");
			}

			xml.append("<xServ>CONSULTAR NFE DEST</xServ>");
			xml.append("<CNPJ>" + pIdCliente + "</CNPJ>");
			// indNFe and ultNSU are concatenated as given; a null value appears as the text
			// "null".
			xml.append("<indNFe>" + indTipoConsulta + "</indNFe>");
			xml.append("<indEmi>0</indEmi>");
			xml.append("<ultNSU>" + numUltNSU + "</ultNSU>");
			xml.append("</consNFeDest>");

			// A malformed string fails to parse here and ends as "Error". Otherwise the element is
			// carried as the content of nfeDadosMsg.
			OMElement ome = AXIOMUtil.stringToOM(xml.toString());
			PrintLogManifest.GeraLog("Consulta Documentos - Último NSU: " + numUltNSU);

			NFeConsultaDestStub.NfeDadosMsg dadosMsg = new NFeConsultaDestStub.NfeDadosMsg();
			dadosMsg.setExtraElement(ome);
			NFeConsultaDestStub.NfeCabecMsg nfeCabecMsg = new NFeConsultaDestStub.NfeCabecMsg();
			nfeCabecMsg.setCUF(UFIBGE);
			// Matches the versao attribute 1.01 written on consNFeDest above.
			nfeCabecMsg.setVersaoDados("1.01");

			NFeConsultaDestStub.NfeCabecMsgE nfeCabecMsgE = new NFeConsultaDestStub.NfeCabecMsgE();
			nfeCabecMsgE.setNfeCabecMsg(nfeCabecMsg);
			NFeConsultaDestStub stub = new NFeConsultaDestStub(urlAdress);
			NFeConsultaDestStub.NfeConsultaNFDestResult result = stub.nfeConsultaNFDest(dadosMsg, nfeCabecMsgE);
			// Every Exception raised in this method ends as the literal result "Error", so callers
			// see failure through that value rather than through a thrown exception.
			return result.getExtraElement().toString();
		} catch (Exception e) {
			PrintLogManifest.GeraLog(e.toString());
			return "Error";
		}
	}
}
