package com.esri.a4i.soe.atom.handler;

import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.common.xml.SimpleNamespaceContext;
import com.esri.a4i.soe.common.xml.XMLUtil;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;
import com.sun.org.apache.xpath.internal.jaxp.XPathFactoryImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shared lookups in the atom configuration, plus XPath and file helpers for the open search
 * handlers.
 */
public class BaseOpenSearchHandler 
{

   protected OpenSearchQuery openSearchQuery = null;

   BaseOpenSearchHandler(OpenSearchQuery openSearchQuery)
   {
      this.openSearchQuery = openSearchQuery;
   }
   
   public JSONObject findLanguageJson(JSONArray atomJson)
   {
      // The language match ignores case. The first matching entry wins, and null means no language
      // matched.
      for (int i = 0; i < atomJson.length(); i++)
      {
         JSONObject langAtomJson = atomJson.getJSONObject(i);
         String language = langAtomJson.getString("language");
         if(openSearchQuery.getLanguage().equalsIgnoreCase(language))
         {
            return langAtomJson;
         }
      }
      return null;
   }
   
   

   public String findDatasetUrl(JSONObject langAtomJson)
   {
      JSONObject dataset = findDatasetJson(langAtomJson);
      //in the unlikely event that we can't find the dataset url then
      //return an empty string
      if(dataset == null)
      {
         // An empty string signals that no dataset matched.
         return "";
      }
      return extractValue(dataset,"url");
   }
   
   public JSONObject findDatasetJson(JSONObject langAtomJson)
   {
      //get the dataset data
      JSONArray datasets = langAtomJson.getJSONArray("datasets");

      //get the dataset json object based on the uri code and uri namespace
      //we know we have a language found at this point
      //so if the code and namespace are invalid return null
      for (int i = 0; i < datasets.length(); i++)
      {
         JSONObject dataset = datasets.getJSONObject(i);
         String uriCode = extractValue(dataset,"uriCode");
         // Code and namespace are compared case-sensitively, unlike language. Both must match, and
         // the first such dataset is returned.
         if(!openSearchQuery.getUriCode().equals(uriCode))
         {
            continue;
         }
         //at this point we have a uri code match
         String uriNamespace = extractValue(dataset,"uriNamespace");
         if(!openSearchQuery.getUriNamespace().equals(uriNamespace))
         {
            continue;
         }
         //at this point we have a uri code and uri namespace match
         return dataset;
      }
      return null;
   }

   /** Shared namespace context for XPath queries. */
   protected static NamespaceContext namespaceContext = null;   
   /**
    * Static fields initialise in textual order. namespaceContext is set to null first, then
    * createXPathFactory assigns it. Swapping these two declarations would reset it to null.
    */
   protected static XPathFactory XPATH_FAC = createXPathFactory();
   
   /**
    * Create shared XPath factory and the namespace context for atom feeds.
    * @return the XPath factory.
    */
   private static XPathFactory createXPathFactory() 
   {
       /* XPath factory which supports namespaces */
       XPathFactory xPathfactory = new XPathFactoryImpl();

       /* Create and set namespace context */
       SimpleNamespaceContext ctx = new SimpleNamespaceContext();
       // These prefixes are the ones usable in expressions such as "atom:feed/atom:entry".
       ctx.add("atom", "http://www.w3.org/2005/Atom");
       ctx.add("opensearch", "http://a9.com/-/spec/opensearch/1.1/");
       ctx.add("georss", "http://www.georss.org/georss");
       ctx.add("inspire_dls", "http://inspire.ec.europa.eu/schemas/inspire_dls/1.0");
       namespaceContext = ctx;

       return xPathfactory;
   }
   
   protected XPathExpression createXpathFromString(String xPath) throws XPathExpressionException 
   {
      // A fresh XPath is created per call because XPath objects and compiled expressions must not
      // be shared across threads. Only the factory is shared.
      XPath xpath = XPATH_FAC.newXPath();
      xpath.setNamespaceContext(namespaceContext);
      return xpath.compile(xPath);
  }
  
