package com.esri.a4i.soe.download.handler.storedQuery;

import com.esri.a4i.soe.download.handler.WFSOperationHandler;

/**
 * Base class for all "stored query" WFS requests.
 * 
 *
 */
public abstract class StoredQueryOperationHandler extends WFSOperationHandler { // SUPPRESS CHECKSTYLE
}
