package com.esri.a4i.ifc.soe.common;

import com.esri.a4i.ifc.soe.api.Callback;
import com.esri.a4i.ifc.soe.api.MessageResources;
import com.esri.a4i.ifc.soe.api.SOEException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

/**
 * Common response things like writing to {@link OutputStream} with proper encoding.
 */
public final class ResponseUtil {

    /**
     * Suppress default constructor
     */
    private ResponseUtil() {
        super();
    }

    /**
     * Do something with {@link java.io.Writer} for an {@link java.io.OutputStream}
     *
     * Create a writer with the char encoding set and handle exceptions and
     * closing of the Writer (and also the OutputStream itself)
     * @param outputStream {@link java.io.OutputStream} to write to
     * @param characterEncoding char encoding to use for conversion to charcters
     * @param callback what to do with the Writer
     * @throws SOEException if the output stream cannot be written or something goes wrong inside
     * the callback
     */
    public static void doWithOutputWriter(OutputStream outputStream, String characterEncoding,
                                          Callback<Writer> callback)
        throws SOEException {
        // A null or empty encoding falls back to UTF-8.
        String encoding = characterEncoding != null && characterEncoding.length() != 0 ?
                          characterEncoding : "UTF-8"; //NOI18N
        Writer out = null;
        try {
            // With a null callback no writer is created, so nothing is written and the stream is
            // not closed here.
            if (callback != null) {
                out = new OutputStreamWriter(outputStream, encoding);
                callback.doWith(out);
                out.flush();
            }
        } catch (Exception e) {
            if (e instanceof SOEException) {
                throw (SOEException)e;
            } else {
                throw new SOEException("server", //NOI18N
                                       MessageResources.Current.getMessage("error.unkown", new Object[]{e}),
                                       e);
            }

        } finally {
            // Closing the writer flushes the characters still buffered in the OutputStreamWriter
            // and closes the stream under it. Skipping this would lose the tail of the output.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Pass through an {@link java.io.OutputStream} to a callback, handling appropriate
     * closing of the stream in the end.
     * @param outputStream {@link java.io.OutputStream} to write to
     * @param callback What to do with the OutputStream
     * @throws SOEException if anything goes wrong within the callback handling.
     */
    public static void doWithOutputStream(OutputStream outputStream,
                                          Callback<OutputStream> callback)
        throws SOEException {

        // The stream is closed in every case, including a null callback, so callers must not write
        // to it afterwards.
        try {
            if (callback != null) {
                callback.doWith(outputStream);
            }
        } catch (Exception e) {
            if (e instanceof SOEException) {
                throw (SOEException)e;
            } else {
                throw new SOEException("server", //NOI18N
                                       MessageResources.Current.getMessage("error.unkown", new Object[]{e}),
                                       e);
            }
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Create header map ready to pass into SOE stuff
     *
     * Creates a {@link TreeMap} with case-insensitive keys, so values can be retrieved
     * regardless of the header name casing.
     * @param headers String pairs of [header name, header value]
     * @return a {@link TreeMap} with case <code>insensitive</code> keys
     */
    public static Map<String, String> createResponseHeaders(String... headers) {
        // Arguments alternate name and value, and the loop steps two at a time. An odd count makes
        // the last name read past the array and throws ArrayIndexOutOfBoundsException. A repeated
        // name that differs only in case overwrites the earlier value.
        Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null && headers.length > 0) {
            for (int i = 0; i < headers.length; i++) {
                String key = headers[i++];
                String val = headers[i];
                responseHeaders.put(key, val);
            }
        }
        return responseHeaders;
    }
}
