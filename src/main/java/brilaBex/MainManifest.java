/*
 * Reads up to sixteen positional command-line arguments into static fields and decodes the Base64
 * certificate and proxy passwords. It then uses the request type to configure ConsultaDestinadas
 * (1), CienciaOperacao (2) or DownloadDoc (3) through their setters and runs that request. A
 * returned text other than "Error" is written as UTF-8 XML under the output folder, and for a
 * query the xMotivo of retConsNFeDest is also logged. The static fields are the only channel
 * between parsing, decoding and dispatch, so they are filled first. Every step logs through
 * PrintLogManifest, which IniciaLOG opens before any message and FinalizaLOG closes.
 */
package brilaBex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import biz.source_code.base64Coder.Base64Coder;

/*Meta da classe   - Interagir com parâmetros para fazer uma solicitação de consulta, ciência ou download de documentos destinados ao CNPJ (Cliente).
 *Input de dados   - Aceita uma lista de parâmetros, onde seguem as informações necessárias
 *                 - tipoSolicitacao, senhaCertificado (codificada em Base64), caminhoCertificado, pastaSalvarArquivoSaida,
 *                 - indicadorNFe ou chaveNFe, arquivoSaida, ultimoNSU ou codigoEvento, cNumeroCNPJ, pastaConfiguracao,
 *                 - UF, ambiente, usaProxy, servidorProxy, portaProxy, usuarioProxy, senhaProxy (codificada em Base64)
 *Tratamento       - Lê a lista de entrada e preenche os campos de acordo com os parâmetros.
 *                 - Decodifica a senha do certificado para poder enviar ela limpa
 *                 - Armazena os dados em campos para serem utilizado pelas próximas rotinas                                
 *Outputs          - O arquivo de retorno da solicitação.                 
 */

public class MainManifest {

    /**
     * Shared logger whose writer is static in PrintLogManifest, so GeraLog calls from main,
     * readXmlFromStringStat and getTagValue all write to the one file opened in main.
     */
    static PrintLogManifest Log = new PrintLogManifest();
    static File XmlParam = null;
    /**
     * Decoded values filled by descriptografaParametros; the setters in main read these, never the
     * Cripto* fields.
     */
    static String DeCriptoSenhaCertif = null;
    static String DeCriptoCaminhoCert = null;
    /**
     * Request type from args[0]: 1 query, 2 ciência, 3 download; it also decides how args[4] and
     * args[6] are parsed.
     */
    static Integer iTipoSolic = null;
    static String CriptoSenhaCertif = null;
    static String CriptoCaminhoCert = null;
    static String cPastaSalva = null;
    static Integer iIndicNFe = null;
    static String NomeArqRetorno = null;
    /**
     * Set only when iTipoSolic is 1; for the other types it stays null.
     */
    static Long NumUltNSU = null;
    static String cNumCNPJ = null;
    static String cPastaArqConf = null;

    /**
     * Text returned by the chosen request; the value "Error" means nothing is written to disk.
     */
    static String contRetorno = null;
    static String cUFEstabelec = null;

    static Integer iAmbiente = null;
    /**
     * Filled only for types other than 1, from args[4].
     */
    static String cChaveNFe = null;
    static Integer iCodEvento = null;
    
    //proxy
    static String UsaProxy = null;
    static String ServerProxy = null;
    static String PortaProxy = null;
    static String UserProxy = null;
    static String CriptoSenhaProxy = null;
    static String DeCriptoSenhaProxy = null;

