/*
 * Reads an XML Schema file chosen by a prefix and an ISO3 code, and pulls four enumeration values
 * out of it by XPath. Three come from the citationInspireInteroperabilityRegulation complex type
 * for that code: the value under the sequence's choice, under the element named Title, and under
 * the second element. The fourth comes from the URL element of the
 * resLocInspireInteroperabilityRegulation type. All parsing and lookup happens in the constructor,
 * and the getters return the stored strings. XPath errors become an IllegalStateException that
 * carries the ISO3 code.
 */
package com.esri.a4i.soe.common.schema;

import com.esri.a4i.soe.common.xml.SimpleNamespaceContext;
import com.esri.a4i.soe.common.xml.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class ConformityEnumeration
{
    private String dateOfPublication;
    private String regulationTitle;
    private String regulationUri;
    private String resourceLocator;

    public ConformityEnumeration(String enumFilePrefix, String iso3Code)
    {
        // The parts are joined with no separator, so prefix "enums/" and code "deu" give
        // "enums/deu.xsd".
        String path = enumFilePrefix+iso3Code+".xsd";

        // A missing or unreadable file yields null here, and that null is passed on to
        // XMLUtil.parse as is.
        InputStream in = getFileInputStream(path);
        Document doc = XMLUtil.parse(in);

        // Evaluating as XPathConstants.STRING returns the string value of the first matching
        // attribute in document order. When nothing matches, it returns an empty string rather
        // than throwing.
        try
        {
            // inspire regulation:

            dateOfPublication = (String)createXpathFromString(
                "/xs:schema/xs:complexType[@name='citationInspireInteroperabilityRegulation_"+iso3Code+"']"+
                    "/xs:complexContent/xs:restriction/xs:sequence/xs:choice/xs:element/xs:simpleType/xs:restriction/xs:enumeration/@value").
                    evaluate(doc, XPathConstants.STRING);

            // Selects the enumeration under the child element named Title.
            regulationTitle =(String)createXpathFromString(
            "/xs:schema/xs:complexType[@name='citationInspireInteroperabilityRegulation_"+iso3Code+"']"+
                    "/xs:complexContent/xs:restriction/xs:sequence/xs:element[@name='Title']/xs:simpleType/xs:restriction/xs:enumeration/@value").
                    evaluate(doc, XPathConstants.STRING);

            // Selects the second xs:element child of the sequence by position, not by name, so
            // reordering elements in the schema changes which value is read.
            regulationUri =(String)createXpathFromString(
            "/xs:schema/xs:complexType[@name='citationInspireInteroperabilityRegulation_"+iso3Code+"']"+
                      "/xs:complexContent/xs:restriction/xs:sequence/xs:element[2]/xs:simpleType/xs:restriction/xs:enumeration/@value").
                      evaluate(doc, XPathConstants.STRING);

            //resource locator:

            resourceLocator =(String)createXpathFromString(
            "/xs:schema/xs:complexType[@name='resLocInspireInteroperabilityRegulation_"+iso3Code+"']"+
                    "/xs:complexContent/xs:restriction/xs:sequence/xs:element[@name='URL']/xs:simpleType/xs:restriction/xs:enumeration/@value").
                    evaluate(doc, XPathConstants.STRING);
        }
        catch (XPathExpressionException e)
        {
            throw new IllegalStateException("can't find or create xpath to enumeration file of language '+"+iso3Code+"+'! Msg: "+e, e);
        }
    }

    public String getDateOfPublication()
    {
        return dateOfPublication;
    }

    public String getRegulationTitle()
    {
        return regulationTitle;
    }

    public String getRegulationUri()
    {
        return regulationUri;
    }

    public String getResourceLocator()
    {
        return resourceLocator;
    }

    /**
     * A new factory, XPath object and namespace context are built on each call, so each of the
     * four lookups is compiled on its own.
     */
    private XPathExpression createXpathFromString(String xPath) throws XPathExpressionException
    {
        XPathFactory xPathFactory = XPathFactory.newInstance();
        XPath xpath = xPathFactory.newXPath();
        xpath.setNamespaceContext(getNamespaceContext());

        return xpath.compile(xPath);
    }

    /**
     * Only the xs prefix is bound, so every expression must use xs for XML Schema names.
     */
    private NamespaceContext getNamespaceContext()
    {
        SimpleNamespaceContext ctx = new SimpleNamespaceContext();
        ctx.add("xs", "http://www.w3.org/2001/XMLSchema");
        return ctx;
    }

    /**
     * Returns null instead of throwing when the file is absent or unreadable. If opening still
     * fails after those checks, the FileNotFoundException is wrapped in an IllegalStateException
     * that names the path.
     */
    private InputStream getFileInputStream(String path)
    {
        File file = new File(path);
        if((!file.exists()) || (!file.canRead()))
        {
            return null;
        }

        try
        {
            return new FileInputStream(file);
        }
        catch (FileNotFoundException e)
        {
            throw new IllegalStateException("can't load enumeration file from '"+path+"'! Msg: "+e, e);
        }
    }
}
