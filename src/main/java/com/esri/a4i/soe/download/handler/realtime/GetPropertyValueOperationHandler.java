package com.esri.a4i.soe.download.handler.realtime;

/**
 * GetPropertyValue operation handler
 * 
 */
public class GetPropertyValueOperationHandler extends RealTimeOperationHandler {
}
