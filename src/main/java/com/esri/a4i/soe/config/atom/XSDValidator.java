/*
 * Compiles a W3C XML Schema from a URL into a Validator and checks a file against it, reporting an
 * invalid file by throwing rather than returning false. main times schema loading and one
 * validation separately.
 */
package com.esri.a4i.soe.config.atom;

import java.io.File;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

public class XSDValidator {

    /**
     * xsdPath goes through new URL, so it must be a URL string such as a file: or http: address; a
     * plain path throws MalformedURLException.
     */
    public static Validator makeValidator(String xsdPath) throws Exception {
        URL schemaFile = new URL(xsdPath);
        SchemaFactory schemaFactory = SchemaFactory.newInstance(
                XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Schema schema = schemaFactory.newSchema(schemaFile);

        return schema.newValidator();
    }

    /**
     * Returns true or throws: a SAXException is rethrown as Exception with the file's system id
     * and reason, and other failures propagate unchanged.
     */
    public static boolean validate(Validator validator, String filePath) throws Exception {
        if (validator == null) {
            throw new Exception("Xsd validator is null");
        }
        Source xmlFile = null;
        try {
            xmlFile = new StreamSource(new File(filePath));
            validator.validate(xmlFile);
            return true;
        } catch (SAXException e) {
            if (xmlFile != null) {
                System.out.println("Reason: " + e.getLocalizedMessage());
            }
            throw new Exception(xmlFile.getSystemId() + " is NOT valid \n "
                    + "Reason: " + e.getLocalizedMessage());
        }
    }

    public static void main(String[] args) {

        try {
            System.out.println("Initializing validator...");
            long time = System.currentTimeMillis();

            Validator validator = XSDValidator.makeValidator("http://inspire-geoportal.ec.europa.eu/schemas/inspire/atom/1.0/atom.xsd");

            time = System.currentTimeMillis() - time;
            System.out.println("Initialized validator in " + time + " milliseconds.");
            System.out.println("Doing validation...");
            time = System.currentTimeMillis();

            XSDValidator.validate(validator, "C:/Users/sampleuser/Desktop/atom test files/democcmdownloadservice.atom.en.xml");

            time = System.currentTimeMillis() - time;
            System.out.println("Done validation in " + time + " milliseconds.");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
