package com.esri.a4i.soe.filter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps a request and adds parameters to it. An added parameter replaces an original parameter
 * of the same name; all other original parameters stay as they are.
 */
public class FormatCheckingServletRequestWrapper extends HttpServletRequestWrapper {

    /** Original parameters overlaid with the additional ones; never changed after construction. */
    private final Map<String, String[]> m_parameters;

    /**
     * @param request the request to wrap.
     * @param additionalParameters parameter names mapped to String[] values (the shape of
     *        getParameterMap).
     */
    public FormatCheckingServletRequestWrapper(HttpServletRequest request, Map additionalParameters) {
        super(request);
        Map<String, String[]> parameters = new HashMap<String, String[]>(request.getParameterMap());
        parameters.putAll(additionalParameters);
        m_parameters = Collections.unmodifiableMap(parameters);
    }

    @Override
    public String getParameter(String name) {
        String[] values = m_parameters.get(name);
        return (values != null && values.length > 0) ? values[0] : null;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return m_parameters;
    }

    @Override
    public String[] getParameterValues(String name) {
        String[] values = m_parameters.get(name);
        return (values != null) ? values.clone() : null;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(m_parameters.keySet());
    }
}
