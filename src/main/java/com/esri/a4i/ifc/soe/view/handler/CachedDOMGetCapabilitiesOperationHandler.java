/*
 * Serves the INSPIRE GetCapabilities document from a file cache, keeping one file per requested
 * version and language. The files sit in a directory named after the service's configuration and
 * type. On a cache miss, the WMS extension's answer is run through the inherited
 * createGetCapabilitiesResponse into a temporary file, which is then renamed into place. Every
 * request, whether a hit or a miss, then streams the cached file back as text/xml.
 */
package com.esri.a4i.ifc.soe.view.handler;

import com.esri.a4i.ifc.soe.api.Callback;
import com.esri.a4i.ifc.soe.api.Request;
import com.esri.a4i.ifc.soe.api.Response;
import com.esri.a4i.ifc.soe.common.ResponseUtil;
import com.esri.a4i.ifc.soe.view.Operation;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.xpath.XPathExpressionException;

public class CachedDOMGetCapabilitiesOperationHandler extends DOMGetCapabilitiesOperationHandler {


    public void execute(Operation operation, Request request, Response response) throws Exception {
        // the cache directory lies below the physical output directory of the service

        String physicalOutputDirectoryName = constructPhysicalViewServiceCapabilitiesDirectoryName();
        // The directory has to exist before the cache file can be looked up or the temporary file
        // created inside it.
        File directory = getOrCreatePhysicalViewServiceCapabilitiesDirectory(physicalOutputDirectoryName);

        // check if there is already a cached capabilities response
        String fileName = constructGetCapabilitiesFilename(request);  // e.g. GetCapabilities130_EN.xml
        final File capDoc = new File(directory, fileName);
        boolean capabilitiesExist =  capDoc.exists();

        if (getLogger().isInfoEnabled()) { getLogger().info("the calculated capabilities document path is {0}, file exists: {1}", capDoc.getAbsolutePath(), capabilitiesExist);  }

        // get views base url
        String baseUrl = getBaseUrl(request);

        // if not, write the capabilities to that file.
        if (!capabilitiesExist) {
            // An existing file is reused unchanged, so the WMS extension is contacted only when
            // the file is missing.
            getCapabilitiesAndSaveToDisk(request, capDoc, baseUrl);
        }

        // set headers for response.
        response.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type", "text/xml"));

        // write the existing response to request
        if (getLogger().isInfoEnabled()) { getLogger().info("Get bytes from existing document and putting to response."); }
        ResponseUtil.doWithOutputStream(response.getResponseOutputStream(), new Callback<OutputStream>() {
            public void doWith(OutputStream out) throws Exception {
                FileInputStream fileInputStream = new FileInputStream(capDoc);
                try {
                    // The whole file is read into memory before it is written to the response.
                    out.write(getBytesFromExistingWMSCapDoc(fileInputStream));
                } finally {
                    fileInputStream.close();
                }
            }
        });

    }


    private void getCapabilitiesAndSaveToDisk(Request request, File capDoc, String baseUrl) throws XPathExpressionException, IOException {
        if (getLogger().isInfoEnabled()) { getLogger().info("forwarding request to WMSServer including transformation to INSPIRE."); }

        // The temporary file is created next to the target, so renameTo only moves it within one
        // directory.
        File tmpDoc = File.createTempFile("GetCapabilities", ".tmp", capDoc.getParentFile());
        try {
            FileOutputStream stream = new  FileOutputStream(tmpDoc);
            try {
                // The request's own query parameters are forwarded, so the version and language in
                // the answer match those in the file name.
                InMemoryBinaryResponse wmsExtResponse = forwardToWMSExtension(request.getRequestQueryParams());
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(wmsExtResponse.getBytes());
                // transform capabilities document accordingly
                createGetCapabilitiesResponse(baseUrl, getSOEProcessContext().getIFCVirtualOutputDirectory(), byteArrayInputStream, stream);

                // cleanup wms resources
                try { byteArrayInputStream.close(); } catch(Throwable t) { /* ignore */ };
            } finally {
                try { stream.close(); } catch(Throwable t) { /* ignore */ };
            }
            // A failed rename counts as an error only if the target is still missing. A file that
            // appeared meanwhile is accepted.
            if (!tmpDoc.renameTo(capDoc) && !capDoc.exists()) {
                throw new IOException("could not store capabilities document " + capDoc.getAbsolutePath());
            }
        } finally {
            // After a successful rename the temporary file no longer exists, so this delete only
            // removes a leftover from a failed run.
            tmpDoc.delete();
        }

    }

    /**
     *
     * @param request ArcServer type request
     * @return filename string pointing to the cached getCapabilities response
     */
    private String constructGetCapabilitiesFilename(Request request) {
        String version = request.getRequestQueryParam("VERSION");
        // Only a missing VERSION gets the default. An empty value stays empty.
        if (null == version) {
            version = "1.3.0";
        }
        String language = request.getRequestQueryParam("LANGUAGE");
        if (null == language || language.trim().length() == 0) {
            language = getInspireDomainInformation().getCurrentRequestLanguage();
        }
        // Every character outside letters, digits, '_' and '-' is removed. For example, version
        // "1.3.0" and language "eng" give GetCapabilities130_ENG.xml.
        return "GetCapabilities"+version.replaceAll("[^A-Za-z0-9_-]", "")+"_"+ language.replaceAll("[^A-Za-z0-9_-]", "").toUpperCase()+".xml";
    }

    private File getOrCreatePhysicalViewServiceCapabilitiesDirectory(String dirName) {
        File directory = new File(dirName);
        if (!directory.exists()) {
            if (getLogger().isInfoEnabled()) { getLogger().info("create dir {0}", dirName); }
            // mkdir creates only the last directory level, and its result is not checked.
            directory.mkdir();
        } else {
            if (getLogger().isInfoEnabled()) { getLogger().info("dir already exists {0}", dirName); }
        }
        return directory;

    }

    private String constructPhysicalViewServiceCapabilitiesDirectoryName() throws IOException {
        // The parts are joined with no separator added. Slashes in the configuration name become
        // underscores, so "f/svc" with type "T" gives the suffix f_svc_T_inspireview.
        String cacheDirName = getSOEProcessContext().getPhysicalOutputDirectory() +
                getSOEProcessContext().getServerObjectHelper().getServerObject().getConfigurationName().replace("/", "_") +"_"+
                getSOEProcessContext().getServerObjectHelper().getServerObject().getTypeName() + "_inspireview";

        return cacheDirName;
    }

    private byte[] getBytesFromExistingWMSCapDoc(FileInputStream in) {
        try {
            // The buffer size comes from available(). The loop repeats reads until the buffer is
            // full or the stream ends, because one read may return fewer bytes.
            byte[] bytes = new byte[in.available()];
            int read = 0;
            DataInputStream dis = new DataInputStream(in);
            while (read < bytes.length) {
                int numRead = dis.read(bytes, read, bytes.length-read);
                if (numRead < 0) {
                    break;
                }
                read+=numRead;
            }

            return bytes;
        }
        catch(Exception e) {
            e.printStackTrace();
            // Failures are rethrown unchecked, so they leave the output callback.
            throw new RuntimeException(e);
        }
    }
  }
