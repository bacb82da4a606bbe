/*
 * Supplies default values for layer properties whose keys start with a configured prefix, for a
 * defaults decorator to use when the configuration holds nothing. The ending of the key picks
 * which message is looked up, with the layer's inspire name, layer title or keywords as arguments.
 * A null return means the key is not handled here, so the decorator moves on.
 */
package com.esri.a4i.soe.config.common;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.common.LayerInfoRow;
import com.esri.a4i.soe.common.domain.InspireLayer;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.regex.Pattern;

public class DefaultValueLayerMessageLookupAdapter implements DefaultValuesConfigurationPropertiesDecorator.MessageResourceLookupAdapter {

    private String m_preFixToReactOn;
    private InspireLayer m_layer;

    public DefaultValueLayerMessageLookupAdapter(InspireLayer layer, String prefix) {
        this.m_layer = layer;
        this.m_preFixToReactOn = prefix;
    }

    @Override
    public String lookUp(Locale locale, String key, MessageResources defaultMessageResource) {
        
        // The info row may be null; the abstract and keywords branches below each handle that
        // case.
        LayerInfoRow info = m_layer.getInspireInfo();
        
        // The prefix is quoted so any regex characters in it match literally, and the rest of the
        // key must be letters only. With prefix "layer.", the key "layer.title" matches, but
        // "layer.x.title" does not, because of the second dot.
        if (key.matches(MessageFormat.format("{0}[a-zA-Z]+", Pattern.quote(m_preFixToReactOn)))) {
            if (key.endsWith(".title")) {
                String message = defaultMessageResource.getMessage(locale, m_layer.getInspireName());
                // Falls back to the layer's internal name when the message is null, empty or
                // starts with "???".
                return message != null && message.length() != 0 && !message.startsWith("???") ? message : m_layer.getInternalName();
            } else if (key.endsWith(".abstract")) {
                // The abstract message gets the stored layer title as its argument, or the
                // internal name when the layer has no info row.
                return defaultMessageResource.getMessage(locale, "default.layer.abstract", info != null ? info.getLayerTitle() : m_layer.getInternalName());
            } else if (key.endsWith(".keywords")) {
                return defaultMessageResource.getMessage(locale, "default.layer.keywords", getDefaultKeyWords(info));
            } else if (key.endsWith(".metadataUrl")) {
                return defaultMessageResource.getMessage(locale, "default.layer.metadataUrl", m_layer.getInspireName());
            } else if (key.endsWith(".dataUrl")) {
                return defaultMessageResource.getMessage(locale, "default.layer.dataUrl", m_layer.getInspireName());
            }
        }
        return null;
    }
    
    /***
     * Returns the stored keywords or, if there are none, "theme,spatialObjectType" as the default keywords.
     */
    private String getDefaultKeyWords(LayerInfoRow info) {
        if (info != null) {
            final String keywords = info.getKeywords();
            if (keywords != null && keywords.length() > 0) {
                return keywords;
            } else {
                final String theme = info.getTheme();
                final String spatialObjectType = info.getSpatialObjectType();
                // Theme and type are joined with a comma only when both are present: "Hydrography"
                // and "Watercourse" give "Hydrography,Watercourse", one alone gives just that
                // value, and neither gives "".
                StringBuffer k = new StringBuffer();
                if (theme != null && theme.length() > 0) {
                    k.append(theme);
                }
                if (spatialObjectType != null && spatialObjectType.length() > 0) {
                    if (k.length() > 0) {
                        k.append(",");
                    }
                    k.append(spatialObjectType);
                }
                return k.toString();
            }
        }
        // A layer without an info row gets an empty keyword argument.
        return "";
    }

}
