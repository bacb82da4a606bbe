/* Part of the WFS engine stand-in (not host API): a request the engine rejects, with its OWS exception code and locator. */
package com.esri.arcgis.standin.wfs;

final class WfsException extends Exception {

    final String code;
    final String locator;

    WfsException(String code, String message, String locator) {
        super(message);
        this.code = code;
        this.locator = locator;
    }
}
