/*
 * Maps a requested operation name to one of the supported view-service operations, and turns any
 * name that matches none of them into an SOEException carrying the OWS operation-not-supported
 * code.
 */
package com.esri.a4i.soe.view;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.common.OWSExceptionCode;

import java.util.Locale;

public enum ViewServiceOperation {

    GETCAPABILITIES,
    GETMAP,
    GETFEATUREINFO,
    GETSTYLES,
    PUTSTYLES,
    GETLEGENDGRAPHIC,
    GETSCHEMAEXTENSION;

    public static ViewServiceOperation getOperation(final String operation) {
        final ViewServiceOperation result;
        try {
            // Matching ignores case, so "GetMap" gives GETMAP.
            result = ViewServiceOperation.valueOf(operation.toUpperCase(Locale.ROOT));
        } catch (final Exception ex) {
            // A null name, which fails at toUpperCase, and an unmatched name, which fails at
            // valueOf, both end up here.
            OWSExceptionCode owsCode = OWSExceptionCode.OPERATION_NOT_SUPPORTED;
            String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
            String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
            String detailMsg = MessageResources.Current.getMessage(Locale.ENGLISH, "error.unsupported.operation", operation);
            // The rejected name goes into the detail text and is also passed on its own.
            throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg, operation);
        }
        return result;
    }
}
