/*
 * Sends a "Ciencia da Operacao" NF-e event to the RecepcaoEvento web service over
 * certificate-authenticated HTTPS and returns the service's reply as XML text. Callers first fill
 * the static fields through the setters, including setDadosProxy, then call CienciaDocumentos.
 * That method loads the PKCS#12 certificate, registers an https socket factory, builds the
 * envEvento XML and writes it to cArqvXML. AssinarXML is then given cArqvXMLAssinado as its new
 * path, the file at that path is read back, and it is posted through RecepcaoEventoStub. All state
 * is static, so every call shares the same settings and the last reply, and failures are logged
 * through PrintLogManifest and reported as the string "Error".
 */
package brilaBex;

import br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento.RecepcaoEventoStub;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;

public class CienciaOperacao {


	private static int SSL_PORT = 443;
	/**
	 * Holds the serialized reply of the most recent successful send; it keeps that value between
	 * calls.
	 */
	private static String ResultList = null;
	private static String pIdCliente, cPastaConfig, senhaDoCertificadoDoCliente, caminhoDoCertificadoDoCliente;
	private static String cChaveDocumento, UFIBGE;
	/**
	 * indTipoAmbiente 1 selects the homologation endpoints and tpAmb 2; any other non-null value
	 * selects production and tpAmb 1.
	 */
	private static Integer indTipoAmbiente, intTipoEvento;
	private static String  cArqvXML, cArqvXMLAssinado;

