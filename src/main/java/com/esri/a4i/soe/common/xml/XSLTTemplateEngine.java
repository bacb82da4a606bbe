/*
 * Compiles XSLT stylesheets once into reusable Templates, stores them under caller-chosen names,
 * and runs them against XML input streams. A name must be registered with addTemplate before any
 * executeTemplate overload can use it. Each run builds a fresh Transformer from the stored
 * Templates and passes the context map as namespaced stylesheet parameters. It parses the input
 * with a SAX reader whose external entities resolve to empty content. The three overloads differ
 * only in where the result goes: buffered and then written to a ResponseStreamer, returned as a
 * byte array, or written straight to a caller's OutputStream. Unknown or unloadable templates
 * raise IllegalArgumentException, and failed runs raise IllegalStateException.
 */
package com.esri.a4i.soe.common.xml;

import com.esri.a4i.soe.api.Logger;
import com.esri.arcgis.server.ResponseStreamer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * XSLTTemplateEngine
 *
 * Supports XSLT Template Execution in client code.
 *
 */
public class XSLTTemplateEngine implements TemplateEngine {

    /**
     * Compiled stylesheets keyed by the name given to addTemplate; adding under a name that is
     * already present replaces the earlier entry.
     */
    private Map<String, Templates> m_templates = new HashMap<String, Templates>();
    
    private TransformerFactory m_transformerFactory = null;
    /**
     * Locates stylesheet files for addTemplate. The constructor also hands this instance to the
     * factory, so replacing it later through the setter changes only how addTemplate looks up the
     * top-level file, not the resolver the factory already holds.
     */
    private URIResolver m_templateURIResolver = new ClasspathURIResolver();
    /**
     * Namespace URI placed in braces before each context key to form the parameter name a
     * stylesheet must declare; it is read on every run, so changing it also affects templates
     * added earlier.
     */
    private String m_templateParameterPrefix;
    
    /**
     * 
     * An entity resolver returning empty content. Used when 'external entities' must not be resolved (e.g. returned XML).  
     */
    private static EntityResolver DISABLED_ENTITY_RESOLVER = new EntityResolver() {
        
        @Override
        public InputSource resolveEntity (String publicId, java.lang.String systemId)
                throws SAXException, IOException
        {
            // Any external entity or DTD the input refers to is read as an empty stream, so
            // parsing pulls in no outside content.
            return new InputSource(new ByteArrayInputStream(new byte[0]));
        }
    };
    
    /**
     * Logs and rethrows every report, warnings included, so the first problem stops stylesheet
     * compilation in the factory instead of being recorded and passed over.
     */
    private static final ErrorListener EARLYTHROWING_ERRORHANDLER = new ErrorListener() {

        @Override
        public void error (TransformerException exception)
                throws TransformerException {
            Logger.Current.get().warn("XSLT Error {0}", exception.getMessageAndLocation());
            throw exception;
        }

        @Override
        public void fatalError (TransformerException exception)
                throws TransformerException {
            Logger.Current.get().warn("XSLT Error {0}", exception.getMessageAndLocation());
            throw exception;
        }

        @Override
        public void warning (TransformerException exception)
                throws TransformerException {
            Logger.Current.get().warn("XSLT Error {0}", exception.getMessageAndLocation());
            throw exception;
        }
    };
    
    
    /**
     * Creates a new instance of XSLTTemplateEngine
     */
    public XSLTTemplateEngine() {
        m_templateParameterPrefix = "http://inspire.esri.com/a4i/xslt/params";
        // The single factory built here compiles every stylesheet passed to addTemplate, and it is
        // configured with the resolver and error listener before any of them is compiled.
        TransformerFactory fac = TransformerFactory.newInstance();
        fac.setURIResolver(getTemplateURIResolver());
        fac.setErrorListener(EARLYTHROWING_ERRORHANDLER);
        m_transformerFactory = fac;
    }

