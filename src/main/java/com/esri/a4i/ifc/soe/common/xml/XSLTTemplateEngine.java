package com.esri.a4i.ifc.soe.common.xml;

import com.esri.a4i.ifc.soe.api.Logger;

import java.io.ByteArrayInputStream;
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
 * Implementation of an template engine using XSLT.<br>
 * Templates can be registered with {@code addTemplate}.<br>
 *
 */
public class XSLTTemplateEngine implements TemplateEngine {

  /**
   * Preloaded xslt templates.
   */
  private Map<String, Templates> m_templates = new HashMap<String, Templates>();

  /**
   * The transformer factory.
   */
  private TransformerFactory m_transformerFactory = null;

  /**
   * The uriresolver used by the template engine.
   */
  private URIResolver m_templateURIResolver = new ClasspathURIResolver();

  /**
   * Template parameter prefix.<br>
   * The transformers transformation parameter names are prefixed by '{prefix}<param-name>'.
   */
  private String m_templateParameterPrefix = "http://conterra.de/xslt/params";

  // custom entity resolver used to disable xml entities
  // (prevent external entity injection)
  private static EntityResolver DISABLED_ENTITY_RESOLVER = new EntityResolver() {
    @Override
    public InputSource resolveEntity(String publicId, String systemId)
            throws SAXException, IOException {
      // Every external entity or DTD resolves to an empty stream, so no outside file or URL
      // content enters the parsed input.
      return new InputSource(new ByteArrayInputStream(new byte[0]));
    }
  };

  // custom errorhandler
  private static final ErrorListener EARLYTHROWING_ERRORHANDLER = new ErrorListener() {

    @Override
    public void error(TransformerException exception)
            throws TransformerException {
      Logger.Current.get().warn("XSLT Error {0}", new Object[]{exception.getMessageAndLocation()});
      throw exception;
    }

    @Override
    public void fatalError(TransformerException exception)
            throws TransformerException {
      Logger.Current.get().warn("XSLT Error {0}", new Object[]{exception.getMessageAndLocation()});
      throw exception;
    }

    @Override
    public void warning(TransformerException exception)
            throws TransformerException {
      // Warnings are rethrown as well, so even a warning aborts the running compilation or
      // transformation.
      Logger.Current.get().warn("XSLT Error {0}", new Object[]{exception.getMessageAndLocation()});
      throw exception;
    }
  };

  public XSLTTemplateEngine() {
    TransformerFactory fac = TransformerFactory.newInstance();
    // turn on incremental deserialization if the factory supports it
    try {
      // This attribute is Xalan-specific. Other factories reject it with IllegalArgumentException,
      // which is ignored so construction works with any JAXP factory.
      fac.setAttribute("http://xml.apache.org/xalan/features/incremental",
              Boolean.TRUE);
    } catch (java.lang.IllegalArgumentException ex) {
      // ignore
    }
    // The factory keeps the resolver present at construction. A later setTemplateURIResolver
    // changes only how addTemplate finds the main template file; includes and imports still go
    // through this one.
    fac.setURIResolver(getTemplateURIResolver());
    fac.setErrorListener(EARLYTHROWING_ERRORHANDLER);
    m_transformerFactory = fac;
  }

  // getter/setter

  /**
   * @return the template {@link URIResolver}
   */
  public URIResolver getTemplateURIResolver() {
    return m_templateURIResolver;
  }

  /**
   * Sets the templates {@link URIResolver}.
   *
   * @param templateURIResolver the new uriresolver
   */
  public void setTemplateURIResolver(URIResolver templateURIResolver) {
    this.m_templateURIResolver = templateURIResolver;
  }

  /**
   * @return the template param prefix
   */
  public String getTemplateParameterPrefix() {
    return m_templateParameterPrefix;
  }

  /**
   * Set the template param prefix.
   *
   * @param templateParameterPrefix the new prefix
   */
  public void setTemplateParameterPrefix(String templateParameterPrefix) {
    this.m_templateParameterPrefix = templateParameterPrefix;
  }

