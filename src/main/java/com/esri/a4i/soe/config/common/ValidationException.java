package com.esri.a4i.soe.config.common;

/**
 * Validation error which is thrown when the value contained
 *  in the UI is not valid.
 */
public class ValidationException extends RuntimeException {

    /**
     * The serialization uid.
     */
    private static final long serialVersionUID = -8289206528144160657L;
    /**
     * The key of the property whose value failed the validation.
     */
    private String m_propertyKey;
    /**
     * The params usually provided by the validator used to format the validation message.
     */
    private Object[] m_filterParams;

    /**
     * Constructor which sets the values for the validation message.
     *
     * @param validationMessageKey the key for the message to describe
     * the validation error.
     * @param propertyKey the key of the property whose value failed the validation
     * @param msgparams the objects to be used as parameters for the validation message
     */
    public ValidationException(String validationMessageKey, String propertyKey, Object... msgparams) {
        // The exception message is the localization key of the error text, not the text itself.
        // The decorator looks it up.
        super(validationMessageKey);
        // Null arguments become "" and an empty array, so readers need no null checks.
        m_propertyKey = propertyKey != null ? propertyKey : "";
        m_filterParams = msgparams != null ? msgparams : new Object[0];
    }

    /**
     * Returns the property key.
     *
     * @return the property key
     */
    public String getPropertyKey() {
        return m_propertyKey;
    }

    /**
     * Returns the param or filter objects usually provided by a
     * {@link Validator} implementation.
     *
     * @return the param or filter objects
     */
    public Object[] getFilterParams() {
        // The stored array is returned as is, so changes made by a caller are seen by later
        // readers.
        return m_filterParams;
    }
}
