package com.esri.a4i.ifc.soe.api;

/**
 * Runtime exception carrying an error code and optional English/localized code messages and a locator.
 * 
 */
public class SOEException extends RuntimeException {

	/**
	 * Bumping this value makes serialized instances from older builds unreadable.
	 */
	private static final long serialVersionUID = 7646373072859788171L;

	private String m_code;
	private String m_codeMessageEnglish;
	private String m_codeMessageLocalized;
    private String m_locator;
	
	/**
	 * Constructor.
	 * 
	 * @param owsCode Exception code. "unkown" is used if null.
	 * @param detailMessage
	 */
	public SOEException(String owsCode, String detailMessage) {
		super(detailMessage);
		
		m_code = owsCode == null ? "unkown" : owsCode;
	}

	public SOEException(String code, String codeMessageEnglish, String codeMessageLocalized, String detailMessage) {
		this(code, detailMessage);
		m_codeMessageEnglish = codeMessageEnglish;
		m_codeMessageLocalized = codeMessageLocalized;
	}
	
	public SOEException(String code, String codeMessageEnglish, String codeMessageLocalized, String detailMessage, String locator) {
		this(code, codeMessageEnglish, codeMessageLocalized, detailMessage);
		m_locator = locator;
	}
	/**
	 * Constructor.
	 * 
	 * @param code error code
	 * @param detailMessage
	 * @param cause
	 */
	public SOEException(String code, String detailMessage, Throwable cause) {
		super(detailMessage, cause);
		m_code = code;
	}

	public String getLocator() {
		return m_locator;
	}
	
	public String getCode() {
		return m_code;
	}

	public String getCodeMessageEnglish() {
		return m_codeMessageEnglish;
	}

	public String getCodeMessageLocalized() {
		return m_codeMessageLocalized;
	}

	public String getDetailMessage() {
		return this.getMessage();
	}

	
}
