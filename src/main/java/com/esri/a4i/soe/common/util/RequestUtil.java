package com.esri.a4i.soe.common.util;

import com.esri.a4i.soe.api.Callback;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.SOEException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * This utility class provides methods to facilitate dealing with aspects of
 * requests received by the SOE.
 */
public final class RequestUtil {

    private RequestUtil() {
        super();
        // the constructor is explicitly private (default constructor of a util class)
    }

    /**
     * Process the InputStream using the callback and its Reader.
     *
     * @param inputStream InputStream
     * @param characterEncoding String
     * @param callback Callback
     * @throws SOEException SOEException
     */
    public static void doWithInputReader(InputStream inputStream, String characterEncoding, Callback<Reader> callback) throws SOEException {
        // A null or empty encoding falls back to UTF-8. An unknown charset name fails when the
        // reader is created and is reported as a "server" error.
        String usedCharset = ((characterEncoding == null || characterEncoding.length() == 0)) ? "UTF-8" : characterEncoding;
        Reader in = null;
        try {
            in = new InputStreamReader(inputStream, usedCharset);
            callback.doWith(in);
        } catch (Exception ex) {
            // SOEExceptions are rethrown unchanged so their code survives. Any other failure
            // becomes code "server" with the original as cause.
            if (ex instanceof SOEException) {
                throw (SOEException) ex;
            } else {
                throw new SOEException("server", MessageResources.Current.getMessage("error.unknown", ex), ex);
            }
        } finally {
            // Closing the reader also closes inputStream. Close failures are swallowed so they
            // cannot replace an exception from the callback.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    // ignored
                }
            } else if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    // ignored
                }
            }
        }
    }

    /**
     * Process the InputStream using the Callback.
     *
     * @param inputStream InputStream
     * @param callback Callback
     * @throws SOEException SOEException
     */
    public static void doWithInputStream(InputStream inputStream, Callback<InputStream> callback) throws SOEException {
        try {
            callback.doWith(inputStream);
        } catch (Exception ex) {
            if (ex instanceof SOEException) {
                throw (SOEException) ex;
            } else {
                throw new SOEException("server", MessageResources.Current.getMessage("error.unknown", ex), ex);
            }
        } finally {
            // The stream is closed here even though the caller supplied it, so callbacks must not
            // keep it for later use.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    // ignored
                }
            }
        }
    }

    /**
     * Returns the URL encoded KVP encoded representation of the query
     * parameters.
     *
     * @param query parameter map
     * @return the query string
     */
    public static String toRequestQueryStringWithEncode(Map<String, String> query) {
        StringBuffer ret = new StringBuffer();
        for (String name : query.keySet()) {
            String value = query.get(name);

            // the first space of an outputFormat value is written as an encoded '+'
                if (name.equalsIgnoreCase("outputFormat") && value.trim().contains(" ")) {
                    // Example: "image/png 8bit" becomes "image/png%2B8bit". The rest of such a
                    // value is left unencoded.
                    value = value.trim().replaceFirst(" ","%2B");
                } else {
                    value = RequestUtil.urlEncode(value).replace("&", "%26").replace("=", "%3D").replace("+", "%2B");
                }
            name = urlEncode(name);

            ret.append(name);
            ret.append("=");
            ret.append(value);
            ret.append("&");
        }

        // Drops the trailing '&'. An empty map yields an empty string.
        if (ret.length() > 0) {
            ret.deleteCharAt(ret.length() - 1);
        }

        return ret.toString();
    }

    /**
     * Returns a request query suitable for constructing GET requests (without
     * the question mark).
     *
     * @param query
     * @param encodeParameterValues
     * @return a request query suitable for constructing GET requests without the question mark.
     */
    public static String toRequestQueryString(Map<String, String> query, boolean encodeParameterValues) {
        StringBuffer ret = new StringBuffer();
        // in a map the order of values is not guaranteed!
        for (String name : query.keySet()) {
            if (ret.length() > 0) {
                ret.append("&");
            }
            String value = query.get(name);
            ret.append(name);
            ret.append("=");
            if (encodeParameterValues) {

                try {
                    // URLEncoder writes a space as '+', whereas urlEncode writes it as %20.
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    // ignored, the value stays unencoded
                }
            }
            ret.append(value);
        }

        // Without value encoding, the joined string goes through urlEncode as a whole. '=' and '&'
        // are legal in a URI query, so they stay as separators.
        return encodeParameterValues ? ret.toString() : urlEncode(ret.toString());
    }

    /**
     * Returns a request query suitable for constructing GET requests (without
     * the question mark).
     *
     * @param query a Map containing the query parameters.
     * @return the query in KVP style, with the values appended as supplied
     */
    public static String toRequestQueryStringWithUrlEncode(Map<String, String> query) {
        StringBuffer ret = new StringBuffer();
        // in a map the order of values is not guaranteed!
        for (String name : query.keySet()) {
            if (ret.length() > 0) {
                ret.append("&");
            }
            String value = query.get(name);
            ret.append(name);
            ret.append("=");
            // Names and values are appended exactly as supplied.
            ret.append(value);

        }

        return ret.toString();
    }

    /**
     * Returns the URL encoded variant of the supplied string.
     *
     * @param in string to encode
     * @return the URL encoded variant of the supplied string.
     */
    public static String urlEncode(String in) {
        try {
            // The input is used as the query part of a URI. Characters illegal there are
            // percent-encoded, while legal ones such as '&', '=' and '+' are kept. Example: "NUTS
            // Region" becomes "NUTS%20Region".
            URI query = new URI(null, null, null, in, null);
            return query.getRawQuery();
        } catch (URISyntaxException ex) {
            throw new IllegalStateException("KVP Query is invalid: " + in, ex);
        }
    }

    public static void main(String[] args) {
        String query = "NUTS Region";
        System.out.println(urlEncode(query));
    }
}
