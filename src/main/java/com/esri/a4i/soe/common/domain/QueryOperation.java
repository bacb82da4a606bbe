package com.esri.a4i.soe.common.domain;

import com.esri.a4i.soe.api.LocaleUtil;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.common.OWSExceptionCode;

import java.util.Locale;

/**
 * The values of this Enum represent valid operations (endpoint ids) supported
 * by this SOE. This Enum also has a static method that returns one of its values
 * based on the value of the REST Resource URL.
 */
public enum QueryOperation {

    SUBRESOURCE, // empty operation or language code
    WMTS100, // operation "1.0.0"
    WMTS,
    LAYERS,
    DOMAININFO;

    /**
     * Return a QueryOperation based on the supplied operation. An empty value
     * or a language code yields SUBRESOURCE, "1.0.0" yields WMTS100.
     *
     * @param operation
     *
     * @return QueryOperation
     * @throws SOEException if the operation is not supported
     */
    public static QueryOperation getOperation(String operation) {
        try {

            // A null operation fails here and is reported below as an unsupported operation. Only
            // the empty test trims; the language code test sees the value untrimmed.
            if (operation.trim().isEmpty() || LocaleUtil.isISOCode(operation.toLowerCase())) { // empty or language code
                return QueryOperation.SUBRESOURCE;
            } else if (operation.trim().equalsIgnoreCase("1.0.0")) {
                return QueryOperation.WMTS100;
            } else {
                // The name match ignores case but not surrounding spaces. An unknown name makes
                // valueOf throw, and the catch turns that into OPERATION_NOT_SUPPORTED.
                return valueOf(operation.toUpperCase(Locale.ROOT));
            }
        } catch (Exception ex) {
            OWSExceptionCode owsCode = OWSExceptionCode.OPERATION_NOT_SUPPORTED;
            String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
            String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
            // The detail text is always English and names the rejected operation.
            String detailMsg = MessageResources.Current.getMessage(Locale.ENGLISH, "error.unsupported.operation", operation);
            throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg, operation);
        }
    }
}
