/*
 * Appends timestamped lines to NFDestinadas.log in a given folder through one static PrintWriter.
 * IniciaLOG opens the file and writes a header, GeraLog adds one line per message, and FinalizaLOG
 * writes a footer and closes the writer, so calls must follow that order.
 */
package brilaBex;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

//Classe para Geração de LOG
public class PrintLogManifest {

    /**
     * Static, so every instance and the static GeraLog share one writer; it is null until
     * IniciaLOG runs, and GeraLog called earlier throws NullPointerException.
     */
    private static PrintWriter xmlRetorno;

    public void IniciaLOG(String PastaDestino) throws IOException {
        // The true flag opens FileWriter in append mode, so each run adds to the existing
        // NFDestinadas.log instead of replacing it.
        xmlRetorno = new PrintWriter(new FileWriter(PastaDestino + "/" + "NFDestinadas.log", true));
        //Gerando Data/Hora
        Date dateTime = GregorianCalendar.getInstance().getTime();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");

        xmlRetorno.println(format.format(dateTime));
        xmlRetorno.println(format.format(dateTime) + " " + "************ Iniciando Processamento Manifesto - V.016 ************" + "");
        xmlRetorno.println(format.format(dateTime) + "");

    }

    public void FinalizaLOG(String cParte) throws IOException {

        //Gerando Data/Hora
        Date dateTime = GregorianCalendar.getInstance().getTime();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");

        xmlRetorno.println(format.format(dateTime) + " " + cParte);
        xmlRetorno.println(format.format(dateTime) + " " + "*************** Fim Processamento ***************" + "");
        // After close, PrintWriter reports failures only through checkError, so later GeraLog
        // calls write nothing and raise no exception.
        xmlRetorno.close();
    }

    /**
     * Always returns null; callers use it only for its side effect.
     */
    public static String GeraLog(String mensagem) throws IOException {
        //Gerando Data/Hora
        Date dateTime = GregorianCalendar.getInstance().getTime();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");

            xmlRetorno.println(format.format(dateTime) + " " + mensagem);
        return null;

    }
}
