package com.esri.a4i.soe.config.common;

import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.MessageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Decorator which checks for any input if the data is valid with
 * the available validation informations. This decorator is using all
 * known validator implementations by default.
 */
public class ValidatingConfigurationPropertiesDecorator implements ConfigurationProperties {

    /**
     * The default validators which can be used to check all properties if needed.
     */
    private static List<Validator> DEFAULT_VALIDATORS = Arrays.asList(
            (Validator) new RequiredValidator(),
            (Validator) new TypeValidator(),
            (Validator) new RegexValidator());

    /**
     * The {@link ConfigurationProperties} which should be used to set the values.
     */
    private ConfigurationProperties m_delegate;

    /**
     * The {@link MessageResources} used to translate all validation error messages.
     */
    private MessageResources m_messageResources;

    /**
     * The {@link List} of all {@link Validator} which should be used to check the values.
     */
    private List<Validator> m_validators = new ArrayList<Validator>();

    /**
     * Constructor which uses all known {@link Validator} instances
     * {@link ValidatingConfigurationPropertiesDecorator#DEFAULT_VALIDATORS}.
     *
     * @param delegate the delegate which holds the model.
     * @param messageResources used to localize the value
     * and it is used to show an error message dialog if
     * the validation is failing.
     */
    public ValidatingConfigurationPropertiesDecorator(
            ConfigurationProperties delegate, MessageResources messageResources) {
        // Starts from the shared default list. Validators are copied into this instance's own
        // list, so addValidator and removeValidator never change the defaults.
        this(delegate, messageResources, DEFAULT_VALIDATORS);
    }

    /**
     * Constructor which uses the provided {@link Validator} instances.
     *
     * @param delegate the delegate which holds the model.
     * @param messageResources used to localize the value
     * and it is used to show an error message dialog if
     * the validation is failing.
     * @param knownValidators the {@link Validator}s to be used in this decorator.
     * @throws IllegalArgumentException if the delegate or messageResources are <code>null</code>.
     */
    public ValidatingConfigurationPropertiesDecorator(
            ConfigurationProperties delegate, MessageResources messageResources,
            List<Validator> knownValidators) {

        if (delegate == null) {
            throw new IllegalArgumentException("'delegate' must not be null!");
        }
        if (messageResources == null) {
            throw new IllegalArgumentException("'messageResources' must not be null!");
        }

        m_delegate = delegate;
        m_messageResources = messageResources;
        // A null list gives a decorator without validators, which accepts every value.
        if (knownValidators != null) {
            for (Validator v : knownValidators) {
                addValidator(v);
            }
        }
    }

    /**
     * Adds the {@link Validator} to this {@link ValidatingConfigurationPropertiesDecorator}.
     * @param v the {@link Validator} to be added.
     * @throws IllegalArgumentException if the provided validator is <code>null</code>.
     */
    public void addValidator(Validator v) {
        if (v == null) {
            throw new IllegalArgumentException("'validator' must not be null!");
        }
        m_validators.add(v);
    }

    /**
     * Removes the provided {@link Validator} from this {@link ValidatingConfigurationPropertiesDecorator}.
     * @param v the {@link Validator} to be removed.
     */
    public void removeValidator(Validator v) {
        m_validators.remove(v);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValue(Locale locale, String key) {
        // The validation block is stripped, so the delegate is queried with the plain key.
        return m_delegate.getValue(locale, removeValidationInfo(key));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setValue(Locale locale, String key, String value) {
        String plainKey = key;
        if (key != null) {
            // The block is parsed from the full key before it is stripped. Validators and error
            // messages receive only the plain key.
            final ValidationInfo info = (ValidationInfo.parseValidationInfo(key));
            plainKey = removeValidationInfo(key);
            try {
                // Validators run in list order and the first failure stops the rest. The default
                // order is required, type, regex.
                validate(info, value, locale, plainKey);
            } catch (ValidationException e) {
                // All texts are resolved here on the calling thread. Only the dialog is deferred
                // to the event dispatch thread.
                final String propName = m_messageResources.getMessage(locale, e.getPropertyKey());
                // The localized property name is combined with the validator's parameters to fill
                // the message pattern.
                final String errorMsg = m_messageResources.getMessage(locale, e.getMessage(), MessageUtil.prepend(propName, e.getFilterParams()));
                final String errorMsgTitle = m_messageResources.getMessage(locale, "error.title");
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(null, errorMsg, errorMsgTitle, JOptionPane.ERROR_MESSAGE);
                    }
                });
                // A rejected value is not written and no exception reaches the caller. A caller
                // that needs the outcome has to read the value back.
                return;
            }
        }
        // A null key skips validation and is passed on unchanged.
        m_delegate.setValue(locale, plainKey, value);
    }

    /**
     * Validates the value with all {@link Validator} instances which are known to this {@link ValidatingConfigurationPropertiesDecorator}.
     *
     * @param info the {@link ValidationInfo} for the given value
     * @param value the value to be written to delegate if all tests are ok
     * @param locale the {@link Locale} passed to the validators
     * @param key the cleared key (without {@link ValidationInfo} block)
     */
    protected void validate(ValidationInfo info, String value, Locale locale, String key) {
        // The loop runs over a copy, so a validator that adds or removes validators cannot disturb
        // the iteration.
        for (Validator v : new ArrayList<Validator>(m_validators)) {
            v.validate(info, key, value, locale);
        }
    }

    /**
     * Returns the provided key without the information block {@link ValidationInfo}.
     *
     * @param key the key to clean up
     * @return the provided key without the information block {@link ValidationInfo} or the exact same string.
     */
    private String removeValidationInfo(String key) {
        return ValidationInfo.removeValidationInfo(key);
    }
}
