package com.esri.a4i.soe.download.handler.storedQuery;

/**
 * WFS operation handler for "DropStoredQuery" WFS request.
 * 
 *
 */
public class DropStoredQueryOperationHandler extends StoredQueryOperationHandler { // SUPPRESS

    // CHECKSTYLE
}
