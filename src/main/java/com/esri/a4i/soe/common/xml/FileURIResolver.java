/*
 * Resolves relative hrefs to files under a configurable base folder and returns them as
 * StreamSources. Absolute or unparseable hrefs, and paths that are not readable regular files,
 * give null, which leaves resolution to another resolver or to the transformer's default.
 */
package com.esri.a4i.soe.common.xml;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * {@link URIResolver} implementation that attemps to resolve included or
 * imported files against a configured base directory.
 *
 */
public class FileURIResolver implements URIResolver {

    private File m_templateBaseFolder;

    public FileURIResolver(File templateBaseFolder) {
        m_templateBaseFolder = templateBaseFolder;
    }

    public FileURIResolver() {
    }

    public File getTemplateBaseFolder() {
        return m_templateBaseFolder;
    }

    public void setTemplateBaseFolder(File templateBaseFolder) {
        m_templateBaseFolder = templateBaseFolder;
    }

    @Override
    public Source resolve(String href, String base) throws TransformerException {
        try {
            if (new URI(href).isAbsolute()) {
                // absolute URIs are not resolved here
                return null;
            }
            // With no base folder set, File treats the null parent as absent, so href is taken
            // relative to the working directory; base is ignored.
            File templateFile = new File(getTemplateBaseFolder(), href);
            // Directories and missing or unreadable files are rejected here, before a StreamSource
            // is built for them.
            if (!templateFile.isFile() || !templateFile.canRead()) {
                return null;
            }
            return new StreamSource(templateFile);
        } catch (URISyntaxException ex) {
            return null;
        }
    }
}
