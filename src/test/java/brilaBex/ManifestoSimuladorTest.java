/*
 * End-to-end JUnit tests that run MainManifest against the simulator in stubs. It is started once
 * per class as a separate JVM that acts as both the HTTP proxy and the TLS services. Each test
 * gets new config and output folders through manifesta, then reads the files and log written
 * there. The simulator keeps registered events in memory for the whole class, so the two ciência
 * tests use different keys; a repeated key would get cStat 573.
 */
package brilaBex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import biz.source_code.base64Coder.Base64Coder;

public class ManifestoSimuladorTest {

    static final String CHAVE_ALFA = "35261212345678000195550010000000011000000019";
    static final String CHAVE_BETA = "35261211444777000161550010000001231000001238";
    static Process simulador;
    static int porta;

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();
    File conf;
    String saida;

    @BeforeClass
    public static void iniciaSimulador() throws Exception {
        // Port 0 asks the system for a free port, which is closed again so the simulator can bind
        // it.
        ServerSocket livre = new ServerSocket(0);
        porta = livre.getLocalPort();
        livre.close();
        // Running java on a .java file launches it from source. The arguments are the proxy port,
        // user and password, so the proxy demands Basic authentication.
        simulador = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SefazSimulador.java", "" + porta, "usuario", "segredo")
                .inheritIO().start();
        // Polls every 200 ms for up to 60 s until the proxy port accepts a connection; past the
        // limit, the last connect error is thrown.
        long limite = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                new Socket("127.0.0.1", porta).close();
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > limite) throw e;
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void paraSimulador() {
        simulador.destroy();
    }

    @Test
    public void consultaTrazAsNotasDestinadas() throws Exception {
        // NSU 0 makes the simulator list the notes from the first NSU on, so both keys are
        // expected under cStat 138.
        manifesta("1", "0", "0", "segredo");
        String retorno = ler(saida + "nota.xml");
        assertTrue(retorno, retorno.contains("<cStat>138</cStat>") && retorno.contains(CHAVE_ALFA) && retorno.contains(CHAVE_BETA));
        assertTrue(ler(conf + "/NFDestinadas.log").contains("Retorno Consulta: Documento localizado para o Destinat"));
    }

    @Test
    public void cienciaAssinaERegistraOEvento() throws Exception {
        manifesta("2", CHAVE_ALFA, "210210", "segredo");
        assertTrue(ler(saida + "nota_cien_ass.xml").contains("<SignatureValue>"));
        String retorno = ler(saida + "nota_cien_ret.xml");
        assertTrue(retorno, retorno.contains("<cStat>135</cStat>") && retorno.contains("<nProt>"));
    }

    @Test
    public void downloadDepoisDaCienciaTrazANota() throws Exception {
        // The ciência comes first because the simulator answers 633 when a key has no registered
        // 210210 event; only after it does the download return 140 with the procNFe.
        manifesta("2", CHAVE_BETA, "210210", "segredo");
        manifesta("3", CHAVE_BETA, "210210", "segredo");
        String retorno = ler(saida + "nota.xml");
        assertTrue(retorno, retorno.contains("<cStat>140</cStat>") && retorno.contains("<infNFe Id=\"NFe" + CHAVE_BETA) && retorno.contains("COMÉRCIO"));
    }

    @Test
    public void senhaErradaDoProxyNaoGeraRetorno() throws Exception {
        // The proxy answers 407 to the wrong password, and the test expects that status line in
        // the log and no return file.
        manifesta("1", "0", "0", "errada");
        assertFalse(new File(saida + "nota.xml").exists());
        assertTrue(ler(conf + "/NFDestinadas.log").contains("407 Proxy Authentication Required"));
    }

    private void manifesta(String tipo, String chaveOuIndicador, String nsuOuEvento, String senhaProxy) throws Exception {
        conf = pasta.newFolder();
        // SocketFactoryDinamico reads NFeCacertsAll from the config folder, so each new folder
        // gets a copy.
        Files.copy(Paths.get("stubs/NFeCacertsAll"), new File(conf, "NFeCacertsAll").toPath());
        saida = pasta.newFolder().getPath() + "/";
        // Same positional order as in AssinaturaCertificadoTest, here with proxy "S", host, port,
        // user and a Base64 proxy password. The certificate path ends in a carriage return, and
        // the run is still expected to succeed.
        MainManifest.main(new String[] { tipo, Base64Coder.encodeString("1234"), "stubs/certificado-teste.pfx\r", saida, chaveOuIndicador, "nota",
                nsuOuEvento, "11222333000181", conf.getPath(), "35", "1", "S", "127.0.0.1", "" + porta, "usuario", Base64Coder.encodeString(senhaProxy) });
    }

    private String ler(String arquivo) throws IOException {
        return new String(Files.readAllBytes(Paths.get(arquivo)), "UTF-8");
    }
}
