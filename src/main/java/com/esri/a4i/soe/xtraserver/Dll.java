/*
 * Loads nine native libraries from pathDir in the listed order, then calls the native dllRegister.
 * The call can only run after every load has succeeded, because a failing System.load throws and
 * stops the sequence.
 */
package com.esri.a4i.soe.xtraserver;

public class Dll {
	static public void register(String pathDir){
		System.load(pathDir+"/icudt52.dll");
		System.load(pathDir+"/icuuc52.dll");
		System.load(pathDir+"/xerces-c_3_0.dll");
		System.load(pathDir+"/zlib.dll");
		System.load(pathDir+"/proj.dll");
		System.load(pathDir+"/msg.dll");
		System.load(pathDir+"/CoordinateTransformation.dll");
		System.load(pathDir+"/XGeoDll.dll");
		System.load(pathDir+"/XtraSrvCOM.dll");
	    dllRegister();
	}
	
	private static native void dllRegister();
	
	
}
