/*
 * Serves a WMS GetCapabilities XML document from a disk cache kept in one directory per server
 * object. On a request, it looks first for a custom file named from the requested version and
 * language, then for a calculated file. If neither exists, it forwards the request to the WMS
 * extension and transforms the answer through the inherited writeGetCapabilitiesResponse. It
 * stores the result through a temporary file and a rename, then returns the file's bytes as
 * text/xml. The request-less execute overload rebuilds the calculated file unless a custom file
 * exists.
 */
package com.esri.a4i.soe.view.handler;

import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.util.ResponseUtil;
import com.esri.a4i.soe.view.ViewServiceOperation;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

public class CachedDOMGetCapabilitiesOperationHandler extends
        DOMGetCapabilitiesOperationHandler {

    /**
     * The response always comes from a file on disk, so a freshly generated document is written
     * first and then read back like a cached one.
     */
    @Override
    public void execute(ViewServiceOperation operation,
                        SOERequestContext requestContext,
                        SOEProcessContext soeProcessContext) throws Exception {

        String physicalOutputDirectoryName = constructPhysicalViewServiceCapabilitiesDirectoryName();
        File directory = getOrCreatePhysicalViewServiceCapabilitiesDirectory(physicalOutputDirectoryName);

        // For VERSION=1.3.0 and LANGUAGE=de this resolves to GetCapabilities130_DE_custom.xml
        // inside the cache directory.
        String customFileName = constructCustomGetCapabilitiesFilename(requestContext);
        File capDoc = resolveCapabilitiesFile(directory, customFileName);

        boolean capabilitiesExist = capDoc.exists();

        if (getLogger().isInfoEnabled()) {
            getLogger().info("the custom capabilities document path is {0}, file exists: {1}", capDoc.getAbsolutePath(), capabilitiesExist);
        }

        // A custom document takes precedence, and the calculated name is only tried when no custom
        // file is present.
        if (!capabilitiesExist) {
            String fileName = constructGetCapabilitiesFilename(requestContext);
            capDoc = resolveCapabilitiesFile(directory, fileName);
            capabilitiesExist = capDoc.exists();

            if (getLogger().isInfoEnabled()) {
                getLogger().info("the calculated capabilities document path is {0}, file exists: {1}", capDoc.getAbsolutePath(), capabilitiesExist);
            }
        }

        String baseUrl = getOnlineResource(requestContext);

        if (!capabilitiesExist) {
            getCapabilitiesAndSaveToDisk(requestContext, capDoc, baseUrl);
        }

        requestContext.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type", "text/xml"));

        if (getLogger().isInfoEnabled()) {
            getLogger().info("Get bytes from existing document and putting to response.");
        }

        // The stream is closed in the finally block even if reading fails, so the cached file is
        // not left open.
        FileInputStream fileInputStream = new FileInputStream(capDoc);
        try {
            requestContext.setResponse(getBytesFromExistingWMSCapDoc(fileInputStream));
        } finally {
            fileInputStream.close();
        }
    }

    /**
     * Used by the request-less execute overload: the configured online resource is preferred, and
     * a null or empty value falls back to the virtual output directory.
     */
    private String getOnlineResourceFromContext() {
        String baseUrl = getOnlineResource();
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = getSOEProcessContext().getA4IVirtualOutputDirectory();
        }
        return baseUrl;

    }

    /**
     * Rebuilds the cached calculated document for one version and language from the given query
     * parameters, without producing a response.
     */
    public void execute(String version, String language, Map< String, String > requestQueryParams) throws Exception {

        String physicalOutputDirectoryName = constructPhysicalViewServiceCapabilitiesDirectoryName();
        File directory = getOrCreatePhysicalViewServiceCapabilitiesDirectory(physicalOutputDirectoryName);

        String customFileName = constructCustomGetCapabilitiesFilename(version, language);
        File capDocCustom = resolveCapabilitiesFile(directory, customFileName);

        boolean customCapabilitiesExist = capDocCustom.exists();

        if (getLogger().isInfoEnabled()) {
            getLogger().info("the custom capabilities document path is {0}, file exists: {1}", capDocCustom.getAbsolutePath(), customCapabilitiesExist);
        }

        // An existing custom document is left untouched and nothing is regenerated for this
        // version and language.
        if (customCapabilitiesExist) {
            return;
        }

        String fileName = constructGetCapabilitiesFilename(version, language);
        File capDoc = resolveCapabilitiesFile(directory, fileName);
        boolean capabilitiesExist = capDoc.exists();

        if (getLogger().isInfoEnabled()) {
            getLogger().info("the calculated capabilities document path is {0}, file exists: {1}", capDoc.getAbsolutePath(), capabilitiesExist);
        }

        // The stale calculated file is removed before regeneration, so it is rebuilt from the
        // current upstream answer.
        if (capabilitiesExist) {
            capDoc.delete();
        }
        String baseUrl = getOnlineResourceFromContext();
        getCapabilitiesAndSaveToDisk(capDoc, baseUrl, requestQueryParams);
    }

    private void getCapabilitiesAndSaveToDisk(File capDoc, String baseUrl, Map< String, String > requestQueryParams) throws XPathExpressionException, IOException {
        if (getLogger().isInfoEnabled()) {
            getLogger().info("forwarding request to WMSServer including transformation to INSPIRE.");
        }

        InMemoryBinaryResponse wmsExtResponse = forwardToWMSExtension(requestQueryParams);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(wmsExtResponse.getBytes());
        // The transformed bytes receive both the base URL and the virtual output directory, which
        // the inherited writer uses to build the document.
        byte[] out = writeGetCapabilitiesResponse(baseUrl, getSOEProcessContext().getA4IVirtualOutputDirectory(), byteArrayInputStream);

        // The document is written to a temporary file and then renamed, so a concurrent request
        // never reads a file that is still being written.
        File tmpDoc = File.createTempFile("GetCapabilities", ".tmp", capDoc.getParentFile());
        try {
            FileOutputStream stream = new FileOutputStream(tmpDoc);
            try {
                stream.write(out);
            } finally {
                // Close failures are ignored here so they cannot replace an exception thrown by
                // the write above.
                try {
                    byteArrayInputStream.close();
                } catch (Throwable t) {
                }
                try {
                    stream.close();
                } catch (Throwable t) {
                }
            }
            // A failed rename is accepted when the target already exists, for example when another
            // request stored the same document first. Only when neither holds is an IOException
            // raised.
            if (!tmpDoc.renameTo(capDoc) && !capDoc.exists()) {
                throw new IOException("could not store capabilities document " + capDoc.getAbsolutePath());
            }
        } finally {
            // After a successful rename the temporary file no longer exists, so this delete only
            // removes leftovers from a failed write or rename.
            tmpDoc.delete();
        }
    }

    private void getCapabilitiesAndSaveToDisk(SOERequestContext requestContext, File capDoc, String baseUrl) throws XPathExpressionException, IOException {
        getCapabilitiesAndSaveToDisk(capDoc, baseUrl, requestContext.getRequestQueryParams());
    }

    /**
     * Rejects any name whose canonical parent is not the canonical cache directory. A name such as
     * "../x.xml" or "sub/x.xml" raises an IOException, which keeps request-derived names inside
     * the directory.
     */
    private File resolveCapabilitiesFile(File directory, String fileName) throws IOException {
        File file = new File(directory, fileName);
        File parent = file.getCanonicalFile().getParentFile();
        if (parent == null || !parent.equals(directory.getCanonicalFile())) {
            throw new IOException("invalid capabilities document name: " + fileName);
        }
        return file;
    }

    private String constructGetCapabilitiesFilename(String version, String language) {
        // Dots are stripped from the version and the language is upper-cased: "1.3.0" and "de"
        // give GetCapabilities130_DE.xml. Both arguments must be non-null.
        return "GetCapabilities" + version.replace(".", "") + "_" + language.toUpperCase() + ".xml";
    }

    private String constructCustomGetCapabilitiesFilename(String version, String language) {
        return "GetCapabilities" + version.replace(".", "") + "_" + language.toUpperCase() + "_custom" + ".xml";
    }

    private String constructGetCapabilitiesFilename(SOERequestContext requestContext) {

        String version = requestContext.getRequestQueryParam("VERSION");
        // Only a missing VERSION defaults to 1.3.0. An empty VERSION yields a name like
        // GetCapabilities_DE.xml, while a blank LANGUAGE falls back to the current request
        // language.
        if (null == version) {
            version = "1.3.0";
        }

        String language = requestContext.getRequestQueryParam("LANGUAGE");
        if (null == language || language.trim().length() == 0) {
            language = getInspireDomainInformation().getCurrentRequestLanguage();
        }

        return constructGetCapabilitiesFilename(version, language);
    }

    private String constructCustomGetCapabilitiesFilename(SOERequestContext requestContext) {
        String version = requestContext.getRequestQueryParam("VERSION");
        if (null == version) {
            version = "1.3.0";
        }

        String language = requestContext.getRequestQueryParam("LANGUAGE");
        if (null == language || language.trim().length() == 0) {
            language = getInspireDomainInformation().getCurrentRequestLanguage();
        }

        return constructCustomGetCapabilitiesFilename(version, language);
    }


    /**
     * mkdir creates only the last path level, so the parent directory must already exist.
     */
    private File getOrCreatePhysicalViewServiceCapabilitiesDirectory(String dirName) {
        File directory = new File(dirName);
        if (!directory.exists()) {

            if (getLogger().isInfoEnabled()) {
                getLogger().info("create dir {0}", dirName);
            }
            directory.mkdir();

        } else {
            if (getLogger().isInfoEnabled()) {
                getLogger().info("dir already exists {0}", dirName);
            }
        }
        return directory;
    }

    /**
     * No separator is inserted after the physical output directory, so that string must end with
     * one. For example, "/out/", configuration "a/b" and type "T" give "/out/a_b_T_inspireview".
     */
    private String constructPhysicalViewServiceCapabilitiesDirectoryName() throws IOException {
        return getSOEProcessContext().getPhysicalOutputDirectory() +
                getSOEProcessContext().getServerObjectHelper().getServerObject()
                                        .getConfigurationName().replace("/", "_") + "_" +
                getSOEProcessContext().getServerObjectHelper().getServerObject().getTypeName() + "_inspireview";
    }

    private byte[] getBytesFromExistingWMSCapDoc(FileInputStream in) {
        try {
            // The buffer is sized from available(). The loop stops when the buffer is full or the
            // stream ends. Any exception is logged and rethrown.
            byte[] bytes = new byte[in.available()];
            DataInputStream dis = new DataInputStream(in);
            int read = 0;
            int numRead = 0;
            while (read < bytes.length && ((numRead = dis
                    .read(bytes, read, bytes.length - read)) >= 0)) {
                read = read + numRead;
            }
            return bytes;
        } catch (Exception e) {
            getLogger().error("cannot read from FileInputStream.", new Object[]{e});
            throw new RuntimeException(e);
        }
    }


}
