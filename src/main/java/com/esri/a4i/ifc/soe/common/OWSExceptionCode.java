/*
 * Pairs each OWS exception code string with a localization message key. toString returns the code
 * string, so a constant prints as its code.
 */
package com.esri.a4i.ifc.soe.common;

/**
 * Enumeration mapping different OWS ExceptionCode strings to localization message keys.
 */
public enum OWSExceptionCode {
    // CHECKSTYLE:OFF
    INVALID_FORMAT("InvalidFormat", "error.ows.code.invalidformat"),
    INVALID_PARAMETER_VALUE("InvalidParameterValue", "error.ows.code.invalidparametervalue"),
    MISSING_PARAMETER_VALUE("MissingParameterValue", "error.ows.code.missingparametervalue"),
    OPERATION_NOT_SUPPORTED("OperationNotSupported", "error.ows.code.operationnotsupported"),
    VERSION_NEGOTIATION_FAILED("VersionNegotiationFailed", "error.ows.code.versionnegotiationfailed"),
    NO_APPLICABLE_CODE("NoApplicableCode", "error.ows.code.noapplicatblecode"),
    RESOURCE_NOT_FOUND("ResourceNotFound", "error.ows.code.resourcenotfound")
    // CHECKSTYLE:ON
    ;


    private String m_code;
    private String m_i18nParameter;

    private OWSExceptionCode(String code, String i18nParameter) {
        m_code = code;
        m_i18nParameter = i18nParameter;
    }

    public String getCode() {
        return m_code;
    }

    @Override
    public String toString() {
        return getCode();
    }

    public String getL10nMsgKey() {
        return m_i18nParameter;
    }

    public static String getLocalizedMessage(String owsExceptionCode) {
        // valueOf looks up by constant name, e.g. INVALID_FORMAT, not by the code string
        // InvalidFormat. An unknown name throws IllegalArgumentException and null throws
        // NullPointerException.
        OWSExceptionCode code = OWSExceptionCode.valueOf(owsExceptionCode);
        return code.getL10nMsgKey();

    }


}
