/*
 * Lists the view service operations and maps a requested operation name onto one of them
 * regardless of letter case. Any name that does not match becomes an OWS "operation not supported"
 * exception carrying English, localized and detail messages.
 */
package com.esri.a4i.ifc.soe.view;

import com.esri.a4i.ifc.soe.api.MessageResources;
import com.esri.a4i.ifc.soe.api.SOEException;
import com.esri.a4i.ifc.soe.common.OWSExceptionCode;

import java.util.Locale;

/**
 * Provides methods about operations of this services.
 *
 */
public enum Operation {

    GETCAPABILITIES,

    GETMAP,

    GETFEATUREINFO,

    GETSTYLES,

    PUTSTYLES,

    GETLEGENDGRAPHIC,

    GETSCHEMAEXTENSION;

    public static Operation getOperation(String operation) {

        Operation operationEnum;

        try {
            // Locale.ROOT keeps upper-casing independent of the default locale, so "getMap"
            // becomes GETMAP.
            operationEnum = valueOf(operation.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            // The catch takes any Exception: an unknown name, and also a null name, which fails in
            // toUpperCase.
            OWSExceptionCode owsCode = OWSExceptionCode.OPERATION_NOT_SUPPORTED;
            String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH,
                    owsCode.getL10nMsgKey());
            String l10nMsg = MessageResources.Current.getMessage(
                    owsCode.getL10nMsgKey());
            String detailMsg = MessageResources.Current.getMessage(
                    Locale.ENGLISH,
                    "error.unsupported.operation",
                    operation);
            throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg, operation);
        }

        return operationEnum;
    };

}
