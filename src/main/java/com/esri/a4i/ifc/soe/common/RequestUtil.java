package com.esri.a4i.ifc.soe.common;

import com.esri.a4i.ifc.soe.api.Callback;
import com.esri.a4i.ifc.soe.api.MessageResources;
import com.esri.a4i.ifc.soe.api.SOEException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

/**
 * Common request things like reading {@link InputStream} with proper encoding.
 */
public final class RequestUtil {

    /**
     * Suppress default constructor
     */
    private RequestUtil() {
        super();
    }

    /**
     * Do something with {@link java.io.Reader} for an {@link java.io.InputStream}
     *
     * Create a reader with the char encoding set and handle exceptions and
     * closing of the Reader (and also the InputStream itself)
     * @param inputStream {@link java.io.InputStream} to read from
     * @param characterEncoding char encoding to use for conversion to characters
     * @param callback what to do with the Reader
     * @throws SOEException if the input stream cannot be read or something goes wrong inside
     * the callback
     */
    public static void doWithInputReader(InputStream inputStream, String characterEncoding,
                                         Callback<Reader> callback)
        throws SOEException {
        // A null or empty encoding falls back to UTF-8.
        String encoding = characterEncoding != null && characterEncoding.length() != 0 ?
                          characterEncoding : "UTF-8"; //NOI18N
        Reader in = null;
        try {
            in = new InputStreamReader(inputStream, encoding);
            callback.doWith(in);
        } catch (Exception e) {
            // SOEExceptions pass through unchanged so their code survives. Anything else is
            // wrapped with the code "server".
            if (e instanceof SOEException) {
                throw (SOEException)e;
            } else {
                throw new SOEException("server", //NOI18N
                                       MessageResources.Current.getMessage("error.unkown", new Object[]{e}),
                                       e);
            }

        } finally {
            // Closing the InputStreamReader also closes the wrapped stream. A failure on close is
            // dropped so it cannot hide the callback's outcome.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            } else if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * The stream is closed afterwards even when the callback fails. The caller must not use it
     * after this call.
     */
    public static void doWithInputStream(InputStream inputStream,
                                         Callback<InputStream> callback)
        throws SOEException {
        try {
            callback.doWith(inputStream);
        } catch (Exception e) {
            if (e instanceof SOEException) {
                throw (SOEException)e;
            } else {
                throw new SOEException("server", //NOI18N
                                       MessageResources.Current.getMessage("error.unkown", new Object[]{e}),
                                       e);
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Pairs follow the map's key iteration order. Names and values are appended raw, and a null
     * value becomes the text null. The joined string is then encoded as a whole, so a=1 and b=x y
     * give a=1&b=x%20y.
     */
    public static String toRequestQueryString(Map<String, String> query) {
        StringBuffer ret = new StringBuffer();
        for (String name : query.keySet()) {
            String value = query.get(name);
            ret.append(name).append("=").append(value).append("&");
        }

        // remove last '&'
        if (ret.length() > 0) {
            ret.deleteCharAt(ret.length() - 1);
        }
        return RequestUtil.urlEncode(ret.toString());
    }

    public static String urlEncode(String in) {

        try {
            // The URI constructor quotes only characters that are illegal in a query. '&' and '='
            // stay as they are, and a space becomes %20, so NUTS Region gives NUTS%20Region.
            URI query = new URI(null, null, null, in, null);
            String encoded = query.getRawQuery();
            return encoded;

        } catch (URISyntaxException e) {
            throw new IllegalStateException("KVP Query is invalid: " + in, e); //NOI18N
        }


    }

    public static void main(String[] args) {
        String query = "NUTS Region";
        System.out.println(RequestUtil.urlEncode(query));
    }

}