    /**
     * Arguments are positional: 0 type, 1 Base64 certificate password, 2 certificate path, 3
     * output folder, 4 indicator or key, 5 output base name, 6 last NSU or event code, 7 CNPJ, 8
     * configuration and log folder, 9 UF, 10 environment, 11 proxy flag, 12 to 15 proxy server,
     * port, user and Base64 password; arguments past index 15 are ignored and missing ones leave
     * their fields null.
     */
    public static void main(String[] args) throws Exception {

        for (int i = 0; i < args.length; i++) {
            if (i == 0) {
                // Non-numeric input throws NumberFormatException out of main before the log is
                // opened.
                iTipoSolic = Integer.parseInt(args[i]);
            }
            if (i == 1) {
                CriptoSenhaCertif = args[i];
            }
            if (i == 2) {
                CriptoCaminhoCert = args[i];
            }
            if (i == 3) {
                cPastaSalva = args[i];
            }
            if (i == 4) {
                // Index 0 is handled first, so the type is known here; e.g. args[0]="1" with
                // args[4]="0" gives iIndicNFe 0, while args[0]="2" keeps args[4] as the key string
                // cChaveNFe.
                if (iTipoSolic == 1) {
                    iIndicNFe = Integer.parseInt(args[i]);  
                } else {
                    cChaveNFe = args[i];
                }
            }
            if (i == 5) {
                NomeArqRetorno = args[i];
            }
            if (i == 6) {
                if (iTipoSolic == 1) {
                    // For type 1 this is parsed as a Long, e.g. "123" gives NSU 123; for types 2
                    // and 3 the same position is read as an integer event code.
                    NumUltNSU = Long.parseLong(args[i]);
                } else {
                    iCodEvento = Integer.parseInt(args[i]);
                }
            }
            if (i == 7) {
                cNumCNPJ = args[i];
            }
            if (i == 8) {
                cPastaArqConf = args[i];
            }
            if (i == 9) {
                cUFEstabelec = args[i];
            }
            if (i == 10) {
                iAmbiente = Integer.parseInt(args[i]);
            }
            if (i == 11) {
                UsaProxy = args[i];
            }
            if (i == 12) {
                ServerProxy = args[i];
            }
            if (i == 13) {
                PortaProxy = args[i];
            }
            if (i == 14) {
                UserProxy = args[i];
            }
            if (i == 15) {
                CriptoSenhaProxy = args[i];
            }
        }                                    
            
        // The log goes to the configuration folder from args[8] and must be opened before any
        // GeraLog call, which would otherwise have no writer.
        Log.IniciaLOG(cPastaArqConf);

        // Decoding reads the Cripto* fields, so it has to follow argument parsing, and it has to
        // precede the setters, which take the decoded values.
        descriptografaParametros(null);

        if (iTipoSolic == 1) {

            Log.GeraLog("          ******* Consulta Documentos *******           ");
            Log.GeraLog("");
            
            ConsultaDestinadas ConsultaDocDestinado = new ConsultaDestinadas();
            
            //Passando os campos principais
            ConsultaDocDestinado.setSIdCliente(cNumCNPJ);
            ConsultaDocDestinado.setPastaConfig(cPastaArqConf);
            ConsultaDocDestinado.setSenhaCertificado(DeCriptoSenhaCertif);
            ConsultaDocDestinado.setCaminhoCertificado(DeCriptoCaminhoCert);
            ConsultaDocDestinado.setTipoConsult(iIndicNFe);
            ConsultaDocDestinado.setNSU(NumUltNSU);
            ConsultaDocDestinado.setUFIBGE(cUFEstabelec);
            ConsultaDocDestinado.setAmbiente(iAmbiente);
            
            //Proxy
            ConsultaDocDestinado.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, DeCriptoSenhaProxy);
            
            //Chamando a Classe que vai realizar a CONSULTA
            try {
                contRetorno = ConsultaDestinadas.ConsultaDocumentos(null);
                // On "Error" the log is finalized and no output file is written.
                if (contRetorno == "Error") {
                    Log.FinalizaLOG("");
                } else {
                    //Salvando XML Retornado
                    try {
                        //Salvando o contRetorno no arquivo
                        OutputStreamWriter bufferOut = new OutputStreamWriter(new FileOutputStream(cPastaSalva + "/" + NomeArqRetorno + ".xml"), "UTF-8");
                        bufferOut.write(contRetorno);
                        bufferOut.close();

                        // Only the query branch parses the response back; the xMotivo it finds, or
                        // null on failure, is logged with the CNPJ.
                        String cStatusReturn = readXmlFromStringStat(contRetorno);
                        Log.GeraLog("          Retorno Consulta: " + cStatusReturn + " - CNPJ: " + cNumCNPJ);
                    } catch (Exception e) {
                        // Write or parse failures are logged and do not stop main, which still
                        // reaches the final FinalizaLOG.
                        Log.GeraLog(e.toString());
                    }
                }
            } catch (Exception e) {
                Log.GeraLog(e.toString());
            }
            
        } else if (iTipoSolic == 2) { //Ciência da Operação

            Log.GeraLog("          *******  Ciência Operação   *******          ");

            CienciaOperacao.setSIdCliente(cNumCNPJ);
            CienciaOperacao.setAmbiente(iAmbiente);
            CienciaOperacao.setPastaConfig(cPastaArqConf);
            CienciaOperacao.setSenhaCertificado(DeCriptoSenhaCertif);
            CienciaOperacao.setCaminhoCertificado(DeCriptoCaminhoCert);

            CienciaOperacao.setChaveDocumento(cChaveNFe);
            CienciaOperacao.setUFIBGE(cUFEstabelec);
            CienciaOperacao.setEvento(iCodEvento);
            // The request and signed-request file names derive from the same base name as the
            // response, with suffixes _cien and _cien_ass.
            CienciaOperacao.setArqXML(cPastaSalva + NomeArqRetorno + "_cien.xml");
            CienciaOperacao.setArqXMLAss(cPastaSalva + NomeArqRetorno + "_cien_ass.xml");
            //Proxy
            CienciaOperacao.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, DeCriptoSenhaProxy);

