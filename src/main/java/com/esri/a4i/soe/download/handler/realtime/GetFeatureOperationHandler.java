package com.esri.a4i.soe.download.handler.realtime;

/**
 * GetFeature operation handler
 * 
 */
public class GetFeatureOperationHandler extends RealTimeOperationHandler {
}
