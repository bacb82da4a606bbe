/* Part of the desktop application's stand-in (not host API): the host program that loads the add-in on an empty map. */
package com.esri.arcgis.standin;

import com.esri.a4i.soe.view.config.addin.CreateInspireLayersButton;
import com.esri.arcgis.arcmapui.MxDocument;
import com.esri.arcgis.framework.IApplication;

import java.awt.Window;

/**
 * Does the desktop application's part for the add-in: an application with one empty map, the
 * add-in's button created, initialised with the application and clicked. The catalog dialog offers
 * the geodatabase of the first argument (a connection string), by default the sample. The program
 * ends when none of its windows is showing any more; after "create", the contents view has printed
 * the map.
 */
public final class DesktopHost implements IApplication {

    private final MxDocument m_document = new MxDocument();

    public Object getDocument() {
        return m_document;
    }

    /** The stand-in has no native main window. */
    public int getHWnd() {
        return 0;
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("standin.gxDatabase", args[0]);
        }
        CreateInspireLayersButton button = new CreateInspireLayersButton();
        button.init(new DesktopHost());
        button.onClick();
        while (showing()) {
            Thread.sleep(500);
        }
        System.exit(0);
    }

    private static boolean showing() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing()) {
                return true;
            }
        }
        return false;
    }
}
