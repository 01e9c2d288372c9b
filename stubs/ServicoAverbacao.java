// A stand-in of the averbação service, for trying the library here; it is not the service.
// Start: java stubs/ServicoAverbacao.java PORT LOGIN SENHA (listens on 127.0.0.1).

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.helpers.DefaultHandler;

public class ServicoAverbacao {

    private static final Pattern NOME_PARTE = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

    public static void main(String[] args) throws Exception {
        String login = args[1];
        String senha = args[2];
        Set<String> sessoes = ConcurrentHashMap.newKeySet();
        // Document (its bytes as ISO-8859-1 text) -> the protocol it got.
        Map<String, String> protocolos = new ConcurrentHashMap<>();

        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        servidor.createContext("/", troca -> {
            String tipo = String.valueOf(troca.getRequestHeaders().getFirst("Content-Type"));
            String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Map<String, String> campos = new HashMap<>();
            String nomeArquivo = null;

            if (tipo.startsWith("multipart/form-data")) {
                String limite = "--" + tipo.replaceFirst(".*boundary=([^;]+).*", "$1");
                for (String parte : corpo.split(Pattern.quote(limite))) {
                    int fimCabecalho = parte.indexOf("\r\n\r\n");
                    Matcher nome = NOME_PARTE.matcher(parte.substring(0, Math.max(fimCabecalho, 0)));
                    if (nome.find()) {
                        campos.put(nome.group(1), parte.substring(fimCabecalho + 4, parte.length() - 2));
                        if (nome.group(3) != null) {
                            nomeArquivo = nome.group(3);
                        }
                    }
                }
            } else {
                for (String par : corpo.split("&")) {
                    String[] chaveValor = par.split("=", 2);
                    campos.put(URLDecoder.decode(chaveValor[0], "UTF-8"), chaveValor.length > 1 ? URLDecoder.decode(chaveValor[1], "UTF-8") : "");
                }
            }

            String mod = campos.getOrDefault("mod", "");
            String cookie = troca.getRequestHeaders().getFirst("Cookie");
            String sessao = cookie == null ? "" : cookie.replaceFirst("(?s).*\\bsessao=([^;]*).*", "$1");
            String json;
            String desfecho;

            // Any mod other than login is taken as an upload.
            if (mod.equals("login")) {
                if (login.equals(campos.get("user")) && senha.equals(campos.get("pass"))) {
                    sessao = UUID.randomUUID().toString();
                    sessoes.add(sessao);
                    troca.getResponseHeaders().add("Set-Cookie", "sessao=" + sessao + "; Path=/");
                    json = "{\"success\":1}";
                    desfecho = "sessão aberta";
                } else {
                    json = "{\"success\":1,\"logout\":1}";
                    desfecho = "login e/ou senha incorretos";
                }
            } else if (!sessoes.contains(sessao)) {
                desfecho = "sem sessão";
                json = "{\"success\":0,\"error\":{\"msg\":\"Sessão inexistente: faça o login.\"}}";
            } else {
                String documento = campos.getOrDefault("file", "");
                String erroXml = erroDeXml(documento.getBytes(StandardCharsets.ISO_8859_1));
                if (erroXml != null) {
                    desfecho = "XML mal formado: " + erroXml;
                    json = "{\"success\":1,\"S\":{\"P\":0,\"D\":0,\"R\":1,\"N\":0},\"error\":{\"msg\":" + textoJson(erroXml) + "}}";
                } else {
                    String protocolo = protocolos.get(documento);
                    boolean duplicado = protocolo != null;
                    if (!duplicado) {
                        protocolo = String.format("%08d", protocolos.size() + 1);
                        protocolos.put(documento, protocolo);
                    }
                    desfecho = (duplicado ? "duplicado" : "processado") + ", protocolo " + protocolo;
                    json = "{\"success\":1,\"S\":{\"P\":" + (duplicado ? 0 : 1) + ",\"D\":" + (duplicado ? 1 : 0) + ",\"R\":0,\"N\":0},\"prot\":\"" + protocolo + "\"}";
                }
            }

            System.out.println("mod=" + mod + (nomeArquivo != null ? " file=" + nomeArquivo : "") + ": " + desfecho);
            byte[] resposta = json.getBytes(StandardCharsets.UTF_8);
            troca.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            troca.sendResponseHeaders(200, resposta.length);
            try (OutputStream saida = troca.getResponseBody()) {
                saida.write(resposta);
            }
        });
        servidor.start();
        System.out.println("Stand-in of the averbação service on http://127.0.0.1:" + args[0] + "/websys/php/conn.php");
    }

    /** Null when the document is well-formed XML, else the parser's message. */
    private static String erroDeXml(byte[] documento) {
        try {
            DocumentBuilder construtor = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            construtor.setErrorHandler(new DefaultHandler());
            construtor.parse(new ByteArrayInputStream(documento));
            return null;
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
    }

    private static String textoJson(String texto) {
        return "\"" + texto.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("[\\x00-\\x1f]", " ") + "\"";
    }
}
