/*
 * Sends each request down the filter chain, swapping in a wrapped request when its URL contains
 * one of the four extension paths and it either asks for a URL ending in WMTSCapabilities.xml or
 * has a non-empty query string with no non-empty 'f' parameter. Any other request, including
 * non-HTTP ones, passes unchanged. No state is kept between requests, because the parameter map is
 * built anew for each match.
 */
package com.esri.a4i.soe.filter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * For requests to the INSPIRE service extensions that ask for the WMTS capabilities
 * resource, or that carry a query string without an 'f' format parameter, the
 * 'f' parameter of the SOE request is set to 'image'.
 */
public class FormatCheckingServletFilter implements Filter {

    /**
     * The trailing slash stops "/exts/InspireViewer/" from matching, since the path check is a
     * plain substring test.
     */
    private static final String INSPIREVIEW_SERVICE_PATH = "/exts/InspireView/";
    private static final String INSPIREFEATUREDOWNLOAD_SERVICE_PATH = "/exts/InspireFeatureDownload/";
    private static final String INSPIREPREDEFINEDDATASETDOWNLOAD_SERVICE_PATH = "/exts/InspirePredefinedDatasetDownload/";
    private static final String ECHO_SERVICE_PATH = "/exts/Echo/";

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {

        // Only an HTTP request exposes the URL and query string that the checks below read.
        if (isHttpServletRequest(servletRequest)) {
            HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
            // The capabilities branch needs no query string. For example,
            // ".../exts/InspireView/WMTSCapabilities.xml" matches, and so does
            // ".../exts/Echo/x?a=1", while ".../exts/Echo/x?f=json" does not.
            if (isINSPIREServiceRequested(httpServletRequest)
                    && (isWMTSCapabiltiesResourceRequested(httpServletRequest) || (isQueryStringExisting(httpServletRequest) && formatParameterIsEmpty(httpServletRequest)))) {
                Map additionalParameters = createMapWithAdditionalParameters();
                doFilterChainWithAdditionalParameters(servletResponse, filterChain, httpServletRequest, additionalParameters); 
                // Returning here keeps the chain from running a second time with the unwrapped
                // request.
                return;
            }
        }
        
        filterChain.doFilter(servletRequest, servletResponse);
    }

    private boolean isHttpServletRequest(ServletRequest servletRequest) {
        return (servletRequest instanceof HttpServletRequest);
    }

    private boolean isINSPIREServiceRequested(HttpServletRequest servletRequest) {
        final String url = getRequestUrl(servletRequest);
        return containsIgnoreCase(
                    url, 
                    INSPIREVIEW_SERVICE_PATH, 
                    INSPIREFEATUREDOWNLOAD_SERVICE_PATH, 
                    INSPIREPREDEFINEDDATASETDOWNLOAD_SERVICE_PATH, 
                    ECHO_SERVICE_PATH
                );
    }

    private String getRequestUrl(HttpServletRequest httpServletRequest) {
        return httpServletRequest.getRequestURL().toString();
    }

    /**
     * Both sides are lower-cased for each keyword. The first keyword found ends the loop with
     * true, so an empty keyword list yields false.
     */
    private boolean containsIgnoreCase(String given, String... keywords) {
        final String givenToLowerCase = given.toLowerCase();
        for (String keyword : keywords) {
            final String keywordToLowerCase = keyword.toLowerCase();
            if (givenToLowerCase.contains(keywordToLowerCase)) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isWMTSCapabiltiesResourceRequested(HttpServletRequest httpServletRequest) {
        // Unlike the path check, this test is case-sensitive. It runs on the request URL, which
        // excludes the query string, so "?x=WMTSCapabilities.xml" does not match.
        return getRequestUrl(httpServletRequest).endsWith("WMTSCapabilities.xml");
    }

    private boolean isQueryStringExisting(HttpServletRequest httpServletRequest) {
        final String queryString = httpServletRequest.getQueryString();
        return ((queryString != null) && (queryString.length() > 0));
    }

    private boolean formatParameterIsEmpty(HttpServletRequest httpServletRequest) {
        final String formatParameter = httpServletRequest.getParameter("f");
        // An empty value counts as missing, so "?f=" also triggers the default.
        return ((formatParameter == null) || (formatParameter.length() == 0));
    }

    private Map createMapWithAdditionalParameters() {
        Map additionalParameters = new HashMap();
        // The value is a String array, matching the value type of servlet parameter maps.
        additionalParameters.put("f", new String[]{"image"});
        return additionalParameters;
    }

    private void doFilterChainWithAdditionalParameters(ServletResponse servletResponse, FilterChain filterChain, HttpServletRequest httpServletRequest, Map additionalParameters) throws IOException, ServletException {
        // Only the request is replaced. The response goes on unchanged.
        filterChain.doFilter(new FormatCheckingServletRequestWrapper(httpServletRequest, additionalParameters), servletResponse);
    }
    
    /**
     * The filter holds no resources, so there is nothing to release.
     */
    public void destroy() {
    }
    
}
