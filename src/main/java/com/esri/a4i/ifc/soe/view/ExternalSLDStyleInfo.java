package com.esri.a4i.ifc.soe.view;

import com.esri.a4i.ifc.soe.common.WorkspaceAnalyzer;
import com.esri.a4i.ifc.soe.common.xml.SimpleNamespaceContext;
import com.esri.a4i.ifc.soe.common.xml.XMLUtil;
import com.esri.arcgis.geodatabase.IWorkspace;

import java.text.MessageFormat;

import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Node;

/**
 * Style that is provided by an external source (from sld files).
 */
public class ExternalSLDStyleInfo extends SLDStyleInfo {

	private String fileName;
	private String filePath;
	private WorkspaceAnalyzer analyzer;

	public ExternalSLDStyleInfo(final String fileName, final String filePath, final String name, final String title, final String layerName, final WorkspaceAnalyzer analyzer) {
		super();
		if(name==null || name.length()==0) {
			throw new IllegalArgumentException("'name' must not be null or empty");
		}
		if(layerName==null || layerName.length()==0) {
			throw new IllegalArgumentException("'layerName' must not be null or empty!");
		}
		this.fileName = fileName;
		this.filePath = filePath;
		setName(name);
		setTitle(title!=null&&title.length()!=0 ? title : name);
		setLayerName(layerName);
		this.analyzer = analyzer;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * For file base SLD styles, the original style may contain label
	 * expressions with placeholder tokens, which are not applicable for all layer
	 * names. Thus these label expressions are modified respectively.
	 * <p>
	 * Applicable placeholder tokens are
	 * <ul>
	 * <li>{0} for the geometry type postfix of the layer name (empty for group layers)</li>
	 * </ul>
	 * </p>
	 */
	public void setUserStyleNode(final Node userStyleNode, final IWorkspace workspace)
	{
		Node geometryAwareLabelNode = replaceLabelPropertyWithLayerType(userStyleNode, workspace);
		super.setUserStyleNode(geometryAwareLabelNode);
	}

	private Node replaceLabelPropertyWithLayerType(final Node userStyleNode, final IWorkspace workspace) {
		SimpleNamespaceContext nsCtx = new SimpleNamespaceContext();
		nsCtx.add("sld", "http://www.opengis.net/sld");
		nsCtx.add("ogc", "http://www.opengis.net/ogc");
		Node labelPropertyNode = getLabelPropertyNameNode(userStyleNode, nsCtx);
		if (labelPropertyNode != null) {
			String labelProperty = labelPropertyNode.getTextContent();
			if (labelProperty.contains("{0}")) { // current only one placeholder token is allowed
				Node geometryAwareUserStyleNode = userStyleNode.cloneNode(true);
				String labelPropertyName = MessageFormat.format(labelProperty, getGeometryTypePostfix());
				String qualifiedLabelProperty = qualifyLabelProperty(labelPropertyName, workspace);
				// getLabelPropertyNameNode is ok, because order and position of the node
				// is preserved in the clone
				Node geometryAwareLabelPropertyNode = getLabelPropertyNameNode(geometryAwareUserStyleNode, nsCtx);
				geometryAwareLabelPropertyNode.setTextContent(qualifiedLabelProperty);
				return geometryAwareUserStyleNode;
			}
		}
		return userStyleNode;
	}

	private String getGeometryTypePostfix() {
		if(isGroupLayer())
			return "";
		return getLayerName().substring(getLayerName().lastIndexOf('.')+1);
	}

	private boolean isGroupLayer() {
		String postfix = getLayerName().substring(getLayerName().lastIndexOf('.')+1);
		return postfix.length()>2;
	}

	private String qualifyLabelProperty(final String labelPropertyName, final IWorkspace workspace) {
		String[] tableAndColumnName = labelPropertyName.split("\\.");
		if(tableAndColumnName.length==1){
			return analyzer.qualifyTableName(tableAndColumnName[0]);
		} else if(tableAndColumnName.length==2){
			String qualifyTableName = analyzer.qualifyTableName(tableAndColumnName[0]);
			return qualifyTableName+"."+tableAndColumnName[1];
		} else {
			// non table/column expression, left unchanged
			return labelPropertyName;
		}
	}

	private Node getLabelPropertyNameNode(final Node userStyleNode, final NamespaceContext nsCtx)
	{
		String xpath = "./sld:FeatureTypeStyle/*/sld:TextSymbolizer/sld:Label/ogc:PropertyName";
		return XMLUtil.findNode(userStyleNode, xpath, nsCtx);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ExternalSLDStyleInfo [name=");
		builder.append(getName());
		builder.append(", title=");
		builder.append(getTitle());
		builder.append(", layerName=");
		builder.append(getLayerName());
		builder.append(", fileName=");
		builder.append(fileName);
		builder.append(", filePath=");
		builder.append(filePath);
		builder.append("]");
		return builder.toString();
	}
}
