/*
 * Exception that carries a WFS service version alongside the code, messages and locator of its
 * parent; each constructor passes its other arguments to the matching parent constructor, then
 * stores the version.
 */
package com.esri.a4i.soe.api;

public class WfsSoeException extends SOEException {

  private static final long serialVersionUID = 1L;
  /**
   * Every constructor overwrites this initial value with its argument, so a null argument leaves
   * the version null.
   */
  private String serviceVersion = "2.0.0";

  public WfsSoeException(String owsCode, String detailMessage, String serviceVersion) {
    super(owsCode, detailMessage);
    this.serviceVersion = serviceVersion;
  }

  public WfsSoeException(String owsCode, String engMsg, String l10nMsg, String errMsg, String serviceVersion) {
    super(owsCode, engMsg, l10nMsg, errMsg);
    this.serviceVersion = serviceVersion;
  }

  public WfsSoeException(String owsCode, String engMsg, String l10nMsg, String errorMsg, String errLocator, String serviceVersion) {
    super(owsCode, engMsg, l10nMsg, errorMsg, errLocator);
    this.serviceVersion = serviceVersion;
  }

  public String getServiceVersion() {
    return serviceVersion;
  }


}
