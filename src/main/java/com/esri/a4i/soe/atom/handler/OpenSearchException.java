package com.esri.a4i.soe.atom.handler;

import com.esri.a4i.soe.api.LocaleUtil;
import com.esri.a4i.soe.common.util.ValueUtil;

/**
 * An OpenSearch error, answered to the client as an OWS exception report.
 */
public class OpenSearchException extends Exception {

    private static final long serialVersionUID = 1L;

    private String m_code;

    private String m_l10nMsg;

    /**
     * @param code the name of an {@link OpenSearchExceptionCode} constant, e.g. "MISSING_PARAMETER_VALUE".
     * @param l10nMsg the localized message.
     */
    public OpenSearchException(String code, String l10nMsg) {
        super(l10nMsg);
        m_code = code;
        m_l10nMsg = l10nMsg;
    }

    /**
     * Builds the OWS 1.1 exception report. The code attribute holds the OWS code of the constant
     * (e.g. "MissingParameterValue"), or the given code as it is when it names no constant. A
     * known ISO language code (2 or 3 letters) is written as xml:lang in its 2-letter form.
     *
     * @param language the language of the request, may be null or empty.
     * @return the XML document.
     */
    public String buildException(String language) {
        StringBuilder exMessage = new StringBuilder(256);
        exMessage.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        exMessage.append("<ExceptionReport xmlns=\"http://www.opengis.net/ows/1.1\" version=\"1.1.0\"");
        String lang = ValueUtil.chkStr(language);
        if (lang.length() > 0 && LocaleUtil.isISOCode(lang)) {
            exMessage.append(" xml:lang=\"").append(LocaleUtil.getISOCode(lang)).append("\"");
        }
        exMessage.append(">");
        exMessage.append("<Exception exceptionCode=\"").append(ValueUtil.escapeXmlForBrowser(getOwsCode())).append("\">");
        exMessage.append("<ExceptionText>");
        exMessage.append(ValueUtil.escapeXmlForBrowser(ValueUtil.chkStr(m_l10nMsg)));
        exMessage.append("</ExceptionText>");
        exMessage.append("</Exception>");
        exMessage.append("</ExceptionReport>");
        return exMessage.toString();
    }

    private String getOwsCode() {
        for (OpenSearchExceptionCode code : OpenSearchExceptionCode.values()) {
            if (code.name().equals(m_code)) {
                return code.getCode();
            }
        }
        return ValueUtil.chkStr(m_code);
    }
}
