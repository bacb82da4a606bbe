/*
 * Declares a serializable interface for handling a request and then taking its response in pieces.
 * processRequest passes errcode and msg as String arrays. getNextChunkFromResponse takes a maxChar
 * limit with nChar and chunk as arrays, so neither method returns a value directly.
 */
package com.esri.a4i.ifc.soe.xtraserver;

import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;
import java.io.Serializable;

/**
 * ArcGIS extension interface
 */
public interface IExecuteWFS extends Serializable {
    /** The interface identifier */
    public static final int IID33c66ec2_1203_4afa_92cc_69c32a09b433 = 1;
    public static final int xxDummy = 0;
    static final String IID = "33c66ec2-1203-4afa-92cc-69c32a09b433";

    public void processRequest(String request, String contType, String language,
            String[] errcode, String[] msg, String soeName)
            throws IOException, AutomationException;
    public void getNextChunkFromResponse(int maxChar, int[] nChar, String[] chunk)
            throws IOException, AutomationException;
    public void dumpLogBuffer() throws IOException, AutomationException;
}
