/*
 * Signs every infEvento element of an XML file with an enveloped XML signature (RSA-SHA1 with a
 * SHA-1 digest) using the key from a PKCS#12 file, then writes the whole document to a second
 * file. The four static setters hold the input path, output path, certificate path and password.
 * All four must be set before main runs, because main reads only these fields and ignores its
 * arguments. Each Signature is appended to the parent of its infEvento, and every failure leaves
 * as an IOException.
 */
package brilaBex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//Assina cada infEvento do XML (XMLDSig envelopado, RSA-SHA1) com o certificado A1 do cliente
public class AssinarXML {

	/**
	 * Inclusive Canonical XML 1.0 without comments, used both as the second transform of each
	 * reference and as the canonicalization of SignedInfo.
	 */
	private static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	private static String cArqvXML, cArqvXMLNovo, caminhoDoCertificado, senhaDoCertificado;

	public static void setCaminhoXML(String Chave) {
		cArqvXML = Chave;
	}

	public static void setCaminhoXMLNovo(String Chave) {
		cArqvXMLNovo = Chave;
	}

	public static void setCertificado(String Chave) {
		caminhoDoCertificado = Chave;
	}

	public static void setSenhaCertificado(String Chave) {
		senhaDoCertificado = Chave;
	}

	public static void main(String[] args) throws IOException {
		//A assinatura é gravada sem quebras de linha
		System.setProperty("com.sun.org.apache.xml.internal.security.ignoreLineBreaks", "true");
		try {
			KeyStore ks = KeyStore.getInstance("pkcs12");
			InputStream entrada = new FileInputStream(caminhoDoCertificado);
			try {
				ks.load(entrada, senhaDoCertificado.toCharArray());
			} finally {
				entrada.close();
			}
			// Keeps the first alias that holds a private key. If no entry does, alias ends at the
			// last alias listed, getKey then gives null, and building the signing context fails
			// with an exception that main wraps in IOException.
			String alias = "";
			for (Enumeration<String> aliasesEnum = ks.aliases(); aliasesEnum.hasMoreElements();) {
				alias = aliasesEnum.nextElement();
				if (ks.isKeyEntry(alias))
					break;
			}
			X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
			PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificado.toCharArray());

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for the getElementsByTagNameNS lookup below, which
			// matches elements by local name under any namespace.
			dbf.setNamespaceAware(true);
			// A document with a DOCTYPE fails to parse, and the SAXException leaves wrapped in
			// IOException.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(new File(cArqvXML));

			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
			List<Transform> transforms = new ArrayList<Transform>();
			// The transform list and the KeyInfo below are built once and reused for the reference
			// of every infEvento. The enveloped transform runs first, then canonicalization.
			transforms.add(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
			transforms.add(fac.newTransform(C14N, (TransformParameterSpec) null));
			KeyInfoFactory kif = fac.getKeyInfoFactory();
			KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(certificate))));

			// The NodeList is live, but signing adds only Signature elements, so its length stays
			// the number of infEvento elements found. With none, the output is an unsigned copy of
			// the input.
			NodeList eventos = doc.getElementsByTagNameNS("*", "infEvento");
			for (int i = 0; i < eventos.getLength(); i++) {
				Element infEvento = (Element) eventos.item(i);
				// A parsed document without a schema has no ID attributes, so Id must be marked
				// before the "#..." reference can be resolved.
				infEvento.setIdAttribute("Id", true);
				Reference ref = fac.newReference("#" + infEvento.getAttribute("Id"), fac.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
				SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(C14N, (C14NMethodParameterSpec) null),
						fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));
				// With the parent as target, the Signature becomes its last child. For example,
				// envEvento/evento/infEvento gets evento/Signature placed after infEvento.
				fac.newXMLSignature(si, keyInfo).sign(new DOMSignContext(privateKey, infEvento.getParentNode()));
			}

			// The identity transformer writes through a UTF-8 writer, and its XML declaration also
			// defaults to UTF-8, so the declared and actual encodings agree.
			OutputStreamWriter bufferOut = new OutputStreamWriter(new FileOutputStream(cArqvXMLNovo), "UTF-8");
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(bufferOut));
			bufferOut.close();
		} catch (IOException e) {
			// IOExceptions, such as a wrong password reported by ks.load, pass unchanged. Any
			// other exception is wrapped, so main keeps its throws IOException signature.
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
