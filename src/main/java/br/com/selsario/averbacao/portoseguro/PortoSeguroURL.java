/*
 * Resolves the endpoint once, at class load; a system property overrides the built-in default.
 */
package br.com.selsario.averbacao.portoseguro;

public class PortoSeguroURL {

    public static final String URL = System.getProperty("portoseguro.url", "https://www.averbeporto.com.br/websys/php/conn.php");

}
