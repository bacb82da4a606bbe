/*
 * Reads ATOM documents into DOM form and writes documents, or a whole processing context, back
 * out.
 */
package com.esri.a4i.soe.config.atom;

import org.w3c.dom.Document;

/**
 * Reads and writes ATOM documents.
 */
public interface AtomSource {

    public Document read(String location);

    public boolean write(Document doc, String location);

    public boolean write(AtomProcessingContext apc);

}
