package com.esri.a4i.soe.download.handler.realtime;

/**
 * DescribeFeatureType operation handler
 * 
 */
public class DescribeFeatureTypeOperationHandler extends RealTimeOperationHandler {
}
