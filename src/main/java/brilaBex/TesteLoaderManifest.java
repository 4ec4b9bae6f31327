/*
 * Takes up to four positional arguments: XML input path, signed output path, certificate password
 * and certificate path. It prints them with the password masked, hands them to the static setters
 * of AssinarXML and then runs AssinarXML.main.
 */
package brilaBex;

import java.io.IOException;

public class TesteLoaderManifest {
    private static String cArqvXML;
    private static String cArqvXMLAssinado;
    private static String senhaDoCertificadoDoCliente;
    private static String caminhoDoCertificadoDoCliente;
    
    public static void main(String[] args) throws IOException {
        // Missing arguments leave their fields null, and those nulls are printed and passed on to
        // the setters unchanged.
        for (int i = 0; i < args.length; i++) {
            if (i == 0) {
                cArqvXML = args[i];
            }
            if (i == 1) {
                cArqvXMLAssinado = args[i];
            }
            if (i == 2) {
                senhaDoCertificadoDoCliente = args[i];
            }
            if (i == 3) {
                caminhoDoCertificadoDoCliente = args[i];
            }            
        }
        
        System.out.println("ArqXML: " + cArqvXML);
        System.out.println("ArqXMLAss: " + cArqvXMLAssinado);
        //A senha não é exibida, apenas se foi informada
        System.out.println("Senha Certif: " + (senhaDoCertificadoDoCliente != null ? "********" : null));
        System.out.println("Caminho Certif: " + caminhoDoCertificadoDoCliente);
        
        AssinarXML.setCaminhoXML(cArqvXML);
        AssinarXML.setCaminhoXMLNovo(cArqvXMLAssinado);
        AssinarXML.setCertificado(caminhoDoCertificadoDoCliente);
        AssinarXML.setSenhaCertificado(senhaDoCertificadoDoCliente);
        // AssinarXML.main gets null instead of an argument array, so the four values reach it only
        // through the setters called just above.
        AssinarXML.main(null);
    }
}
