package com.esri.a4i.soe.common;

/**
 * Represents OGC defined standard Error codes for OWS services.
 */
public enum OWSExceptionCode {

    /**
     * The first value is the OGC code, written in reports and matched by valueForString. The
     * second is the message key and must match the resource bundle entry exactly as written.
     */
    INVALID_FORMAT("InvalidFormat","error.ows.code.invalidformat")
    ,INVALID_PARAMETER_VALUE("InvalidParameterValue","error.ows.code.invalidparametervalue")
    ,MISSING_PARAMETER_VALUE("MissingParameterValue","error.ows.code.missingparametervalue")
    ,OPERATION_NOT_SUPPORTED("OperationNotSupported","error.ows.code.operationnotsupported")
    ,VERSION_NEGOTIATION_FAILED("VersionNegotiationFailed","error.ows.code.versionnegotiationfailed")
    ,NO_APPLICABLE_CODE("NoApplicableCode","error.ows.code.noapplicatblecode")
    ,NO_UNIQUE_FEATURE_FOUND("NoUniqueFeatureFound","error.ows.code.nofeaturefound")
    ,RESOURCE_NOT_FOUND("ResourceNotFound","error.ows.code.resourcenotfound");

    private String m_code;

    private String m_i18nParameter;

    /**
     * constructor
     *
     * @param code
     * @param i18nParameter
     */
    private OWSExceptionCode(String code, String i18nParameter) {
	this.m_code = code;
	this.m_i18nParameter = i18nParameter;
    }

    /**
     *
     * @return the defined standard error-code
     * @see OWSExceptionCode
     */
    public String getCode() {
	return m_code;
    }

    @Override
    public String toString() {
	// Returns the OGC code, not the constant name: INVALID_FORMAT gives "InvalidFormat".
	// valueOf(toString()) therefore fails; use valueForString to map back.
	return getCode();
    }

    /**
     *
     * @return the L10nMsgKey of this OWS Error.
     */
    public String getL10nMsgKey() {
	return m_i18nParameter;
    }

    /**
     * returns the message key of the OWSExceptionCode with the given constant name
     *
     * @param owsExceptionCode the name of a valid OWSExceptionCode constant.
     */
    public static String getLocalizedMessage(String owsExceptionCode) {
	// Takes the constant name such as "INVALID_FORMAT", not the OGC code. Unknown names throw
	// IllegalArgumentException and null throws NullPointerException.
	OWSExceptionCode code = OWSExceptionCode.valueOf(owsExceptionCode);

	return code.getL10nMsgKey();
    }

    /**
     *
     * @param code a valid error-code of the OWS Service
     * @return the corresponding defined enumeration
     */
    public static OWSExceptionCode valueForString(String code) {
	// Matching is case-sensitive; unknown or null codes return null.
	for (OWSExceptionCode ocode : values()) {
	    if (ocode.getCode().equals(code)) {
		return ocode;
	    }
	}
	return null;
    }

}
