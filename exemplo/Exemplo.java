// The library's example: logs in, averbs each FILE and prints its protocol or the service's reason.
// Run it with the java launcher on the built classpath, as the README says: Exemplo.java LOGIN SENHA FILE...

import br.com.selsario.averbacao.portoseguro.ExcecaoPortoSeguro;
import br.com.selsario.averbacao.portoseguro.GwPortoSeguro;

import java.io.File;

public class Exemplo {

    public static void main(String[] args) throws Exception {
        // The first two arguments are the login and the senha; any further arguments are files to
        // averb.
        try (GwPortoSeguro gw = new GwPortoSeguro(args[0], args[1])) {
            gw.logar();
            for (int i = 2; i < args.length; i++) {
                try {
                    System.out.println(args[i] + ": protocolo " + gw.averbarDocumento(new File(args[i])));
                } catch (ExcecaoPortoSeguro e) {
                    System.out.println(args[i] + ": " + e.getMessage());
                }
            }
        } catch (ExcecaoPortoSeguro e) {
            System.out.println(e.getMessage());
        }
    }
}