    public URIResolver getTemplateURIResolver() {
        return m_templateURIResolver;
    }

    public void setTemplateURIResolver(URIResolver templateURIResolver) {
        m_templateURIResolver = templateURIResolver;
    }

    public String getTemplateParameterPrefix() {
        return m_templateParameterPrefix;
    }

    public void setTemplateParameterPrefix(String templateParameterPrefix) {
        m_templateParameterPrefix = templateParameterPrefix;
    }
    
    public TransformerFactory getTransformerFactory() {
        return m_transformerFactory;
    }

    public boolean isTemplate(String name) {
        return m_templates.containsKey(name);
    }

    public void removeTemplate(String name) {
        m_templates.remove(name);
    }

    public void addTemplate(String name, String fileName) {
        Source templateSource;
        try {
            // Resolved with an empty base URI, so the resolver alone decides how the file name
            // maps to a location; a null result means nothing was found.
            templateSource = getTemplateURIResolver().resolve(fileName, "");
        } catch (TransformerException e) {
            throw new IllegalArgumentException("template <"+name+" ("+fileName+")"+"> not found! Msg: "+e);
        }
        if (templateSource==null) {
            throw new IllegalArgumentException("template <"+name+" ("+fileName+")"+"> not found!");
        }
        try {
            //sanity check
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The transformer from a new default factory serves only to log which XSLT
            // implementation the platform supplies; the stored template comes from the configured
            // factory below.
            Logger.Current.get().info("transformerFact cls name : "+transformer.getClass().getCanonicalName());            
            
            // Compilation goes through the configured factory, so the rethrowing listener turns
            // any stylesheet warning or error into the exception caught below, and nothing is
            // stored under the name.
            Templates templates = getTransformerFactory().newTemplates(templateSource);
            m_templates.put(name, templates);
        } catch (TransformerConfigurationException e) {
            throw new IllegalArgumentException("can't load template <"+name+" ("+fileName+")"+">! Msg:"+e, e);
        }

    }

    @Override
    public void executeTemplate(String templateName, InputStream in, ResponseStreamer out,
            Map<String, Object> contextObjects) {
        // Lookup uses the exact registered name; an unknown name fails before any input is read.
        Templates templates = m_templates.get(templateName);
        if (templates==null) {
            throw new IllegalArgumentException("Template <"+templateName+"> not registered, please use 'addTemplate' previous!");
        }
        
        try {
            // A new Transformer per call keeps parameters of one run out of the next, while the
            // compiled Templates are shared.
            Transformer transformer = templates.newTransformer();

            // A null map throws here inside the try block and is reported as IllegalStateException
            // like any other failure.
            if (!contextObjects.isEmpty()) {
                for( Map.Entry<String, Object> entry : contextObjects.entrySet() ) {
                    String name = entry.getKey();
                    Object val = entry.getValue();
                    // Builds the name in {uri}local form: for key lang and prefix P it gives
                    // {P}lang, which the stylesheet sees as a parameter named lang in namespace P.
                    String lookupName = new StringBuffer().append("{").append(getTemplateParameterPrefix()).append("}").append(name).toString();
                    transformer.setParameter( lookupName, val);
                }
            }
                    
            XMLReader xmlReader = XMLReaderFactory.createXMLReader();
            //no need to resolve external entities
            xmlReader.setEntityResolver(DISABLED_ENTITY_RESOLVER);
            
            SAXSource inSource = new SAXSource(xmlReader, new InputSource(in));
            // The whole result is collected in memory first, so the ResponseStreamer receives
            // nothing if the transformation fails partway.
            StreamResult outResult = new StreamResult(new ByteArrayOutputStream());
            transformer.transform(inSource, outResult);
            ByteArrayOutputStream bs = (ByteArrayOutputStream)outResult.getOutputStream();
            byte[] data = bs.toByteArray();
            // The complete output goes out in one write; a failure here is also wrapped into
            // IllegalStateException by the catch below.
            out.write(data);
            return;
        } catch (Exception e) {
            // A TransformerException carries a source location, which is added to the message to
            // point at the failing spot in the stylesheet or input.
            if (e instanceof TransformerException) {
                throw new IllegalStateException("can't executeTemplate < "+templateName+">! Locator: <"+((TransformerException)e).getLocationAsString()+"> Msg:"+e, e);
            } else {
                throw new IllegalStateException("can't executeTemplate < "+templateName+">! Msg:"+e, e);
            }
        }
        
    }


