/*
 * Resolves relative hrefs to classpath resources by prefixing them with a configurable path,
 * "/templates/" by default, and opening the resource through this class's getResourceAsStream.
 * Absolute URIs, unparseable hrefs and missing resources all give null, so a chained resolver or
 * the transformer's default can take over.
 */
package com.esri.a4i.soe.common.xml;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * A {@link URIResolver} implementation that attempts to resolve imported or
 * included URIs from a subdirectory in the classpath.
 *
 */
public class ClasspathURIResolver implements URIResolver {

    private String m_templatePathPrefix = "/templates/";

    public String getTemplatePathPrefix() {
        return m_templatePathPrefix;
    }

    public void setTemplatePathPrefix(String templatePathPrefix) {
        // Null becomes an empty prefix, so href is looked up as given. A prefix without a trailing
        // slash is joined straight to href: "/xsl" plus "a.xsl" gives "/xsla.xsl".
        m_templatePathPrefix = (templatePathPrefix == null ? "" : templatePathPrefix);
    }

    @Override
    public Source resolve(String href, String base) throws TransformerException {
        try {
            if (new URI(href).isAbsolute()) {
                return null;
            }
            String templatePath = getTemplatePathPrefix() + href;
            InputStream templateStream = this.getClass().getResourceAsStream(templatePath);
            if (templateStream == null) {
                return null;
            }
            // The opened stream is handed to the StreamSource, and the base argument is never
            // used.
            return new StreamSource(templateStream);
        } catch (URISyntaxException ex) {
            return null;
        }
    }
}
