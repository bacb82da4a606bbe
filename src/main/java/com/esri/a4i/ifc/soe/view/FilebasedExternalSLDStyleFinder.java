/*
 * Scans a directory for SLD XML files whose base name equals a configured layer name or starts
 * with it plus an underscore, and parses each one. Every UserStyle under a NamedLayer with a
 * configured name becomes style entries in the returned container. Each such UserStyle is copied
 * into its own document and attached once per configured layer that matches the NamedLayer name
 * exactly or by a "." or "_" prefix.
 */
package com.esri.a4i.ifc.soe.view;

import com.esri.a4i.ifc.soe.api.Logger;
import com.esri.a4i.ifc.soe.common.WorkspaceAnalyzer;
import com.esri.a4i.ifc.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.ifc.soe.common.xml.SimpleNamespaceContext;
import com.esri.a4i.ifc.soe.common.xml.XMLUtil;
import com.esri.arcgis.geodatabase.IWorkspace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.text.MessageFormat;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * Finds external SLD (XML-) style files describing NamedLayer definitions with
 * UserStyle definitions. Only the UserStyles of the SLD XMLs get exposed as
 * accessible Styles. <br/>
 * The XML files in a configured directory whose names match a configured layer name are evaluated.
 * </p>
 */
public class FilebasedExternalSLDStyleFinder implements ExternalSLDStyleFinder
{
	private File m_sldDir;

	/**
	 * The directory is only checked for null here; whether it exists is checked on each findStyles
	 * call.
	 */
	public FilebasedExternalSLDStyleFinder(final File sldDir)
	{
		if(sldDir==null) {
			throw new IllegalArgumentException("'sldDir' must not be null!");
		}
		m_sldDir = sldDir;
	}

	@Override
	public ExternalSLDStyleContainer findStyles(final InspireDomainInformation domainInfos, final WorkspaceAnalyzer analyzer)
	{
		final Set<String> layerNames = domainInfos.getInspireLayerNames();
		final IWorkspace workspace = domainInfos.getDefaultInspireWorkspace();
		ExternalSLDStyleContainer externalSLDStyleContainer = new ExternalSLDStyleContainer();
		if(m_sldDir.exists()){
			// For a configured layer "Roads", the filter accepts "Roads.xml" and
			// "Roads_winter.xml" but not "RoadsOld.xml" or "Roads.sld".
			File[] sldFiles = m_sldDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(final File dir, final String name)
				{
					if(!name.endsWith(".xml"))
						return false;
					String testName = name.substring(0, name.length()-".xml".length());
					for (String layerName : layerNames) {
						if(testName.equals(layerName) || testName.startsWith(layerName+"_"))
							return true;
					}
					return false;
				}
			});
			// File.listFiles returns null when the path is not a directory or cannot be read, so
			// an empty array keeps the loop below working.
			if (sldFiles == null)
				sldFiles = new File[0];
			for (File sld : sldFiles)
			{
				try
				{
					FileInputStream instream = new FileInputStream(sld);
					// The stream is closed even when parsing throws, and the outer catch then logs
					// that file.
					try {
						Document fullSldDoc = XMLUtil.parse(instream);
						String sldNS = "http://www.opengis.net/sld";
						NamespaceContext nsCtx = new SimpleNamespaceContext().add("sld", sldNS);
						// Only NamedLayer elements directly under the root element are read.
						NodeList namedLayers = XMLUtil.findNodes(fullSldDoc.getDocumentElement(), "./sld:NamedLayer", nsCtx);
						for (int i = 0; i < namedLayers.getLength(); i++)
						{
							Element namedLayer = (Element)namedLayers.item(i);
							String layername = XMLUtil.findNode(namedLayer, "./sld:Name", nsCtx).getTextContent().trim();
							if(layerNames.contains(layername)){
								NodeList userStyles = XMLUtil.findNodes(namedLayer, "./sld:UserStyle", nsCtx);
								for (int j = 0; j < userStyles.getLength(); j++)
								{
									Element userStyle = (Element)userStyles.item(j);
									String stylename = XMLUtil.findNode(userStyle, "./sld:Name", nsCtx).getTextContent();
									Node styleTitleNode = XMLUtil.findNode(userStyle, "./sld:Title", nsCtx);
									// Without a Title element, the style name doubles as the
									// title.
									String styletitle = styleTitleNode==null ? stylename : styleTitleNode.getTextContent();
									// copy the UserStyle into its own document
									Document outDoc = XMLUtil.emptyDoc();
									outDoc.appendChild(outDoc.importNode(userStyle, true));
									Node userStyleNode = outDoc.getDocumentElement();
									// A NamedLayer "Roads" yields entries for configured layers
									// "Roads", "Roads.main" and "Roads_winter", all sharing the
									// same copied UserStyle.
									for (String configuredLayer : layerNames) {
										if(configuredLayer.equals(layername) || configuredLayer.startsWith(layername+".") || configuredLayer.startsWith(layername+"_")){
											ExternalSLDStyleInfo styleInfo = new ExternalSLDStyleInfo(sld.getName(),
																													sld.getAbsolutePath(),
																													stylename.trim(),
																													styletitle.trim(),
																													configuredLayer, analyzer);
											styleInfo.setUserStyleNode(userStyleNode, workspace);
											externalSLDStyleContainer.add(styleInfo);
										}
									}
								}
							}
						}
					} finally {
						instream.close();
					}
				}
				catch (Exception e)
				{
					// Each file has its own catch, so one unreadable file does not stop the files
					// after it.
					Logger.Current.get().error("can't parse file <{0}>. Msg {1}", sld, e);
				}
			}
		} else {
			Logger.Current.get().error(MessageFormat.format("SLD file location {0} does not exist or is not accessible to this process.", m_sldDir.getAbsolutePath()));
		}
		// Holds no entries when the directory is missing or no file matches.
		return externalSLDStyleContainer;
	}

}
