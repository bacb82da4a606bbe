/*
 * Inserts "/" plus the language before the last "/service" in a URL, e.g. "a/b/service" with "de"
 * gives "a/b/de/service".
 */
package com.esri.a4i.soe.view.handler;

public class LanguageAwareUrlModifier {

    public static String localizeServiceUrl(final String serviceUrl, final String language) {
        int serviceIndex = serviceUrl.lastIndexOf("/service");
        StringBuilder builder = new StringBuilder(serviceUrl);
        return builder.insert(serviceIndex, "/" + language).toString();
    }

}
