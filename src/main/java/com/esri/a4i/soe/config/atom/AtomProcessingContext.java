package com.esri.a4i.soe.config.atom;

import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.xml.SimpleNamespaceContext;
import com.esri.a4i.soe.common.xml.XMLUtil;
import com.esri.arcgis.server.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Document;

/**
 * AtomProcessingContext holds the state of variables used in interpretation and processing of ATOM Configuration.
 *
 */
public class AtomProcessingContext {

   
    /**
     * Shared by every instance and parsed from the classpath only once, by the first constructor
     * call. Later contexts get the same Document, so a change made through one is seen by all.
     */
    private static Document atomValidation = null;
    
    private AtomSource atomSource;
    
    private SOEProcessContext soeCtx;
    
    private Logger logger;
    
    private String atomInputFilePath = null;
    
    private String atomInputFileName = null;
    
    private String atomOutputDirectory = null;
    
    
    private String atomOutputFilePath = null;
    
    private String currentDirectory = null;
    
    private String serviceUrl = null;
    
    private String serviceAtomBaseUrl = null;
    
    /**
     * Starts as an empty object rather than null, so callers can add to it without calling
     * setAtomJson first.
     */
    private JSONObject atomJson = new JSONObject();
    
    private JSONWriter atomJsonWriter = null;
    
    private NamespaceContext namespaceContext = null;
    
    private MessageResources messageResources = null;
    
    
    /**
     * The validation document is loaded before the namespace context is set up. A context created
     * from outside this package can't skip either step.
     */
    AtomProcessingContext() {
        if (atomValidation == null) {
            // A leading slash makes the path resolve from the classpath root, not from this
            // class's package.
            atomValidation = read("/atom-validation.xml");
        }
        setUpNamespaceContext();
    }

    /**
     * @return the messageResources
     */
    public MessageResources getMessageResources() {
        return messageResources;
    }

    /**
     * @param messageResources the messageResources to set
     */
    public void setMessageResources(MessageResources messageResources) {
        this.messageResources = messageResources;
    }
    
    /**
     * Reads an XML document from a classpath resource.
     */
    public Document read(final String source) {
        Document doc = null;
        // getResourceAsStream returns null when the resource is absent. The finally block below
        // allows for that.
        InputStream in = AtomProcessingContext.class.getResourceAsStream(source);
        try {
            doc = XMLUtil.parse(in);
        } finally {
            if (in != null) {
                try {
                    // A failed close is ignored, so it never replaces the parse result or the
                    // parse exception.
                    in.close();
                } catch (IOException x) {

                }
            }
        }
        return doc;
    }

    /**
     * Registers the Atom, OpenSearch, GeoRSS and INSPIRE DLS namespace prefixes.
     */
    private void setUpNamespaceContext() {
        // Each instance builds its own context, so setNamespaceContext on one context leaves the
        // others unchanged.
        SimpleNamespaceContext ctx = new SimpleNamespaceContext();
        ctx.add("atom", "http://www.w3.org/2005/Atom");
        ctx.add("opensearch", "http://a9.com/-/spec/opensearch/1.1/");
        ctx.add("georss", "http://www.georss.org/georss");
        ctx.add("inspire_dls", "http://inspire.ec.europa.eu/schemas/inspire_dls/1.0");
        this.namespaceContext = ctx;
    }
    
    /**
     * @return the atomValidation
     */
    public Document getAtomValidation() {
        // Returns the shared static document. It is the same instance for every context.
        return atomValidation;
    }

    /**
     * @return the namespaceContext
     */
    public NamespaceContext getNamespaceContext() {
        // This is the four-prefix context built in the constructor, unless it was replaced through
        // setNamespaceContext.
        return namespaceContext;
    }

    /**
     * @param namespaceContext the namespaceContext to set
     */
    public void setNamespaceContext(NamespaceContext namespaceContext) {
        this.namespaceContext = namespaceContext;
    }

    /**
     * @return the currentDirectory
     */
    public String getCurrentDirectory() {
        return currentDirectory;
    }

    /**
     * @return the serviceAtomBaseUrl
     */
    public String getServiceAtomBaseUrl() {
        return serviceAtomBaseUrl;
    }

    /**
     * @param serviceAtomBaseUrl the serviceAtomBaseUrl to set
     */
    public void setServiceAtomBaseUrl(String serviceAtomBaseUrl) {
        this.serviceAtomBaseUrl = serviceAtomBaseUrl;
    }

    /**
     * @param currentDirectory the currentDirectory to set
     */
    public void setCurrentDirectory(String currentDirectory) {
        this.currentDirectory = currentDirectory;
    }

    /**
     * @return the atomJson
     */
    public JSONObject getAtomJson() {
        return atomJson;
    }

    /**
     * @param atomJson the atomJson to set
     */
    public void setAtomJson(JSONObject atomJson) {
        // Replaces the whole object. Code holding the reference returned earlier by getAtomJson
        // keeps the old one.
        this.atomJson = atomJson;
    }

    /**
     * @return the serviceUrl
     */
    public String getServiceUrl() {
        return serviceUrl;
    }

    /**
     * @param serviceUrl the serviceUrl to set
     */
    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    /**
     * @return the logger
     */
    public Logger getLogger() {
        return logger;
    }

    /**
     * @return the atomOutputFilePath
     */
    public String getAtomOutputFilePath() {
        return atomOutputFilePath;
    }

    /**
     * @param atomOutputFilePath the atomOutputFilePath to set
     */
    public void setAtomOutputFilePath(String atomOutputFilePath) {
        this.atomOutputFilePath = atomOutputFilePath;
    }

    /**
     * @param logger the logger to set
     */
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * @return the soeCtx
     */
    public SOEProcessContext getSoeCtx() {
        return soeCtx;
    }

    /**
     * @param soeCtx the soeCtx to set
     */
    public void setSoeCtx(SOEProcessContext soeCtx) {
        this.soeCtx = soeCtx;
    }

    /**
     * @return the atomOutputDirectory
     */
    public String getAtomOutputDirectory() {
        return atomOutputDirectory;
    }

    /**
     * @param atomOutputDirectory the atomOutputDirectory to set
     */
    public void setAtomOutputDirectory(String atomOutputDirectory) {
        this.atomOutputDirectory = atomOutputDirectory;
    }

    /**
     * @return the atomSource
     */
    public AtomSource getAtomSource() {
        return atomSource;
    }

    /**
     * @param atomSource the atomSource to set
     */
    public void setAtomSource(AtomSource atomSource) {
        this.atomSource = atomSource;
    }

    /**
     * @return the atomInputFilePath
     */
    public String getAtomInputFilePath() {
        return atomInputFilePath;
    }

    /**
     * @param atomInputFilePath the atomInputFilePath to set
     */
    public void setAtomInputFilePath(String atomInputFilePath) {
        this.atomInputFilePath = atomInputFilePath;
    }

    /**
     * @return the atomInputFileName
     */
    public String getAtomInputFileName() {
        return atomInputFileName;
    }

    /**
     * @param atomInputFileName the atomInputFileName to set
     */
    public void setAtomInputFileName(String atomInputFileName) {
        this.atomInputFileName = atomInputFileName;
    }

    /**
     * @return the atomJsonWriter
     */
    public JSONWriter getAtomJsonWriter() {
        return atomJsonWriter;
    }

    /**
     * @param atomJsonWriter the atomJsonWriter to set
     */
    public void setAtomJsonWriter(JSONWriter atomJsonWriter) {
        this.atomJsonWriter = atomJsonWriter;
    }

                
}
