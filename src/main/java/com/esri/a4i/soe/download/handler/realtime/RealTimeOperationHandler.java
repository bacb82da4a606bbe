package com.esri.a4i.soe.download.handler.realtime;

import com.esri.a4i.soe.download.handler.WFSOperationHandler;

/**
 * Super class for WFS operations that should be executed in realtime.
 * 
 *
 */
public abstract class RealTimeOperationHandler extends WFSOperationHandler {

}
