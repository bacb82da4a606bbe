/*
 * HTTPS counterpart of the plain client, with the same stream, text and JSON levels plus an
 * optional accept-all TLS setup. When the context asks to accept certificate errors,
 * processRequest first builds a trust manager that accepts every certificate chain and a host name
 * verifier that accepts every host, keeping both in fields. processRequestReturnStream then
 * attaches them to the connection it opens. The connection is stored in the context so
 * processRequest can close the stream and disconnect after reading.
 */
package com.esri.a4i.soe.common.rest.client;

import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.common.rest.params.RESTClientParams;
import com.esri.a4i.soe.common.rest.params.RESTRequestParams;
import com.esri.arcgis.server.json.JSONException;
import com.esri.arcgis.server.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpsRESTClient extends RESTClient {

    /**
     * Socket factory from the accept-all SSL context. It stays null until
     * setupTrustAllCertificates succeeds and is reused by later requests of this instance.
     */
    private SSLSocketFactory trustAllSocketFactory;
    /**
     * Verifier that accepts every host name, set together with the socket factory.
     */
    private HostnameVerifier trustAllHostnameVerifier;

    public HttpsRESTClient(RESTRequestContext restRequestContext) {
        super(restRequestContext);
    }

    /**
     * The accept-all objects are rebuilt on each call that accepts certificate errors. If setup
     * throws, the stack trace is printed and the request goes on with whatever the fields already
     * hold; on a first call that means the connection's default checks.
     */
    @Override
    public String processRequest(final RESTRequestContext restRequestContext) throws IOException {
        if (restRequestContext.isAcceptCertificateErrors()) {
            try {
                setupTrustAllCertificates();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        InputStream input = null;
        HttpsURLConnection con = null;
        try {

            input = processRequestReturnStream(restRequestContext);

            con = (HttpsURLConnection)restRequestContext.getUrlConnection();
            return readInputCharacters(input);

        } finally {
            if (input != null) {
                input.close();
            }

            if (con != null) {
                con.disconnect();
            }
        }

    }

    /**
     * Same flow as the plain HTTP client: GET parameters are appended to the URL, POST sends the
     * body after connecting, and the response stream is returned open. The URL must use https,
     * since the opened connection is cast to HttpsURLConnection and a ClassCastException would
     * pass through both catches. No read timeout is set here, so the connection's default applies.
     */
    @Override
    public InputStream processRequestReturnStream(RESTRequestContext restRequestContext) throws IOException {
        HttpsURLConnection con = null;
        Proxy proxy = null;
        InputStream input = null;
        OutputStream output = null;
        StringBuffer requestUrl = new StringBuffer();
        RESTRequestParams restRequestParams = null;

        try {

            String restUrl = restRequestContext.getRestUrl();

            requestUrl = new StringBuffer();
            requestUrl.append(restUrl);

            restRequestParams = restRequestContext.getRestRequestParams();

            if (!restRequestParams.isPost()) {
                buildQueryString(requestUrl, restUrl);
            }

            URL url = new URL(requestUrl.toString());

            RESTClientParams httpClientParams = restRequestContext.getRestClientParams();
            if (httpClientParams != null) {
                proxy = httpClientParams.getProxy();
            }

            if (proxy != null) {
                con = (HttpsURLConnection)url.openConnection(proxy);
            } else {
                con = (HttpsURLConnection)url.openConnection();
            }

            restRequestContext.setUrlConnection(con);
            // The accept-all factory and verifier apply only when the flag is set and setup has
            // produced a factory; otherwise the connection keeps its own verification.
            if (restRequestContext.isAcceptCertificateErrors() && trustAllSocketFactory != null) {
                con.setSSLSocketFactory(trustAllSocketFactory);
                con.setHostnameVerifier(trustAllHostnameVerifier);
            }
            con.setUseCaches(false);
            con.setDoOutput(true);

            addRequestParams(con);

            // Turn off connection keep-alive
            con.setRequestProperty("Connection", "Close");

            addHeaderParams(con);

            if (restRequestContext.getReferer().length() > 0) {
                con.setRequestProperty("referer", restRequestContext.getReferer());
                con.setRequestProperty("referrer", restRequestContext.getReferer());
            }

            if (restRequestParams.isPost()) {

                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", restRequestContext.getContentType());

                // The request must be connected and its body written before the response stream is
                // requested.
                con.connect();

                output = con.getOutputStream();
                send(restRequestParams.getPostBody(), output);

                input = con.getInputStream();

            } else {

                input = con.getInputStream();

            }

        } catch (MalformedURLException e) {
            // Caught before IOException, its superclass, so a bad URL is reported as a client
            // error naming the URL.
            String invalidUrl =
                    MessageUtil.formatMessage(MessageResources.Current.getMessage("error.invalidUrl"),
                        requestUrl.toString());
            throw new SOEException("client", invalidUrl);
        } catch (IOException e) {
            if (con != null) {
                con.disconnect();
            }
            String serviceNotStarted =
                    MessageUtil.formatMessage(MessageResources.Current.getMessage("error.serviceNotStarted"),
                        requestUrl.toString());
            throw new SOEException("rest.client.error.serviceNotStarted", serviceNotStarted);
        } finally {
            if (output != null) {
                output.close();
            }
        }

        return input;
    }

    /**
     * Builds an SSL context whose only trust manager lets every server and client chain through
     * without throwing and reports no accepted issuers, then takes that context's socket factory.
     * The host name verifier returns true for any host. Both are kept in fields instead of being
     * installed as process-wide defaults, so only this instance's connections use them.
     */
    private void setupTrustAllCertificates() throws Exception {
        TrustManager[] trustAllCerts =
        {
            new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {}

            @Override
            public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {}
        }
        };

        // Create the all-trusting socket factory for this client's connections
        final SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, new SecureRandom());
        trustAllSocketFactory = sc.getSocketFactory();

        // Create all-trusting host name verifier
        final HostnameVerifier allHostsValid = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };
        // Keep the all-trusting host verifier for this client's connections
        trustAllHostnameVerifier = allHostsValid;
    }

    /**
     * Returns null when no text came back and throws a serviceStartedResourceNotStarted
     * SOEException for text that is not JSON. Otherwise it runs checkForError before returning the
     * object.
     */
    @Override
    public JSONObject retrieveResponseAsJSON(RESTRequestContext restRequestContext) throws IOException {
        JSONObject jsonResponse = null;
        String restResponse = processRequest(restRequestContext);
        if (restResponse != null) {
            try {
                jsonResponse = new JSONObject(restResponse);
            } catch (JSONException je) {
                String serviceStartedResourceNotStarted =
                        MessageUtil.formatMessage(MessageResources.Current.getMessage("error.serviceStartedResourceNotStarted"),
                            "");
                throw new SOEException("rest.client.error.serviceNotStarted", serviceStartedResourceNotStarted);
            }

            checkForError(jsonResponse);
        }

        return jsonResponse;
    }

    /**
     * Writes the response code and cipher suite to the debug log, along with each server
     * certificate's type, hash code, and public key algorithm and format, using the logger from
     * the inherited context. Nothing is logged without a connection or logger. SSL and I/O
     * failures are rethrown as client SOEExceptions carrying the original message.
     */
    private void logCertificateInfo(HttpsURLConnection con) {
        Logger logger = restRequestContext.getLogger();
        if (con != null && logger != null) {
            try {

                logger.debug("Response Code : " + con.getResponseCode());
                logger.debug("Cipher Suite : " + con.getCipherSuite());
                logger.debug("\n");

                Certificate[] certs = con.getServerCertificates();
                for (Certificate cert : certs) {
                    logger.debug("Cert Type : " + cert.getType());
                    logger.debug("Cert Hash Code : " + cert.hashCode());
                    logger.debug("Cert Public Key Algorithm : " + cert.getPublicKey().getAlgorithm());
                    logger.debug("Cert Public Key Format : " + cert.getPublicKey().getFormat());
                    logger.debug("\n");
                }

            } catch (SSLPeerUnverifiedException e) {
                throw new SOEException("client", e.getMessage());
            } catch (IOException e) {
                throw new SOEException("client", e.getMessage());
            }
        }
    }
}