	static PrintLogManifest Log = new PrintLogManifest();

	
	/**
	 * Must be set through setDadosProxy before CienciaDocumentos runs: only "S" passes the proxy
	 * data to the socket factory, and a null value throws there, which ends the call with "Error".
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
	
	public static void setChaveDocumento(String Chave) {
		cChaveDocumento = Chave;
	}
	
	public static void setArqXML(String Chave) {
		cArqvXML = Chave;
	}

	public static void setArqXMLAss(String Chave) {
		cArqvXMLAssinado = Chave;
	}

	public static void setUFIBGE(String Chave) {
		UFIBGE = Chave;
	}	

	
	public static void setAmbiente(Integer Chave) {
		indTipoAmbiente = Chave;
	}	
	
	public static void setEvento(Integer Chave) {
		intTipoEvento = Chave;
	}	
	
	
	
	
	/**
	 * Works entirely from the static fields set beforehand. It returns the reply XML on success,
	 * or "Error" after logging when certificate loading, validity, signing, reading or the web
	 * service call fails.
	 */
	public static String CienciaDocumentos(String args[]) throws IOException {

		try {
			String urlAdress = null;
			String cOrgao = null;
			cOrgao = UFIBGE;

			
			// Each branch matches the IBGE state code in UFIBGE; a null UFIBGE throws here and the
			// outer catch returns "Error". Whatever URL these branches pick is replaced below
			// before it is used.
			if(UFIBGE.equals("13")) {
				if (indTipoAmbiente == 1) { 
					urlAdress = "https://homnfe.sefaz.am.gov.br/services2/services/NfeRecepcao2"; 
				}else {
					urlAdress = "https://nfe.sefaz.am.gov.br/services2/services/RecepcaoEvento"; 				
				}
			}	
			
			if(UFIBGE.equals("29")) {
				if (indTipoAmbiente == 1) {
					urlAdress = "https://hnfe.sefaz.ba.gov.br/webservices/sre/recepcaoevento.asmx"; 
				}else {
					urlAdress = "https://nfe.sefaz.ba.gov.br/webservices/nfenw/NfeRecepcao2.asmx "; 				
				}
			}	
			if(UFIBGE.equals("23")) {
				if (indTipoAmbiente == 1) {
					urlAdress = "https://nfeh.sefaz.ce.gov.br/nfe2/services/RecepcaoEvento?wsdl"; 
				}else {
					urlAdress = "https://nfe.sefaz.ce.gov.br/nfe2/services/RecepcaoEvento?wsdl"; 				
				}
			}	

			if(UFIBGE.equals("52")) {
				if (indTipoAmbiente == 1) {
					urlAdress = "https://homolog.sefaz.go.gov.br/nfe/services/v2/NfeRecepcao2?wsdl"; 
				}else {
					urlAdress = "https://nfe.sefaz.go.gov.br/nfe/services/v2/RecepcaoEvento?wsdl"; 				
				}
			}	
					
			if(UFIBGE.equals("31")) {
				if (indTipoAmbiente == 1) {
					urlAdress = "https://hnfe.fazenda.mg.gov.br/nfe2/services/RecepcaoEvento"; 
				}else {
					urlAdress = "https://nfe.fazenda.mg.gov.br/nfe2/services/RecepcaoEvento"; 				
				}
			}	

			if(UFIBGE.equals("50")) {
				if (indTipoAmbiente == 1) {
					urlAdress = "https://homologacao.nfe.ms.gov.br/homologacao/services2/RecepcaoEvento"; 
				}else {
					urlAdress = "https://nfe.fazenda.ms.gov.br/producao/services2/RecepcaoEvento"; 				
				}
			}	
			
					
			if(UFIBGE.equals("51")) {
				if (indTipoAmbiente == 1) {
					urlAdress = "https://homologacao.sefaz.mt.gov.br/nfews/v2/services/RecepcaoEvento?wsdl"; 
				}else {
					urlAdress = "https://nfe.sefaz.mt.gov.br/nfews/v2/services/RecepcaoEvento?wsdl"; 				
				}
			}	

			if(UFIBGE.equals("26")) {
				if (indTipoAmbiente == 1) {
					urlAdress = "https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/RecepcaoEvento"; 
				}else {
					urlAdress = "https://nfe.sefaz.pe.gov.br/nfe-service/services/RecepcaoEvento"; 				
				}
			}	

			if(UFIBGE.equals("41")) {
				if (indTipoAmbiente == 1) {
					urlAdress = "https://homologacao.nfe.fazenda.pr.gov.br/nfe/NFeRecepcaoEvento?wsdl"; 
				}else {
					urlAdress = "https://nfe.fazenda.pr.gov.br/nfe/NFeRecepcaoEvento?wsdl"; 				
				}
			}	

			if(UFIBGE.equals("43")) {
				if (indTipoAmbiente == 1) {
					urlAdress = "https://homologacao.nfe.sefaz.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx"; 
				}else {
					urlAdress = "https://nfe.sefaz.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx"; 				
				}
			}				

			if(UFIBGE.equals("35")) {
				if (indTipoAmbiente == 1) {
					urlAdress = "https://homologacao.nfe.fazenda.sp.gov.br/eventosWEB/services/RecepcaoEvento.asmx"; 
				}else {
					urlAdress = "https://nfe.fazenda.sp.gov.br/eventosWEB/services/RecepcaoEvento.asmx"; 				
				}
			}	
					
			if(UFIBGE.equals("21") ||UFIBGE.equals("15") || UFIBGE.equals("22")) {
				cOrgao = "91";
				if (indTipoAmbiente == 1) {
					urlAdress = "https://hom.sefazvirtual.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx"; 
				}else {
					urlAdress = "https://www.sefazvirtual.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";  				
				}
			}	

			if(UFIBGE.equals("32") ||UFIBGE.equals("12") || UFIBGE.equals("27") || UFIBGE.equals("16") || UFIBGE.equals("53") || UFIBGE.equals("25")
					|| UFIBGE.equals("33") || UFIBGE.equals("11") || UFIBGE.equals("14") || UFIBGE.equals("42") || UFIBGE.equals("28")
					|| UFIBGE.equals("17") || UFIBGE.equals("24") ) {
				if (indTipoAmbiente == 1) {
					urlAdress = "https://homologacao.nfe.sefazvirtual.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx"; 
				}else {
					urlAdress = "https://www.sefazvirtual.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";  				
				}
			}	

			// O evento é sempre enviado ao Ambiente Nacional (cOrgao 91)
			if (indTipoAmbiente == 1) {
				urlAdress = "https://hom.nfe.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx"; 
			}else {
				urlAdress = "https://www.nfe.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";  				
			}
			cOrgao = "91";
									
			
			// A malformed address throws MalformedURLException, which the outer catch turns into
			// "Error".
			URL url = new URL(urlAdress);
			
			
			// Trust store file that the socket factory is pointed at, expected inside the
			// configuration folder.
			String arquivoCacertsGeradoParaCadaEstado = cPastaConfig + "/" +"NFeCacertsAll";
			String nomeDoCertificadoDoCliente = caminhoDoCertificadoDoCliente;
			InputStream entrada = new FileInputStream(nomeDoCertificadoDoCliente);

			KeyStore ks = KeyStore.getInstance("pkcs12");
			try {
				// A wrong password or a file that is not valid PKCS#12 surfaces as IOException, so
				// the user gets a specific log line instead of a generic error.
				ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
			}catch (IOException e) {
				PrintLogManifest.GeraLog("Ciência Operação - Senha do Certificado Digital esta incorreta ou Certificado inválido.");
				return "Error";
			}

			String alias = "";
			// Keeps the first alias that holds a private key. If there is none, alias ends as the
			// last alias listed, or "" for an empty store; getCertificate then may return null and
			// the call fails in checkValidity, landing in the outer catch.
			for (Enumeration<String> aliasesEnum = ks.aliases(); aliasesEnum.hasMoreElements();) {
				alias = aliasesEnum.nextElement();
				if (ks.isKeyEntry(alias))
					break;
			}
			X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
			PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());

			try {
				// Only expiry is caught here; a certificate not yet valid throws
				// CertificateNotYetValidException, which the outer catch also reports as "Error".
				certificate.checkValidity();
			} catch (CertificateExpiredException e) {
				PrintLogManifest.GeraLog(" Ciência Operação - Certificado Expirado!");
				return "Error";
			}

			// The factory presents this certificate and key during the TLS handshake, so client
			// authentication uses the loaded PKCS#12 entry.
			SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);
			socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);
			if(UsaProxy.equals("S")) {
				socketFactoryDinamico.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, SenhaProxy);
			}
			
			Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);
			// Registration is global to commons-httpclient in this JVM: any later https connection
			// made through that library uses this factory and certificate until another
			// registration replaces it.
			Protocol.registerProtocol("https", protocol);

			// Monta XML
			StringBuilder xml = new StringBuilder();
			Date dateTime = GregorianCalendar.getInstance().getTime();

			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xml.append("<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">");
			// One event per batch, so the batch id is fixed at 1.
			xml.append("<idLote>1</idLote>");
			xml.append("<evento versao=\"1.00\">");
			// The Id concatenates the event type, the access key and "01", the two-digit form of
			// the nSeqEvento 1 written below. For example, intTipoEvento 123 and key K give
			// ID123K01.
			xml.append("<infEvento Id=\"ID" + intTipoEvento + cChaveDocumento + "01\">");
			xml.append("<cOrgao>" + cOrgao + "</cOrgao>");
			
			// The mapping is inverted on purpose: indTipoAmbiente 1, which picked the homologation
			// URL, sends tpAmb 2.
			if(indTipoAmbiente == 1) {
				xml.append("<tpAmb>2</tpAmb>");			
			}	else {
				xml.append("<tpAmb>1</tpAmb>");							
			}
			
			// pIdCliente goes in as-is, so it must already be a bare CNPJ digit string.
			xml.append("<CNPJ>" + pIdCliente + "</CNPJ>");
			xml.append("<chNFe>" + cChaveDocumento + "</chNFe>");
			// Timestamp taken when the XML is built, formatted with the local time zone offset by
			// retornaDataNfe.
			xml.append("<dhEvento>" + retornaDataNfe(dateTime) + "</dhEvento>");
			xml.append("<tpEvento>" + intTipoEvento + "</tpEvento>");
			xml.append("<nSeqEvento>1</nSeqEvento>");
			xml.append("<verEvento>1.00</verEvento>");
			xml.append("<detEvento versao=\"1.00\">");
			xml.append("<descEvento>Ciencia da Operacao</descEvento>");
			xml.append("</detEvento>");			
			xml.append("</infEvento>");
			xml.append("</evento>");		
			xml.append("</envEvento>");



			// The unsigned XML has to be on disk before signing, because AssinarXML is handed
			// cArqvXML as its source path.
			OutputStreamWriter bufferOut = new OutputStreamWriter(new FileOutputStream(cArqvXML), "UTF-8");
			bufferOut.write(xml.toString());
			bufferOut.close();

			AssinarXML.setCaminhoXML(cArqvXML);
			AssinarXML.setCaminhoXMLNovo(cArqvXMLAssinado);
			AssinarXML.setCertificado(caminhoDoCertificadoDoCliente);
			AssinarXML.setSenhaCertificado(senhaDoCertificadoDoCliente);

			// The signing step runs with the paths and certificate set just above. The read that
			// follows expects a signed document at cArqvXMLAssinado.
			AssinarXML.main(null);

			try {

				// The signed file's lines are joined without separators, turning it into one
				// string for AXIOM parsing.
				String xmlEnvEvento = lerXML(cArqvXMLAssinado);
				OMElement ome = AXIOMUtil.stringToOM(xmlEnvEvento);
				PrintLogManifest.GeraLog("Evento de Ciência de Operação - " + cArqvXMLAssinado);

				RecepcaoEventoStub.NfeDadosMsg dadosMsg = new RecepcaoEventoStub.NfeDadosMsg();
				dadosMsg.setExtraElement(ome);
				RecepcaoEventoStub.NfeCabecMsg nfeCabecMsg = new RecepcaoEventoStub.NfeCabecMsg();
				// The SOAP header carries the issuer state code from UFIBGE, while the event body
				// carries cOrgao 91.
				nfeCabecMsg.setCUF(UFIBGE);
				nfeCabecMsg.setVersaoDados("1.00");

				RecepcaoEventoStub.NfeCabecMsgE nfeCabecMsgE = new RecepcaoEventoStub.NfeCabecMsgE();
				nfeCabecMsgE.setNfeCabecMsg(nfeCabecMsg);
				RecepcaoEventoStub stub = new RecepcaoEventoStub(url.toString());
				RecepcaoEventoStub.NfeRecepcaoEventoResult result = stub.nfeRecepcaoEvento(dadosMsg, nfeCabecMsgE);
				// The reply element is stored as its XML text; this is the value returned to the
				// caller.
				ResultList = result.getExtraElement().toString();

			} catch (Exception e) {
				PrintLogManifest.GeraLog(e.toString());
				return "Error";
			}

		} catch (Exception e) {
			PrintLogManifest.GeraLog(e.toString());
			return "Error";
		}
		return ResultList;
	}

	/**
	 * Converts a Date into the xsd:dateTime text used in dhEvento, using the default time zone of
	 * the JVM. It returns null after logging if no DatatypeFactory can be created.
	 */
	public static String retornaDataNfe(Date dataASerFormatada) throws IOException {

		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(dataASerFormatada);
		XMLGregorianCalendar xmlCalendar = null;

		try {
			xmlCalendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
			// Clearing milliseconds makes toString produce yyyy-MM-ddTHH:mm:ss followed by the
			// zone offset, for example ending in -03:00, with no fractional seconds.
			xmlCalendar.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);

			return (xmlCalendar.toString());

		} catch (DatatypeConfigurationException ex) {
			PrintLogManifest.GeraLog("Ciência Operação - Erro na funçao Formata Data");
		}
		return null;
	}


		/**
		 * Reads the whole file line by line with the platform default charset and drops the line
		 * terminators, so a document split over several lines comes back as a single line.
		 */
		private static String lerXML(String fileXML) throws IOException {
			String linha = "";
			StringBuilder xml = new StringBuilder();
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileXML)));
			while ((linha = in.readLine()) != null) {
				xml.append(linha);
			}

			in.close();
			return xml.toString();
		}
}
