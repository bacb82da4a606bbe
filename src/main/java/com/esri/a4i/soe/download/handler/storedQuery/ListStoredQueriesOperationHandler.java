package com.esri.a4i.soe.download.handler.storedQuery;

/**
 * WFS operation handler for "ListStoredQueries" WFS request.
 * 
 *
 */
public class ListStoredQueriesOperationHandler extends StoredQueryOperationHandler { // SUPPRESS

    // CHECKSTYLE
}
