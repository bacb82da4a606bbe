/*
 * Mutable holder that carries one OpenSearch request between OpenSearchHandler and the operation
 * handlers. The request parameters are set during validation and the output location just before
 * processing; the result fields (mime type, encoding, file name, download URL) are read back by
 * OpenSearchHandler after a handler has run. Every field starts as an empty string, so callers
 * test length() rather than null, and an empty value means the item was not given.
 */
package com.esri.a4i.soe.atom.handler;

public class OpenSearchQuery {

    /**
     * Set only from a non-empty q parameter; when it is set, the identifier, language, type and
     * crs fields stay empty.
     */
    private String searchText = "";

    private String uriCode = "";

    private String uriNamespace = "";

    /**
     * After validation, crs and type are either both set or both empty; together they select the
     * get-dataset operation.
     */
    private String crs = "";

    private String language = "";

    private String type = "";

    //results metadata
    private String mimeType = "";

    private String contentEncoding = "";

    /**
     * Compared case-insensitively with "multipart" by OpenSearchHandler to decide whether the
     * result bytes are written as XML.
     */
    private String outputFileName = "";

    /**
     * Treated as blank after trimming when OpenSearchHandler chooses between writing XML and
     * redirecting.
     */
    private String downloadUrl = "";

    private String atomOutputLocation = "";

    public String getAtomOutputLocation() {
        return atomOutputLocation;
    }

    public void setAtomOutputLocation(String atomOutputLocation) {
        this.atomOutputLocation = atomOutputLocation;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getOutputFileName() {
        return outputFileName;
    }

    public void setOutputFileName(String outputFileName) {
        this.outputFileName = outputFileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getUriCode() {
        return uriCode;
    }

    public void setUriCode(String uriCode) {
        this.uriCode = uriCode;
    }

    public String getUriNamespace() {
        return uriNamespace;
    }

    public void setUriNamespace(String uriNamespace) {
        this.uriNamespace = uriNamespace;
    }

    public String getCrs() {
        return crs;
    }

    public void setCrs(String crs) {
        this.crs = crs;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
