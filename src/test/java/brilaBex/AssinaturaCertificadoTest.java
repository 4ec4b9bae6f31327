/*
 * JUnit tests of the certificate paths. The first test writes an envEvento holding one infEvento,
 * runs TesteLoaderManifest.main on it and validates the output with the public key from the same
 * PKCS#12 file, checking where the Signature sits and what it references. The second runs
 * MainManifest.main with a wrong password, an expired certificate and a missing file. It expects
 * no return file and the matching message in NFDestinadas.log of the config folder.
 */
package brilaBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import biz.source_code.base64Coder.Base64Coder;

public class AssinaturaCertificadoTest {

    static final String CHAVE = "35261212345678000195550010000000011000000019";

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    @Test
    public void testeLoaderAssinaEventoComCertificado() throws Exception {
        File xml = pasta.newFile("evento.xml");
        File assinado = new File(pasta.getRoot(), "evento_ass.xml");
        String id = "ID210210" + CHAVE + "01";
        Files.write(xml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">"
                + "<idLote>1</idLote><evento versao=\"1.00\"><infEvento Id=\"" + id + "\"><cOrgao>91</cOrgao><tpAmb>2</tpAmb>"
                + "<CNPJ>11222333000181</CNPJ><chNFe>" + CHAVE + "</chNFe><dhEvento>2026-12-11T10:00:00-03:00</dhEvento>"
                + "<tpEvento>210210</tpEvento><nSeqEvento>1</nSeqEvento><verEvento>1.00</verEvento><detEvento versao=\"1.00\">"
                + "<descEvento>Ciencia da Operacao</descEvento></detEvento></infEvento></evento></envEvento>").getBytes("UTF-8"));

        // Arguments are input file, output file, password and certificate path; here the password
        // goes in clear, while MainManifest below receives it Base64-encoded.
        TesteLoaderManifest.main(new String[] { xml.getPath(), assinado.getPath(), "1234", "stubs/certificado-teste.pfx" });

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(assinado);
        Element infEvento = (Element) doc.getElementsByTagName("infEvento").item(0);
        // ID status is lost when the document is written and parsed again, so Id is marked once
        // more for the reference to resolve during validation.
        infEvento.setIdAttribute("Id", true);
        Element assinatura = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        // Checks that the Signature is a child of evento, placed beside infEvento rather than
        // inside it.
        assertEquals("evento", assinatura.getParentNode().getLocalName());

        KeyStore ks = KeyStore.getInstance("pkcs12");
        ks.load(Files.newInputStream(new File("stubs/certificado-teste.pfx").toPath()), "1234".toCharArray());
        X509Certificate cert = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
        DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), assinatura);
        // Secure validation is switched off because the signature uses RSA-SHA1 and a SHA-1
        // digest, which the JDK's secure-validation policy can reject.
        ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        XMLSignature sig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
        // The single reference must point at "#" followed by the Id written above.
        assertEquals("#" + id, ((Reference) sig.getSignedInfo().getReferences().get(0)).getURI());
        assertTrue(sig.validate(ctx));
    }

    @Test
    public void cienciaParaAntesDaRedeComCertificadoInvalido() throws Exception {
        // Each case expects its own text. A wrong password fails in KeyStore.load, the expired
        // file fails in checkValidity, and the missing file fails with FileNotFoundException
        // before loading. ConsultaDocumentos and DownloadDocumentos log the same texts.
        cienciaComCertificado("errada", "certificado-teste.pfx", "Senha do Certificado Digital esta incorreta");
        cienciaComCertificado("1234", "certificado-vencido.pfx", "Certificado Expirado!");
        cienciaComCertificado("1234", "inexistente.pfx", "FileNotFoundException");
    }

    private void cienciaComCertificado(String senha, String certificado, String erro) throws Exception {
        // New config and output folders for each case keep one case's log from satisfying the
        // next.
        File conf = pasta.newFolder();
        String saida = pasta.newFolder().getPath() + "/";
        // The password is Base64-encoded, and the proxy flag is "N" with the four proxy fields
        // left empty.
        MainManifest.main(new String[] { "2", Base64Coder.encodeString(senha), "stubs/" + certificado, saida, CHAVE, "nota", "210210",
                "11222333000181", conf.getPath(), "35", "1", "N", "", "", "", "" });
        // The absence of a return file shows that the run stopped at the certificate check.
        assertFalse(new File(saida + "nota_cien_ret.xml").exists());
        String log = new String(Files.readAllBytes(new File(conf, "NFDestinadas.log").toPath()), "UTF-8");
        assertTrue(log, log.contains(erro));
    }
}
