/* Stand-in for the host API (com.esri.arcgis.addins.desktop.Button): only the members this project calls. */
package com.esri.arcgis.addins.desktop;

import com.esri.arcgis.framework.IApplication;
import com.esri.arcgis.interop.AutomationException;

public abstract class Button {

    public Button() {
        
    }

    public void onClick() throws java.io.IOException, AutomationException {
        throw new UnsupportedOperationException("Button.onClick");
    }

    /** The host hands the button its application; the add-in keeps what it needs of it. */
    public void init(IApplication app) throws java.io.IOException, AutomationException {
    }

}