  /**
   * @return the transformerFactory
   */
  public TransformerFactory getTransformerFactory() {
    return m_transformerFactory;
  }

  /**
   * @param name the template name
   * @return true if the template is already loaded
   */
  public boolean isTemplate(String name) {
    return m_templates.containsKey(name);
  }

  /**
   * Remove/unload a template.
   *
   * @param name the template name
   */
  public void removeTemplate(String name) {
    m_templates.remove(name);
  }

  /**
   * Add/load a new template.
   * <p>
   * See also {@code m_transformerFactory}.
   *
   * @param name the template name to register
   * @param fileName The name of the template within the classpath (See the templateResolver !)
   * @throws IllegalArgumentException if the templat can not be loaded/found
   */
  public void addTemplate(String name, String fileName) {
    // resolve template object (this may fail if a missconfigurated ClasspathURIResolver
    // is set !)
    Source templateSource;
    try {
      // With an empty base, fileName is resolved by the resolver alone.
      templateSource = getTemplateURIResolver().resolve(fileName, "");
    } catch (TransformerException e) {
      throw new IllegalArgumentException("template <" + name + " (" + fileName + ")"
              + "> not found! Msg: " + e);
    }
    if (templateSource == null) {
      throw new IllegalArgumentException("template <" + name + " (" + fileName + ")"
              + "> not found!");
    }
    // load the template
    try {
      Templates template = getTransformerFactory().newTemplates(templateSource);
      // Adding under an existing name replaces the earlier compiled template.
      m_templates.put(name, template);
    } catch (TransformerConfigurationException e) {
      throw new IllegalArgumentException("can't load template <" + name + " ("
              + fileName + ")>! Msg:" + e, e);
    }
  }

  /**
   * Execute template (of type xslt) and write result to the output stream.
   *
   * @param templateName the name of the template
   * @param in the input stream (xml)
   * @param out the output stream (xml, plain,...)
   * @param contextObjects a map that hold template parameters that must be set (prefixed by
   * prefix()
   * @throws IllegalArgumentException if the template is not yet loaded via addTemplate
   * @throws IllegalStateException if the template execution fails
   */
  @Override
  public void executeTemplate(String templateName, InputStream in,
          OutputStream out, Map<String, Object> contextObjects) {

    Templates templates = m_templates.get(templateName);
    if (templates == null) {
      throw new IllegalArgumentException("Template <" + templateName
              + "> not registered, please use 'addTemplate' previous!");
    }
    try {
      // A new Transformer is made per call, so one compiled Templates can serve several executions
      // while parameters stay separate.
      Transformer transformer = templates.newTransformer();
      // contextObjects must not be null; an empty map sets no parameters.
      if (!contextObjects.isEmpty()) {
        // set transformation parameters
        for (Map.Entry<String, Object> entry : contextObjects.entrySet()) {
          // set parameter
          String name = entry.getKey();
          Object val = entry.getValue();
          String lookupName = new StringBuffer().append("{")
                  .append(getTemplateParameterPrefix()).append("}")
                  .append(name).toString();
          transformer.setParameter(lookupName, val);
        }
      }
      // setup xml-protection with a custom entity resolver
      XMLReader xmlReader = XMLReaderFactory.createXMLReader();
      // The input is parsed through this reader wrapped in a SAXSource, so the resolver applies to
      // the input document. Templates are loaded separately through the URIResolver.
      xmlReader.setEntityResolver(DISABLED_ENTITY_RESOLVER);
      SAXSource inSource = new SAXSource(xmlReader, new InputSource(in));
      StreamResult outResult = new StreamResult(out);
      transformer.transform(inSource, outResult);
    } catch (Exception e) {
      // TransformerExceptions carry a location, which is added to the message.
      if (e instanceof TransformerException) {
        throw new IllegalStateException("can't executeTemplate < " + templateName
                + ">! Locator: <" + ((TransformerException) e).getLocationAsString()
                + "> Msg:" + e, e);
      } else {
        throw new IllegalStateException("can't executeTemplate < " + templateName
                + ">! Msg:" + e, e);
      }
    }
  }

}