  /**
   * Perfoms given XPath on node element and return NodeList.<br>
   * <b>Attention:</b><br>
   * Be aware, that it's not allowed to reuse XPathExpression in different Threads !!!
   * @param node Node - the node.
   * @param xPath String - the Xpath.
   * @return NodeList - the result list.
   * @throws XPathExpressionException 
   */
   protected NodeList getNodeList(Node node, String xPath) throws XPathExpressionException 
   {
      return (NodeList) createXpathFromString(xPath).evaluate(node, XPathConstants.NODESET);
   }

   public String extractValue(JSONObject jso, String key)
   {
      return jso.getString(key);
   }
   
   /**
    * Reads content of given node. First tries getNodeValue (which returns the value of attributes), if that is null
    * getTextContent is used. If the node is null, '' is returned.
    * @param nd Node - the node to read.
    * @return String - the content.
    */
   protected String readNodeValue(Node nd) 
   {
      String value ="";
      if(nd!=null) 
      {
         value = nd.getNodeValue();   // returns the value of attributes, if specified, or null.
         if(value==null) value = nd.getTextContent();
      }
      return value;
   }
   
   /**
    * Perfoms given XPath on node and return Node.<br>
    * <b>Attention:</b><br>
    * Be aware, that it's not allowed to reuse XPathExpression in different Threads !!!
    * @param node Node - the node.
    * @param xPath String - the Xpath.
    * @return Node - the result node.
    * @throws XPathExpressionException 
    */
    protected Node getNode(Node node, String xPath) throws XPathExpressionException 
    {
      XPathExpression xpathExpression = createXpathFromString(xPath);
      if (xpathExpression != null) 
      {
          return (Node) xpathExpression.evaluate(node, XPathConstants.NODE);
      }
      return null;
    }
    
   /**
    * Perfoms given XPath on node and return its string value.<br>
    * <b>Attention:</b><br>
    * Be aware, that it's not allowed to reuse XPathExpression in different Threads !!!
    * @param node Node - the node.
    * @param xPath String - the Xpath.
    * @return String - the result value.
    * @throws XPathExpressionException 
    */
   protected String getNodeValue(Node node, String xPath) throws XPathExpressionException 
   {
      XPathExpression xpathExpression = createXpathFromString(xPath);
      if (xpathExpression != null) 
      {
         // String evaluation yields the text of the first matched node, or "" when nothing
         // matches.
         return (String) xpathExpression.evaluate(node, XPathConstants.STRING);
      }
      return null;
   }
   
   /**
    * Extracts residual file name from Inspire hypertext reference.<br>
    * e.g. "https://inspire.ec.europa.eu/schemas/inspire_dls/1.0/examples/All_atom_feeds.xml" => "All_atom_feeds.xml".
    * @param inputId String - The input.
    * @return String - the residual file name (see above).
    */
   protected String getFileName(String inputId) 
   {  
      // Trailing empty parts are dropped by split, so "a/b/" gives "b". A string without "/" is
      // returned whole.
      String[] urlParts = inputId.split("/");
     return urlParts[urlParts.length - 1];
   }
   
   
   /**
    * Reads and parses the atom file at the given path.
    * @param source String - the file path to read.
    * @return Document - the DOM tree, or null if the file is not a readable file.
    */
    protected Document read(String source) 
    {
       Document doc = null;
       /* Create file handle ... */
       File atomFile = new File(source);
       // A missing, non-regular or unreadable file yields null rather than an exception. Only I/O
       // errors while reading raise SOEException.
       if(atomFile.exists() && atomFile.isFile() && atomFile.canRead()) 
       { 
           /* Parse file */
           FileInputStream in = null;
           try 
           {
              in = new FileInputStream(atomFile);
              doc = XMLUtil.parse(in);
          }
          catch (IOException e)
          {
             throw new SOEException("error while loading a4i atom files. Error message is {0}", e.getMessage(), e);
          }
          finally 
          {
             // A failure to close is ignored, so it cannot hide the parse result or an earlier
             // exception.
             if(in!=null) try { in.close(); } catch (IOException e) { /* ignore */ }    
          }
       }
       
       return doc;
    }

}
