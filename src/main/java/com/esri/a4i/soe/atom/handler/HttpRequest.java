/*
 * Opens and sets up an HTTP POST connection to the given URL for chunked streaming output.
 */
package com.esri.a4i.soe.atom.handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

    public class HttpRequest 
    {
      public void execute(String url) throws IOException
      {
        int CHUNK_SIZE = 2 * 1024;
        URL urlObj = new URL(url);
        HttpURLConnection _conn = (HttpURLConnection)urlObj.openConnection();
        _conn.setRequestMethod("POST");
        _conn.setUseCaches(false); // disable data caching
        _conn.setDoOutput(true);
        // Chunks of 2048 bytes (2 * 1024) let the body be streamed without stating its length in
        // advance.
        _conn.setChunkedStreamingMode(CHUNK_SIZE);
      }
    }
