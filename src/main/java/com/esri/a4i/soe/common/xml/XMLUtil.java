/*
 * Parses, serializes, queries and pretty-prints XML DOM trees through static helpers. All helpers
 * share factories configured once in the static block. Each call builds its own DocumentBuilder,
 * Transformer, XPath or LSSerializer from those factories. Checked parser, transformer and XPath
 * exceptions are rethrown as IllegalStateException, with the cause kept and its text in the
 * message. The convenience overloads all end in the seven-argument serialize method, with xml
 * output, UTF-8 encoding and no indentation.
 */
package com.esri.a4i.soe.common.xml;

import com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtil
{
   /**
    * Shared by parse and emptyDoc, so parsed and newly created documents get the same
    * namespace-aware settings.
    */
   private static final DocumentBuilderFactory BUILDER_FAC = DocumentBuilderFactory.newInstance();

   private static TransformerFactory TRANSFORMER_FAC;

   private static XPathFactory XPATH_FAC;

   static
   {
      // Namespace awareness must be on for the prefixed XPath expressions used with a
      // NamespaceContext to match elements. Coalescing folds CDATA sections into adjacent text
      // nodes, so a text value reads as one node. Comments are dropped while parsing. Entity
      // references stay as EntityReference nodes instead of being expanded.
      BUILDER_FAC.setNamespaceAware(true);
      BUILDER_FAC.setCoalescing(true);
      BUILDER_FAC.setExpandEntityReferences(false);
      BUILDER_FAC.setValidating(false);
      BUILDER_FAC.setIgnoringComments(true);

      TRANSFORMER_FAC = TransformerFactory.newInstance();

      XPATH_FAC = createXPathFactory();
   }

   /**
    * Builds the JDK's internal XPath factory class directly instead of looking one up through
    * XPathFactory.newInstance.
    */
   private static XPathFactory createXPathFactory()
   {
      // use the JDK's built-in XPath implementation
      return new XPathFactoryImpl();

   }

   public static Document parse(InputStream in) {
      DocumentBuilder db;
      try
      {
         db = BUILDER_FAC.newDocumentBuilder();
         // Every external entity or DTD the document refers to is handed to the parser as an empty
         // stream, so its content is never loaded.
         db.setEntityResolver(new EntityResolver()
         {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
            {
               return new InputSource(new ByteArrayInputStream(new byte[0])); //returns empty inputsource
            };
         });
      }
      catch (ParserConfigurationException e) {
         throw new IllegalStateException("can't instantiate document builder! Msg:" + e, e);
      }

      try
      {
         // Any failure here, including malformed XML, an I/O error or a null stream, is wrapped in
         // IllegalStateException.
         return db.parse(in);
      }
      catch (Exception e) {
         throw new IllegalStateException("can't parse xml document! Msg: " + e, e);
      }
   }


   /**
    * Serializes to UTF-8 bytes through serialize, then decodes those same bytes as UTF-8, so the
    * round trip keeps every character.
    */
   public static String serializeToString(Node node, boolean writeXmlDeclaration)
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
      serialize(node, writeXmlDeclaration, out);

      try
      {
         return out.toString("UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
         throw new IllegalStateException("encoding UTF-8 not supported! Msg:" + e, e);
      }
   }


   public static byte[] serializeToBytes(Node node, boolean writeXmlDeclaration)
   {
      return serializeToBytes(node, writeXmlDeclaration, null);
   }


   /**
    * A null systemDoctype writes no DOCTYPE; otherwise its value becomes the DOCTYPE SYSTEM
    * identifier.
    */
   public static byte[] serializeToBytes(Node node, boolean writeXmlDeclaration, String systemDoctype)
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
      serialize(node, writeXmlDeclaration, out, systemDoctype);
      return out.toByteArray();
   }

   /**
    * Produces the same bytes as serializeToBytes with a doctype; only the initial buffer capacity
    * differs.
    */
   public static byte[] serializeToBytes2(Node node, boolean writeXmlDeclaration, String systemDoctype)
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      serialize(node, writeXmlDeclaration, out, systemDoctype);
      return out.toByteArray();
   }


   /**
    * Serializes any Node, whether a whole Document or a single subtree, through an identity
    * Transformer. outputMethod, encoding and indent are passed straight through as OutputKeys
    * values, for example "xml", "UTF-8" and "no".
    */
   public static void serialize(Node node, boolean writeXmlDeclaration, OutputStream out, String outputMethod, String encoding, String indent, String systemDoctype)
   {
      try
      {
         Transformer t = TRANSFORMER_FAC.newTransformer();
         t.setOutputProperty(OutputKeys.METHOD, outputMethod);
         t.setOutputProperty(OutputKeys.ENCODING, encoding);
         // OutputKeys asks whether to omit the declaration, so the flag is inverted:
         // writeXmlDeclaration true gives "no".
         t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, !writeXmlDeclaration ? "yes" : "no");
         t.setOutputProperty(OutputKeys.INDENT, indent);
         if (systemDoctype != null)
         {
            t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, systemDoctype);
         }

         // Bytes are written to the caller's stream, which is neither flushed nor closed here.
         t.transform(new DOMSource(node), new StreamResult(out));
      }
      catch (Exception e)
      {
         throw new IllegalStateException("can't serialize xml! Msg: " + e, e);
      }
   }


   public static void serialize(Node node, boolean writeXmlDeclaration, OutputStream out, String systemDoctype)
   {
      serialize(node, writeXmlDeclaration, out, "xml", "UTF-8", "no", systemDoctype);
   }


   public static void serialize(Node node, boolean writeXmlDeclaration, OutputStream out)
   {
      serialize(node, writeXmlDeclaration, out, "xml", "UTF-8", "no", null);
   }


   /**
    * Each call creates its own XPath from the shared factory. The result is the first matching
    * node of the expression evaluated against root.
    */
   public static Node findNode(Node root, String xpathString, NamespaceContext namespaces)
   {
      XPath xp = XPATH_FAC.newXPath();
      xp.setNamespaceContext(namespaces);

      try
      {
         return (Node)xp.evaluate(xpathString, root, XPathConstants.NODE);
      }
      catch (XPathExpressionException ex)
      {
         throw new IllegalStateException("can't evaluate xpath <" + xpathString + ">. Msg:" + ex, ex);
      }
   }


   /**
    * Follows XPath string() rules: when nothing matches, the result is the empty string rather
    * than an error.
    */
   public static String getStringNodeValue(Node root, String xpathString, NamespaceContext namespaces)
   {
      XPath xp = XPATH_FAC.newXPath();
      xp.setNamespaceContext(namespaces);

      try
      {
         return (String)xp.evaluate(xpathString, root, XPathConstants.STRING);
      }
      catch (XPathExpressionException ex)
      {
         throw new IllegalStateException("can't evaluate xpath <" + xpathString + ">. Msg:" + ex, ex);
      }
   }


   /**
    * Follows XPath number() rules: a value that cannot be read as a number, such as "abc", gives
    * Double.NaN.
    */
   public static Double getDoubleNodeValue(Node root, String xpathString, NamespaceContext namespaces)
   {
      XPath xp = XPATH_FAC.newXPath();
      xp.setNamespaceContext(namespaces);

      try
      {
         return (Double)xp.evaluate(xpathString, root, XPathConstants.NUMBER);
      }
      catch (XPathExpressionException ex)
      {
         throw new IllegalStateException("can't evaluate xpath <" + xpathString + ">. Msg:" + ex, ex);
      }
   }


   /**
    * Returns every node the expression selects from root; when nothing matches, the list is empty.
    */
   public static NodeList findNodes(Node root, String xpathString, NamespaceContext namespaces)
   {
      XPath xp = XPATH_FAC.newXPath();
      xp.setNamespaceContext(namespaces);

      try
      {
         return (NodeList)xp.evaluate(xpathString, root, XPathConstants.NODESET);
      }
      catch (XPathExpressionException ex)
      {
         throw new IllegalStateException("can't evaluate xpath <" + xpathString + ">. Msg:" + ex, ex);
      }
   }


   /**
    * creates a new empty document
    */
   public static Document emptyDoc()
   {
      try
      {
         // Uses the shared builder factory, so the new document gets the same namespace-aware
         // settings as parsed ones.
         return BUILDER_FAC.newDocumentBuilder().newDocument();
      }
      catch (ParserConfigurationException e)
      {
         throw new IllegalStateException("can't instantiate document builder! Msg:" + e, e);
      }
   }

   /**
    * Return a <code>String</code> object containing a pretty-print version of the specified XML document.
    */
   public static String prettyPrint (Document doc)
   {
      //get a DOMImplementation from the document
      DOMImplementation domImpl = doc.getImplementation();

      //check for DOM 3.0 LS support
      if (!(domImpl.hasFeature("LS", "3.0") &&
            domImpl.hasFeature("Core", "2.0")))
      {
         // The DOM implementation must offer Load and Save 3.0 and Core 2.0 before any serializer
         // is created; otherwise nothing is written.
         throw new RuntimeException("DOM 3.0 LS and/or DOM 2.0 Core not supported.");
      }
      //get the DOMImplementationLS from the DOMImplementation
      DOMImplementationLS domImplLS =
          (DOMImplementationLS) domImpl.getFeature("LS", "3.0");

      //create an LSSerializer from the DOMImplementationLS
      LSSerializer lsSerializer = domImplLS.createLSSerializer();

      //Get the DOMConfiguration object
      DOMConfiguration domConfig = lsSerializer.getDomConfig();

      //set the "format-pretty-print" configuration parameter
      if (domConfig.canSetParameter("format-pretty-print", Boolean.TRUE))
      {
         // With this parameter set, the serializer adds line breaks and indentation; the exact
         // layout depends on the DOM implementation.
         lsSerializer.getDomConfig().setParameter("format-pretty-print",
                                                   Boolean.TRUE);
      }
      else
      {
        // Fails instead of silently returning unformatted XML.
        throw new RuntimeException(
        "DOMConfiguration 'format-pretty-print' parameter isn't settable.");
      }

      //create an LSOutput from the DOMImplementationLS
      LSOutput lsOutput = domImplLS.createLSOutput();

      //set the output encoding
      lsOutput.setEncoding("UTF-8");

      //create a string writer
      StringWriter strWriter = new StringWriter();

      //associate the string writer with the LSOutput
      lsOutput.setCharacterStream(strWriter);

      //write out the document
      lsSerializer.write(doc, lsOutput);

      //return the serialized string
      return strWriter.toString();

    }

   /**
    * Writes a pretty-print version of the specified XML document to the given output stream.
    */
   public static void prettyStream (Document doc, OutputStream outStream)
   {
      //get a DOMImplementation from the document
      DOMImplementation domImpl = doc.getImplementation();

      //check for DOM 3.0 LS support
      if (!(domImpl.hasFeature("LS", "3.0") &&
            domImpl.hasFeature("Core", "2.0")))
      {
         // The same feature check as prettyPrint is made before anything is written to outStream.
         throw new RuntimeException("DOM 3.0 LS and/or DOM 2.0 Core not supported.");
      }
      //get the DOMImplementationLS from the DOMImplementation
      DOMImplementationLS domImplLS =
          (DOMImplementationLS) domImpl.getFeature("LS", "3.0");

      //create an LSSerializer from the DOMImplementationLS
      LSSerializer lsSerializer = domImplLS.createLSSerializer();

      //Get the DOMConfiguration object
      DOMConfiguration domConfig = lsSerializer.getDomConfig();

      //set the "format-pretty-print" configuration parameter
      if (domConfig.canSetParameter("format-pretty-print", Boolean.TRUE))
      {
         // Indentation is enabled the same way as in prettyPrint.
         lsSerializer.getDomConfig().setParameter("format-pretty-print",
                                                   Boolean.TRUE);
      }
      else
      {
        // Fails before writing, so the stream receives nothing when formatting is unavailable.
        throw new RuntimeException(
        "DOMConfiguration 'format-pretty-print' parameter isn't settable.");
      }

      //create an LSOutput from the DOMImplementationLS
      LSOutput lsOutput = domImplLS.createLSOutput();

      //set the output encoding
      lsOutput.setEncoding("UTF-8");

      // associate the output stream with the LSOutput
      lsOutput.setByteStream(outStream);

      //write out the document
      lsSerializer.write(doc, lsOutput);

    }
}
