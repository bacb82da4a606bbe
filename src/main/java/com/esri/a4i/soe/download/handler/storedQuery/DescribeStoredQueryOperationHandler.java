package com.esri.a4i.soe.download.handler.storedQuery;

/**
 * WFS operation handler for "DescribeStoredQuery" WFS request.
 * 
 *
 */
public class DescribeStoredQueryOperationHandler extends StoredQueryOperationHandler { // SUPPRESS

    // CHECKSTYLE
}