            //Chamando a Classe que vai realizar a CIÊNCIA
            try {
                contRetorno = CienciaOperacao.CienciaDocumentos(null);
                if (contRetorno == "Error") {
                    Log.FinalizaLOG("");
                } else {
                    //Salvando XML Retornado
                    try {
                        //Salvando o contRetorno no arquivo
                        OutputStreamWriter bufferOut = new OutputStreamWriter(new FileOutputStream(cPastaSalva + "/" + NomeArqRetorno + "_cien_ret.xml"), "UTF-8");
                        // The response goes to its own _cien_ret.xml file, e.g.
                        // "/tmp/ret_cien_ret.xml", so its name differs from both request files set
                        // above.
                        bufferOut.write(contRetorno);
                        bufferOut.close();
                        Log.GeraLog("          Arquivo Retorno Ciência " + cPastaSalva + "/" + NomeArqRetorno + "_cien_ret.xml gerado com sucesso!");
                    } catch (Exception e) {
                        Log.GeraLog(e.toString());
                    }
                }
            } catch (Exception e) {
                Log.GeraLog(e.toString());
            }
            
        } else if (iTipoSolic == 3) { //Download da NFe

            Log.GeraLog("          *******    DOWNLOAD NFe     *******         ");

            DownloadDoc.setSIdCliente(cNumCNPJ);
            DownloadDoc.setAmbiente(iAmbiente);
            DownloadDoc.setPastaConfig(cPastaArqConf);
            DownloadDoc.setSenhaCertificado(DeCriptoSenhaCertif);
            DownloadDoc.setCaminhoCertificado(DeCriptoCaminhoCert);

            DownloadDoc.setChaveDocumento(cChaveNFe);
            DownloadDoc.setUFIBGE(cUFEstabelec);
            // DownloadDoc is given the same path that main writes the returned text to below.
            DownloadDoc.setArqRetornoXML(cPastaSalva + "/" + NomeArqRetorno + ".xml");
            //Proxy
            DownloadDoc.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, DeCriptoSenhaProxy);

            //Chamando a Classe que vai realizar o Download da NFe
            try {
                contRetorno = DownloadDoc.DownloadDocumentos(null);
                if (contRetorno == "Error") {
                    Log.FinalizaLOG("");
                } else {
                    //Salvando XML Retornado
                    try {
                        //Salvando o contRetorno no arquivo
                        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(cPastaSalva + "/" + NomeArqRetorno + ".xml"), "UTF-8");
                        // Closing the PrintWriter flushes and closes the wrapped writer as well;
                        // the following writer.close() then has no further effect.
                        PrintWriter saida = new PrintWriter( writer );
                        saida.print(contRetorno);         
                        saida.close();         
                        writer.close();
                        Log.GeraLog("          Arquivo Download " + cPastaSalva + "/" + NomeArqRetorno + ".xml gerado com sucesso!");
                    } catch (Exception e) {
                        Log.GeraLog(e.toString());
                    }
                }
            } catch (Exception e) {
                Log.GeraLog(e.toString());
            }
        }

        // Runs for every type, including values outside 1 to 3, which dispatch nothing and leave
        // only the log header and footer.
        Log.FinalizaLOG("");
    }

   

    /**
     * Base64-decodes the certificate password, takes the certificate path unchanged, and decodes
     * the proxy password only when a proxy is used.
     */
    public static void descriptografaParametros(String[] args) throws IOException {
        DeCriptoSenhaCertif = Base64Coder.decodeString(CriptoSenhaCertif);
        DeCriptoCaminhoCert = CriptoCaminhoCert;
        
        // UsaProxy must be non-null, so at least twelve arguments are needed, or equals throws
        // NullPointerException; any value other than exactly "S" leaves DeCriptoSenhaProxy null,
        // and main passes that null to setDadosProxy.
        if(UsaProxy.equals("S")){
            DeCriptoSenhaProxy = Base64Coder.decodeString(CriptoSenhaProxy);
            // \p{Cc} matches Unicode control characters, so e.g. a decoded "abc\n" becomes "abc".
            DeCriptoSenhaProxy = DeCriptoSenhaProxy.replaceAll("\\p{Cc}", "");
            DeCriptoSenhaProxy = DeCriptoSenhaProxy.replaceAll("&#0;", "");        
        }
        
        // The certificate values are cleaned the same way whatever the proxy flag is.
        DeCriptoSenhaCertif = DeCriptoSenhaCertif.replaceAll("\\p{Cc}", "");
        DeCriptoCaminhoCert = DeCriptoCaminhoCert.replaceAll("\\p{Cc}", "");
        //Remove as referências ao caractere NULL (char 0)
        DeCriptoSenhaCertif = DeCriptoSenhaCertif.replaceAll("&#0;", "");
        DeCriptoCaminhoCert = DeCriptoCaminhoCert.replaceAll("&#0;", "");

    }

    /**
     * Parses the query response and returns the first xMotivo found under the last retConsNFeDest
     * element, or null when parsing fails or no such element exists.
     */
    private static String readXmlFromStringStat(String contRetorno) throws ParserConfigurationException, SAXException, IOException {

        String cMotivoOFF = null;
        String cStatOFF = null;       

        //INICIA A LEITURA DO XML
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        //Bloqueia DOCTYPE para evitar entidades externas no retorno
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        try {

            // The text is trimmed and encoded as UTF-8 bytes before parsing, so leading whitespace
            // does not break the parse; a response with a DOCTYPE makes parse throw, which lands
            // in the catch below.
            Document strXML = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(contRetorno.trim().getBytes("UTF8")));
            NodeList nlConsulta = strXML.getElementsByTagName("retConsNFeDest");

            // Each matching element overwrites cStatOFF, so with several retConsNFeDest elements
            // the last one's xMotivo is returned.
            for (int temp = 0; temp < nlConsulta.getLength(); temp++) {
                Node nNode = nlConsulta.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    cStatOFF = getTagValue("xMotivo", eElement);                        

                }
            }
        return cStatOFF;
        } catch (Exception e) {
            // Errors are logged and swallowed; cMotivoOFF is never assigned, so the method then
            // returns null.
            Log.GeraLog(e.toString());
            Log.GeraLog("Função readXmlFromStringStat");
        }

        return cMotivoOFF;
    }
    
    //Função de apoio para busca do valor de uma tag
    private static String getTagValue(String sTag, Element eElement) throws IOException {
        // Returns the value of the first child node of the first sTag descendant, e.g. "ok" for
        // <xMotivo>ok</xMotivo>; a missing tag or an empty element yields a null node, the
        // resulting NullPointerException is logged, and null is returned.
        String cRetorno = null;

        try {
            NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
            Node nValue = nlList.item(0);
            cRetorno = nValue.getNodeValue();
        } catch (Exception e) {
            Log.GeraLog(e.toString());
            Log.GeraLog("Função getTagValue - TAG: " + sTag);
        }
        return cRetorno;
    }
}
