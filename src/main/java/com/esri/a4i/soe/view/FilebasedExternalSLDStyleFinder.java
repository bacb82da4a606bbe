/*
 * Scans one directory for SLD files named after INSPIRE layers. Every sld:UserStyle of a matching
 * sld:NamedLayer becomes a style info for each configured layer that the named layer covers.
 * Layers are matched twice: by file name in the directory filter, then by the NamedLayer Name
 * inside each file. Files that cannot be read are logged and skipped, and a missing directory is
 * logged and gives an empty container.
 */
package com.esri.a4i.soe.view;

import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.common.WorkspaceAnalyzer;
import com.esri.a4i.soe.common.domain.InspireDomainInformation;
import com.esri.a4i.soe.common.xml.SimpleNamespaceContext;
import com.esri.a4i.soe.common.xml.XMLUtil;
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
 * Discover SLD-styles in a local file directory.
 */
public class FilebasedExternalSLDStyleFinder implements ExternalSLDStyleFinder {

   /**
    * Set once by the constructor, which rejects null. The directory need not exist then, because
    * its existence is checked on each findStyles call.
    */
   private File m_sldDir;

   public FilebasedExternalSLDStyleFinder(File sldDir) {
      super();
      if (sldDir == null) {
	 throw new IllegalArgumentException("'sldDir' must not be null!");
      }
      this.m_sldDir = sldDir;
   }


   @Override
   public ExternalSLDStyleContainer findStyles(InspireDomainInformation domainInfos, WorkspaceAnalyzer analyzer) {
	final Set<String> layerNames = domainInfos.getInspireLayerNames();
	IWorkspace workspace = domainInfos.getDefaultInspireWorkspace();
	final ExternalSLDStyleContainer externalSLDStyleContainer = new ExternalSLDStyleContainer();

      if (m_sldDir.exists()) {
         File[] sldFiles = m_sldDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
               // A file matches when its name without .xml equals a layer name or starts with that
               // name and an underscore: for layer ENV, ENV.xml and ENV_extra.xml pass, but
               // ENVX.xml does not.
               if (name.endsWith(".xml")) {
                  String testName = name.substring(0, name.length() - ".xml".length());
                  for (String layerName : layerNames) {
                     if (testName.equals(layerName) || testName.startsWith(layerName + "_")) {
                        return true;
                     }
                  }
               }
               return false;
            }
         });
         // listFiles returns null on an I/O error or when the path is not a directory, and the
         // empty array then makes the loop do nothing.
         if (sldFiles == null) {
            sldFiles = new File[0];
         }
         for (File sld : sldFiles) {
            // find style with...
            try {
               FileInputStream instream = new FileInputStream(sld);
               try {
                  Document fullSldDoc = XMLUtil.parse(instream);
                  String sldNS = "http://www.opengis.net/sld";
                  NamespaceContext nsCtx = new SimpleNamespaceContext().add("sld", sldNS);
                  NodeList namedLayers = XMLUtil.findNodes(fullSldDoc.getDocumentElement(), "./sld:NamedLayer", nsCtx);

                  for (int i = 0; i < namedLayers.getLength(); i++) {
                     Element namedLayer = (Element) namedLayers.item(i);

                     // The trimmed Name must equal a configured layer name exactly. The prefix
                     // rule of the file filter does not apply here.
                     String layername = XMLUtil.findNode(namedLayer, "./sld:Name", nsCtx).getTextContent().trim();
                     // check if User style wants to be attached to this
                     // layer!
                     if (layerNames.contains(layername)) {

                        NodeList userStyles = XMLUtil.findNodes(namedLayer, "./sld:UserStyle", nsCtx);

                        for (int j = 0; j < userStyles.getLength(); j++) {

                           Element userStyle = (Element) userStyles.item(j);

                           String stylename = XMLUtil.findNode(userStyle, "./sld:Name", nsCtx).getTextContent();

                           Node styleTitleNode = XMLUtil.findNode(userStyle, "./sld:Title", nsCtx);

                           String styletitle = styleTitleNode == null ? stylename : styleTitleNode.getTextContent();

                           Document outDoc = XMLUtil.emptyDoc();
                           // The style is imported into a fresh document, so the parsed file is
                           // left unchanged. This one copy is passed to each style info built
                           // below.
                           outDoc.appendChild(outDoc.importNode(userStyle, true));
                           Node userStyleNode = outDoc.getDocumentElement();

                           // One NamedLayer can feed several configured layers: for NamedLayer
                           // ENV, the layers ENV, ENV.roads and ENV_2 each get their own style
                           // info.
                           for (String configuredLayer : layerNames) {
                              // only attach a copy of the userstyle to the layer for which it was defined!  e.g. "SCHUTZGEBIET" is a layergroup ("SCHUTZGEBIET" under "ENV")
						if (configuredLayer.equals(layername) || configuredLayer.startsWith(layername + ".") || configuredLayer.startsWith(layername + "_")) {
							ExternalSLDStyleInfo styleInfo = new ExternalSLDStyleInfo(sld.getName(), sld.getAbsolutePath(),
									stylename.trim(), styletitle.trim(), configuredLayer, analyzer);

                              // set userstyle node. if necessary, clone the
                              // given
                              // one and modify it (e.g. add layer-specific
                              // stuff). The original style should be left
                              // intact!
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
            } catch (Exception e) {
               // Any failure while reading a file skips the rest of that file. Styles already
               // added from it stay in the container.
               Logger.Current.get().error("can't parse file <{0}>. Msg {1}", sld, e);

            }
         }
      } else {
         Logger.Current.get().error(
               MessageFormat.format("SLD file location {0} does not exist or is not accessible to this process.",
                     m_sldDir.getAbsolutePath()));
      }
      return externalSLDStyleContainer;
   }
}