    /**
     * Follows the same steps as the streamer overload but returns the buffered bytes, encoded
     * according to the stylesheet's output settings.
     */
    @Override
    public byte[] executeTemplate (String templateName, InputStream in, Map<String, Object> contextObjects) {
        Templates templates = m_templates.get(templateName);
        if (templates==null) {
            throw new IllegalArgumentException("Template <"+templateName+"> not registered, please use 'addTemplate' previous!");
        }
        
        try {
            Transformer transformer = templates.newTransformer();
            if (!contextObjects.isEmpty()) {
                for( Map.Entry<String, Object> entry : contextObjects.entrySet() ) {
                    String name = entry.getKey();
                    Object val = entry.getValue();
                    String lookupName = new StringBuffer().append("{").append(getTemplateParameterPrefix()).append("}").append(name).toString();
                    transformer.setParameter( lookupName, val);
                }
            }
                    
            XMLReader xmlReader = XMLReaderFactory.createXMLReader();
            //no need to resolve external entities
            xmlReader.setEntityResolver(DISABLED_ENTITY_RESOLVER);
            
            SAXSource inSource = new SAXSource(xmlReader, new InputSource(in));
            
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamResult outResult = new StreamResult(out);
            transformer.transform(inSource, outResult);
            return out.toByteArray();
        } catch (Exception e) {
            if (e instanceof TransformerException) {
                throw new IllegalStateException("can't executeTemplate < "+templateName+">! Locator: <"+((TransformerException)e).getLocationAsString()+"> Msg:"+e, e);
            } else {
                throw new IllegalStateException("can't executeTemplate < "+templateName+">! Msg:"+e, e);
            }
        }
        
    }

    
    /**
     * Writes the result straight to the caller's stream while transforming, so output produced
     * before a failure may already be there; the stream is not closed here and stays owned by the
     * caller.
     */
    @Override
    public void executeTemplate (String templateName, InputStream in, OutputStream out, Map<String, Object> contextObjects) {
        Templates templates = m_templates.get(templateName);
        if (templates==null) {
            throw new IllegalArgumentException("Template <"+templateName+"> not registered, please use 'addTemplate' previous!");
        }
        
        try {
            Transformer transformer = templates.newTransformer();
            if (!contextObjects.isEmpty()) {
                for( Map.Entry<String, Object> entry : contextObjects.entrySet() ) {
                    String name = entry.getKey();
                    Object val = entry.getValue();
                    String lookupName = new StringBuffer().append("{").append(getTemplateParameterPrefix()).append("}").append(name).toString();
                    transformer.setParameter( lookupName, val);
                }
            }
                    
            XMLReader xmlReader = XMLReaderFactory.createXMLReader();
            //no need to resolve external entities
            xmlReader.setEntityResolver(DISABLED_ENTITY_RESOLVER);
            
            SAXSource inSource = new SAXSource(xmlReader, new InputSource(in));
            StreamResult outResult = new StreamResult(out);
            transformer.transform(inSource, outResult);
            return;
        } catch (Exception e) {
            if (e instanceof TransformerException) {
                throw new IllegalStateException("can't executeTemplate < "+templateName+">! Locator: <"+((TransformerException)e).getLocationAsString()+"> Msg:"+e, e);
            } else {
                throw new IllegalStateException("can't executeTemplate < "+templateName+">! Msg:"+e, e);
            }
        }
        
    }
    

}
