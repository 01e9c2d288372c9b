/*
 * Checked exception whose message says why credentials, an upload or a reply were refused.
 */
package br.com.selsario.averbacao.portoseguro;

public class ExcecaoPortoSeguro extends Exception {

    public ExcecaoPortoSeguro(String mensagem) {
        super(mensagem);
    }
}
