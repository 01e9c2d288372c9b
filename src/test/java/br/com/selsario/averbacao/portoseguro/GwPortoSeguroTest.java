/*
 * Exercises GwPortoSeguro end to end over real HTTP, without the remote service: one embedded
 * server is started for the whole class, and the gateway is pointed at it through the
 * portoseguro.url system property. Each test first calls responder to choose the status and JSON
 * the next request will get, then calls the gateway. It then checks either the returned value and
 * the body the server recorded in corpoRequisicao, or the ExcecaoPortoSeguro message. The static
 * fields are shared by every test and by the server's handler, so each assertion only sees the
 * most recent request.
 */
package br.com.selsario.averbacao.portoseguro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs GwPortoSeguro as a caller does against a server on 127.0.0.1 that records each request
 * and answers with the status and JSON the test sets.
 */
public class GwPortoSeguroTest {

    /**
     * Written by responder on the test thread and read by the handler; jsonResposta must be set
     * before the first request, since the handler calls getBytes on it.
     */
    private static HttpServer servidor;
    private static int statusResposta = 200;
    private static String jsonResposta;
    private static String corpoRequisicao;

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    @BeforeClass
    public static void iniciarServidor() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URL;
        // backlog 0 means the system default.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", troca -> {
            // The body is stored before the response is sent, so it is complete by the time the
            // gateway call returns to the test.
            corpoRequisicao = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] resposta = jsonResposta.getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            // The length is that of the UTF-8 bytes, not of the string, so accented JSON is not
            // cut short.
            troca.sendResponseHeaders(statusResposta, resposta.length);
            try (OutputStream saida = troca.getResponseBody()) {
                saida.write(resposta);
            }
        });
        servidor.start();
        // PortoSeguroURL reads the property once, when it is first loaded.
        System.setProperty("portoseguro.url", "http://127.0.0.1:" + servidor.getAddress().getPort() + "/websys/php/conn.php");
    }

    @AfterClass
    public static void pararServidor() {
        servidor.stop(0);
    }

    private static void responder(int status, String json) {
        statusResposta = status;
        jsonResposta = json;
    }

    @Test
    public void logarEnviaCredenciaisERecusaAsIncorretas() throws Exception {
        try (GwPortoSeguro gw = new GwPortoSeguro("usuario", "segredo")) {
            responder(200, "{\"success\":1}");
            gw.logar();
            // The exact string fixes both the field order and that the credentials are sent as a
            // form body.
            assertEquals("mod=login&comp=5&user=usuario&pass=segredo", corpoRequisicao);

            // A 200 with success 1 is still a refusal when logout is 1.
            responder(200, "{\"success\":1,\"logout\":1}");
            ExcecaoPortoSeguro e = assertThrows(ExcecaoPortoSeguro.class, gw::logar);
            assertEquals("O login e/ou senha estão incorretos!", e.getMessage());
        }
    }

    @Test
    public void loginOuSenhaEmBrancoSaoRecusados() {
        // Both checks happen in the constructor, before any request is made.
        assertEquals("O login não deverá ser em branco!",
                assertThrows(ExcecaoPortoSeguro.class, () -> new GwPortoSeguro("", "segredo")).getMessage());
        assertEquals("A senha não deverá ser em branco!",
                assertThrows(ExcecaoPortoSeguro.class, () -> new GwPortoSeguro("usuario", null)).getMessage());
    }

    @Test
    public void statusForaDe2xxViraIOException() throws Exception {
        try (GwPortoSeguro gw = new GwPortoSeguro("usuario", "segredo")) {
            responder(500, "{\"success\":1}");
            // A 500 fails as IOException even though the body claims success, so the status is
            // checked before the JSON.
            assertThrows(IOException.class, gw::logar);
        }
    }

    @Test
    public void averbarArquivoDevolveProtocolo() throws Exception {
        File xml = pasta.newFile("nota.xml");
        Files.write(xml.toPath(), "<nota/>".getBytes(StandardCharsets.UTF_8));

        try (GwPortoSeguro gw = new GwPortoSeguro("usuario", "segredo")) {
            responder(200, "{\"success\":1,\"S\":{\"P\":1,\"D\":0,\"R\":0,\"N\":0},\"prot\":\"123\"}");
            assertEquals("123", gw.averbarDocumento(xml));
            assertParte("name=\"comp\"", "5");
            assertParte("name=\"mod\"", "Upload");
            assertParte("name=\"path\"", "eguarda/php/");
            // The recipient part must be present with an empty value, not left out.
            assertParte("name=\"recipient\"", "");
            assertParte("name=\"v\"", "2");
            // The file part takes its filename from the File's name and carries the file bytes
            // unchanged as text/xml.
            assertParte("name=\"file\"; filename=\"nota.xml\"\r\nContent-Type: text/xml", "<nota/>");

            // A response with D set instead of P still yields its protocol.
            responder(200, "{\"success\":1,\"S\":{\"P\":0,\"D\":1,\"R\":0,\"N\":0},\"prot\":\"456\"}");
            assertEquals("456", gw.averbarDocumento(xml));
        }
    }

    @Test
    public void recusasDoServicoViramExcecaoPortoSeguro() throws Exception {
        try (GwPortoSeguro gw = new GwPortoSeguro("usuario", "segredo")) {
            // When success is 0, the message is error.msg as is.
            assertRecusa(gw, "{\"success\":0,\"error\":{\"msg\":\"Sessão expirada\"}}", "Sessão expirada");
            // When R or N is set, a fixed text is followed by " - " and error.msg.
            assertRecusa(gw, "{\"success\":1,\"S\":{\"P\":0,\"D\":0,\"R\":1,\"N\":0},\"error\":{\"msg\":\"inválido\"}}",
                    "O XML não foi processado! XML não parece ser do tipo certo! - inválido");
            assertRecusa(gw, "{\"success\":1,\"S\":{\"P\":0,\"D\":0,\"R\":0,\"N\":1},\"error\":{\"msg\":\"negado\"}}",
                    "O XML não foi processado! Negado! - negado");
            // success 1 with no flag set and no prot is also a refusal.
            assertRecusa(gw, "{\"success\":1,\"S\":{\"P\":0,\"D\":0,\"R\":0,\"N\":0}}",
                    "Não foi encontrado o protocolo de averbação!");
        }
    }

    @Test
    public void fecharDuasVezesNaoFalha() throws Exception {
        // Closed twice without ever logging in.
        GwPortoSeguro gw = new GwPortoSeguro("usuario", "segredo");
        gw.close();
        gw.close();
    }

    /** The part's header line(s), any further headers, a blank line, then exactly the value. */
    private static void assertParte(String cabecalho, String valor) {
        // For name="v" and 2, the part's header, any extra header lines, a blank line, then 2,
        // then CRLF and the "--" of the next boundary; the trailing "\r\n--" stops 2 from matching
        // a longer value such as 20.
        Pattern parte = Pattern.compile(Pattern.quote(cabecalho) + "(\r\n[^\r\n]+)*\r\n\r\n" + Pattern.quote(valor) + "\r\n--");
        assertTrue(cabecalho + " = " + valor + " em:\n" + corpoRequisicao, parte.matcher(corpoRequisicao).find());
    }

    private static void assertRecusa(GwPortoSeguro gw, String json, String mensagem) {
        responder(200, json);
        // The byte-array overload is used with empty content, since the answer is fixed by
        // responder whatever is sent.
        ExcecaoPortoSeguro e = assertThrows(ExcecaoPortoSeguro.class, () -> gw.averbarDocumento(new byte[0], "nota.xml"));
        assertEquals(mensagem, e.getMessage());
    }
}
