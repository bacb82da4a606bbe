package com.esri.a4i.soe.download.handler.storedQuery;

/**
 * WFS operation handler for "CreateStoredQuery" WFS request.
 * 
 *
 */
public class CreateStoredQueryOperationHandler extends StoredQueryOperationHandler { // SUPPRESS

    // CHECKSTYLE
}
