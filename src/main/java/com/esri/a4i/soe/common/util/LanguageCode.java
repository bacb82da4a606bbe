package com.esri.a4i.soe.common.util;

/**
 * A language with its 2-letter ISO 639-1 code (e.g. "de") and its 3-letter ISO 639-2 code
 * (e.g. "GER").
 */
public class LanguageCode {

    private String iso2;
    private String iso3;

    public String getIso2() {
        return iso2;
    }

    public void setIso2(String iso2) {
        this.iso2 = iso2;
    }

    public String getIso3() {
        return iso3;
    }

    public void setIso3(String iso3) {
        this.iso3 = iso3;
    }
}
