package com.esri.a4i.soe.view.config.addin;

import com.esri.arcgis.addins.desktop.Button;
import com.esri.arcgis.framework.IApplication;
import com.esri.arcgis.interop.AutomationException;

import java.io.IOException;

/**
 * a ArcGIS Addin Button component to open a INSPIRE-Layer Creation Wizard
 * when clicking on the Component.
 *
 */
public class CreateInspireLayersButton extends Button {

	/**
	 * The tool attached to this button.
	 */
	private INSPIRELayerTool tool;

	@Override
	public void onClick() throws IOException, AutomationException {
		// Delegates to the tool created in init(), so a click before init() would find no tool.
		this.tool.onClick();
	}

	/**
	 * intitializes this button.
	 * @param hook is the active framework application.
	 */
	@Override
	public void init(IApplication hook) throws IOException, AutomationException {
		// The framework hook is set on the button first; the tool is then initialized with the
		// same application.
		super.init(hook);
		this.tool = new INSPIRELayerTool();
		this.tool.init(hook);
	}
}
