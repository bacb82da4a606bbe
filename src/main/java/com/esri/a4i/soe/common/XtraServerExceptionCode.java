package com.esri.a4i.soe.common;

/**
 * Enum to get compliant {@link OWSExceptionCode} entries for server specific
 * exception codes defined.
 */
public enum XtraServerExceptionCode {

    /**
     * valueForString matches these strings, not the constant names, so "iiInvalidFormat" resolves
     * while "INVALID_FORMAT" does not.
     */
    INVALID_FORMAT("iiInvalidFormat"),
    INVALID_PARAMETER_VALUE("iiInvalidParameterValue"),
    REQUIRED_PARM_MISSING("iiRequiredParmMissing"),
    UNKNOWN_OPERATION("iiUnknownOperation"),
    VERSION_NEGOTIATION_FAILED("iiVersionNegotiationFailed"),
    LANGUAGE_NOT_SUPPORTED("iiLanguageNotSupported");

    private String m_code;

    private XtraServerExceptionCode(String code) {
        m_code = code;
    }

    /**
     * Determines an OWS compliant {@link OWSExceptionCode} from the given
     * server specific exception code given as plain String. <br>
     * If none of the server specific exception codes is matching a
     * {@link OWSExceptionCode#NO_APPLICABLE_CODE} is returned.
     *
     * @param code The String specifying the server specific exception code to
     *             match.
     * @return A {@link OWSExceptionCode} assumed to be compliant based on the
     *         given String representing the server specific exception code.
     */
    public static OWSExceptionCode getOWSExceptionCode(String code) {
        // A null or unrecognized code yields null here and so ends as NO_APPLICABLE_CODE.
        XtraServerExceptionCode xcode = valueForString(code);
        if (xcode == null) {
            return OWSExceptionCode.NO_APPLICABLE_CODE;
        } else {
            switch (xcode) {
                case INVALID_FORMAT:
                    return OWSExceptionCode.INVALID_FORMAT;
                case INVALID_PARAMETER_VALUE:
                    return OWSExceptionCode.INVALID_PARAMETER_VALUE;
                case LANGUAGE_NOT_SUPPORTED:
                    // Two server codes share INVALID_PARAMETER_VALUE, so the OWS code alone cannot
                    // tell them apart.
                    return OWSExceptionCode.INVALID_PARAMETER_VALUE;
                case REQUIRED_PARM_MISSING:
                    return OWSExceptionCode.MISSING_PARAMETER_VALUE;
                case UNKNOWN_OPERATION:
                    return OWSExceptionCode.OPERATION_NOT_SUPPORTED;
                case VERSION_NEGOTIATION_FAILED:
                    return OWSExceptionCode.VERSION_NEGOTIATION_FAILED;
                default:
                    return OWSExceptionCode.NO_APPLICABLE_CODE;
            }
        }
    }

    /**
     * Determines an OWS compliant exception code as String based on the given
     * server specific exception code given as plain String.
     *
     * @param code The String specifying the server specific exception code to
     *             match.
     * @return String of a compliant {@link OWSExceptionCode} representing the
     *         given String as server specific exception code.
     */
    public static String getOWSExceptionCodeAsString(String code) {
        return getOWSExceptionCode(code).getCode();
    }

    public static XtraServerExceptionCode valueForString(String code) {
        for (XtraServerExceptionCode xcode : XtraServerExceptionCode.values()) {
            // Comparison is exact and case-sensitive; equals(null) is false, so a null argument
            // falls through to the null result.
            if (xcode.getCode().equals(code)) {
                return xcode;
            }
        }
        return null;
    }

    public String getCode() {
        return m_code;
    }

    @Override
    public String toString() {
        // Returns the code string, not the constant name, so Enum.valueOf on this result throws.
        return getCode();
    }
}
