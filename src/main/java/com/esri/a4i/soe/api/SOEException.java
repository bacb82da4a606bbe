package com.esri.a4i.soe.api;

import com.esri.a4i.soe.common.util.ValueUtil;

/**
 * Main exception for all specific SOE implemeations.
 *
 */
public class SOEException extends RuntimeException {

/*
 * Members
 */

  private static final long serialVersionUID = 7646373072859788171L;

  private String m_locator;

  private String m_code;

  private String m_codeMessageEnglish;

  private String m_codeMessageLocalized;



/*
 * Constructor
 */

  public SOEException(String owsCode, String detailMessage) {
    // The detail message is escaped before it becomes the exception message, so getMessage and
    // getDetailMessage return the escaped text.
    super(ValueUtil.escapeXmlForBrowser(detailMessage));

    // A null code is stored as "unknown".
    m_code = owsCode == null ? "unknown" : owsCode;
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

  public SOEException(String code, String detailMessage, Throwable cause) {
    // This constructor neither escapes the message nor replaces a null code.
    super(detailMessage, cause);
    m_code = code;
  }


/*
 * public methods
 */

  /**
   * Returns the locator (parameter name) where the error occurred (might be <code>null</code>).
   *
   * @return The locator (parameter name)
   */
  public String getLocator() {
    return m_locator;
  }

  /**
   * Returns the Exception code
   *
   * @return The machine readable code.
   */
  public String getCode() {
    return m_code;
  }


  /**
   * @return the exception text in english if available (might be <code>null</code>)
   */
  public String getCodeMessageEnglish() {
    return m_codeMessageEnglish;
  }

  /**
   * @return the exception text in the language requested by the client if available (might be <code>null</code>)
   */
  public String getCodeMessageLocalized() {
    return m_codeMessageLocalized;
  }


  /**
   * @return The detail error message.
   */
  public String getDetailMessage() {
    // Returns the stored message, escaped when it was built through the two-argument constructor
    // chain.
    return getMessage();
  }

}
