/*
 * Client for a document-registration service reached through one HTTP POST endpoint. The
 * constructor rejects blank credentials and then creates one HTTP client. That client is shared by
 * logar and both averbarDocumento overloads, so state it keeps between calls, such as cookies from
 * the login reply, carries into later uploads. Every request goes through executarRequisicao, and
 * its body is parsed as a JSON object whose flags decide between returning and throwing
 * ExcecaoPortoSeguro. Close the instance, for example with try-with-resources, to release the
 * client.
 */
package br.com.selsario.averbacao.portoseguro;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GwPortoSeguro implements AutoCloseable {

    private static final Logger LOG = LogManager.getLogger(GwPortoSeguro.class);

    /**
     * Kept after construction because logar sends them again on each call.
     */
    private String login;
    private String senha;

    /**
     * Created only after both credentials pass validation, so a rejected constructor leaves
     * nothing to close.
     */
    private CloseableHttpClient closeableHttpClient = null;

    public GwPortoSeguro(String login, String senha) throws ExcecaoPortoSeguro {
        this.login = login;
        this.senha = senha;

        if (this.login == null || this.login.isEmpty()) {
            throw new ExcecaoPortoSeguro("O login não deverá ser em branco!");
        }
        if (this.senha == null || this.senha.isEmpty()) {
            throw new ExcecaoPortoSeguro("A senha não deverá ser em branco!");
        }

        this.closeableHttpClient = HttpClients.createDefault();
    }

    /**
     * Sends the credentials as a URL-encoded form and returns normally unless the reply flags a
     * failure.
     */
    public void logar() throws IOException, ExcecaoPortoSeguro {
        HttpPost httpPost = null;
        List<NameValuePair> parametrosPost = null;
        String json = null;
        JsonParser jsonParser = null;
        JsonObject jsonObject = null;

        try {
            httpPost = new HttpPost(PortoSeguroURL.URL);

            parametrosPost = new ArrayList<NameValuePair>();
            parametrosPost.add(new BasicNameValuePair("mod", "login"));
            parametrosPost.add(new BasicNameValuePair("comp", "5"));
            parametrosPost.add(new BasicNameValuePair("user", this.login));
            parametrosPost.add(new BasicNameValuePair("pass", this.senha));

            // UTF-8 makes non-ASCII characters in login or password go out as UTF-8 percent
            // escapes.
            httpPost.setEntity(new UrlEncodedFormEntity(parametrosPost, StandardCharsets.UTF_8));

            json = this.executarRequisicao(this.closeableHttpClient, httpPost);
            if (LOG.isDebugEnabled()) {
                LOG.debug("JSON retorno=" + json);
            }

            jsonParser = new JsonParser();
            // Throws if the body is not a JSON object, so a non-JSON reply surfaces as a Gson
            // runtime exception rather than ExcecaoPortoSeguro.
            jsonObject = jsonParser.parse(json).getAsJsonObject();

            // The credential error is raised only when both logout and success equal 1, for
            // example {"logout":1,"success":1}; a reply missing either field, or with other
            // values, is accepted silently.
            if (jsonObject.getAsJsonPrimitive("logout") != null && jsonObject.getAsJsonPrimitive("logout").getAsInt() == 1) {
                if (jsonObject.getAsJsonPrimitive("success") != null && jsonObject.getAsJsonPrimitive("success").getAsInt() == 1) {
                    throw new ExcecaoPortoSeguro("O login e/ou senha estão incorretos!");
                }
            }
        } finally {
            httpPost = null;

            json = null;
            jsonParser = null;
            jsonObject = null;

            if (parametrosPost != null) {
                parametrosPost.clear();
                parametrosPost = null;
            }
        }
    }

    /**
     * Uploads the bytes as a multipart form and returns the protocol string from the reply's
     * "prot" field.
     */
    public String averbarDocumento(byte[] documentoFile, String nomeArquivo) throws IOException, ExcecaoPortoSeguro {
        HttpPost httpPost = null;
        MultipartEntity multipartEntity = null;
        String json = null;
        JsonParser jsonParser = null;
        JsonObject jsonObject = null;
        JsonObject statusObject = null;
        String mensagemErro = null;

        try {
            httpPost = new HttpPost(PortoSeguroURL.URL);

            multipartEntity = new MultipartEntity();
            multipartEntity.addPart("comp", new StringBody("5"));
            multipartEntity.addPart("mod", new StringBody("Upload"));
            multipartEntity.addPart("path", new StringBody("eguarda/php/"));
            multipartEntity.addPart("recipient", new StringBody(""));
            multipartEntity.addPart("v", new StringBody("2"));

            // The part is always declared as text/xml under the given file name, whatever the
            // bytes contain.
            multipartEntity.addPart("file", new ByteArrayBody(documentoFile, "text/xml", nomeArquivo));

            httpPost.setEntity(multipartEntity);

            json = this.executarRequisicao(this.closeableHttpClient, httpPost);
            if (LOG.isDebugEnabled()) {
                LOG.debug("JSON retorno=" + json);
            }

            jsonParser = new JsonParser();
            jsonObject = jsonParser.parse(json).getAsJsonObject();

            // An explicit success of 0 is checked first and wins over any status flags, using the
            // service's own error message.
            if (jsonObject.getAsJsonPrimitive("success") != null && jsonObject.getAsJsonPrimitive("success").getAsInt() == 0) {
                throw new ExcecaoPortoSeguro(jsonObject.getAsJsonObject("error").getAsJsonPrimitive("msg").getAsString());
            }

            statusObject = jsonObject.getAsJsonObject("S");

            // P is read first and D only when P is not 1, so {"P":0,"D":1} still returns "prot".
            if (statusObject.getAsJsonPrimitive("P").getAsInt() == 1 || statusObject.getAsJsonPrimitive("D").getAsInt() == 1) {
                return jsonObject.getAsJsonPrimitive("prot").getAsString();
            } else {
                // Reached only when neither P nor D is 1; R is tested before N, so a reply with
                // both set gives the R message.
                if (statusObject.getAsJsonPrimitive("R").getAsInt() == 1) {
                    mensagemErro = jsonObject.getAsJsonObject("error").getAsJsonPrimitive("msg").getAsString();
                    throw new ExcecaoPortoSeguro("O XML não foi processado! XML não parece ser do tipo certo! - ".concat(mensagemErro));
                } else if (statusObject.getAsJsonPrimitive("N").getAsInt() == 1) {
                    mensagemErro = jsonObject.getAsJsonObject("error").getAsJsonPrimitive("msg").getAsString();
                    throw new ExcecaoPortoSeguro("O XML não foi processado! Negado! - ".concat(mensagemErro));
                }
                // Covers a status object where P, D, R and N are all different from 1.
                throw new ExcecaoPortoSeguro("Não foi encontrado o protocolo de averbação!");
            }
        } finally {
            httpPost = null;
            multipartEntity = null;
            json = null;
            jsonParser = null;
            jsonObject = null;
        }
    }

    /**
     * Reads the whole file into memory and uses its bare name as the uploaded file name.
     */
    public String averbarDocumento(File documentoFile) throws IOException, ExcecaoPortoSeguro {
        return this.averbarDocumento(Files.readAllBytes(documentoFile.toPath()), documentoFile.getName());
    }

    /**
     * Executa a requisição e devolve o corpo da resposta; status fora da faixa 2xx gera ClientProtocolException.
     */
    private String executarRequisicao(CloseableHttpClient closeableHttpClient, HttpPost httpPost) throws IOException {
        // The response-handler form of execute consumes the entity and releases the connection
        // once the lambda returns or throws.
        return closeableHttpClient.execute(httpPost, response -> {
            final int status = response.getStatusLine().getStatusCode();
            if (status >= 200 && status < 300) {
                final HttpEntity responseEntity = response.getEntity();
                // Without an explicit charset, EntityUtils takes the charset from the response
                // Content-Type and otherwise falls back to ISO-8859-1.
                return responseEntity != null ? EntityUtils.toString(responseEntity) : null;
            } else {
                throw new ClientProtocolException("Unexpected response status: " + status);
            }
        });
    }

    @Override
    public void close() throws Exception {
        if (this.closeableHttpClient != null) {
            this.closeableHttpClient.close();
            // Clearing the field makes a second close call do nothing.
            this.closeableHttpClient = null;
        }
    }
}
