/*
 * Validates a WMTS GetCapabilities request by requiring REQUEST=GetCapabilities and SERVICE=WMTS,
 * compared without regard to case. The first failing check throws an SOEException built from an
 * OWS exception code, with message texts read from MessageResources.Current. REQUEST is checked
 * before SERVICE, so a request that lacks both reports REQUEST.
 */
package com.esri.a4i.soe.view.handler;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.common.OWSExceptionCode;
import com.esri.a4i.soe.common.SOERequestContext;

import java.util.Locale;
import java.util.Map;

/**
 * Request Validator for WMTS requests.
 */
public class WMTSRequestValidator {
    
    /**
     * Returns normally when both parameters are valid; any failure is reported by throwing, not by
     * a return value.
     */
    protected void validateCapabilitiesRequest(SOERequestContext requestContext) {
        Map<String, String> requestQueryParams = requestContext.getRequestQueryParams();
        checkMandatoryParameters(requestQueryParams);
    }

    /**
     * checkServiceParameter tests REQUEST and checkRequestParameter tests SERVICE, so this call
     * order checks REQUEST first.
     */
    private void checkMandatoryParameters(Map<String, String> requestQueryParams) {
    	checkServiceParameter(requestQueryParams);
        checkRequestParameter(requestQueryParams);
    }

    private void checkRequestParameter(Map<String, String> requestQueryParams) {
        checkParameter(requestQueryParams, "SERVICE", "WMTS");
    }
    
    private void checkServiceParameter(Map<String, String> requestQueryParams) {
        checkParameter(requestQueryParams, "REQUEST", "GetCapabilities");
    }
 
    
    /**
     * A missing or empty value raises MISSING_PARAMETER_VALUE, and a present but different value
     * raises INVALID_PARAMETER_VALUE. For example, SERVICE=wmts passes and SERVICE=WMS fails as
     * invalid.
     */
    private void checkParameter(Map<String, String> requestQueryParams, String parameterName, String mandatoryValue) {
        String parameterValue = requestQueryParams.get(parameterName);

        if (isExisting(parameterValue)) {
            if (isNotEqual(parameterValue, mandatoryValue)) {
                throwInvalidParameterSOEException(parameterName, parameterValue);
            }
        } else {
            // parameterValue is null or empty when this branch is reached.
            throwMissingParamterSOEException(parameterName, parameterValue);
        }
    }

    private boolean isExisting(String parameterValue) {
        return parameterValue != null && parameterValue.length() > 0;
    }

    private boolean isNotEqual(String actualValue, String expectedValue) {
        return !isEqual(actualValue, expectedValue);
    }

    private boolean isEqual(String actualValue, String expectedValue) {
        // Calling equalsIgnoreCase on the expected constant keeps a null actual value from causing
        // an exception.
        return expectedValue.equalsIgnoreCase(actualValue);
    }

    private void throwInvalidParameterSOEException(String parameterName, String parameterValue) {
        OWSExceptionCode owsCode = OWSExceptionCode.INVALID_PARAMETER_VALUE;
        SOEException soeException = createSOEException(parameterName, parameterValue, owsCode);
        throw soeException;
    }

    /**
     * Builds three texts from the code's message key: the English message, the message looked up
     * without a locale argument, and the message formatted with the parameter name and value. The
     * parameter name is also passed as the last constructor argument.
     */
    private SOEException createSOEException(String parameterName, String parameterValue, OWSExceptionCode owsCode) {
        String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
        String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
        String msg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey(), parameterName, parameterValue);
        SOEException soeException = new SOEException(
                owsCode.getCode(),
                engMsg,
                l10nMsg,
                msg,
                parameterName);
        return soeException;
    }

    private void throwMissingParamterSOEException(String parameterName, String parameterValue) {
        OWSExceptionCode owsCode = OWSExceptionCode.MISSING_PARAMETER_VALUE;
        SOEException soeException = createSOEException(parameterName, parameterValue, owsCode);
        throw soeException;
    }

}
