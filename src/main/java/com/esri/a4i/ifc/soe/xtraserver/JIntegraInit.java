/*
 * init only sets a static flag; later calls return at once.
 */
package com.esri.a4i.ifc.soe.xtraserver;

public class JIntegraInit {
    static boolean initialised = false;

    public static void init() {
        if (initialised)
            return;

        initialised = true;
    }
}
