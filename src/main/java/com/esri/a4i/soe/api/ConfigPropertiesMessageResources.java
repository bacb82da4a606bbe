package com.esri.a4i.soe.api;

import java.util.Locale;

/**
 * Get messages from a ConfigProperties set.
 */
public class ConfigPropertiesMessageResources extends AbstractMessageResources {

    /** the properties holding the messages */
    private ConfigProperties m_configProperties;
    
    /** 
     * Provides messages from ConfigProperties.
     * 
     * @param configProperties the properties to get messages from.
     */
    public ConfigPropertiesMessageResources(ConfigProperties configProperties) {
        this(configProperties, null);
    }
    
    /**
     * Provides messages from ConfigProperties.
     * 
     * @param configProperties the properties to get messages from.
     * @param parent the parent message bundle.
     */
    public ConfigPropertiesMessageResources(ConfigProperties configProperties, MessageResources parent) {
        super(parent);
        
        // The check runs after super, because the super call must come first.
        if (configProperties == null) {
            throw new IllegalArgumentException("'configProperties' must not be null!");
        }
        
        m_configProperties = configProperties;
    }
    
	/**
	 * @return the properties holding the messages
	 */
	public ConfigProperties getConfigProperties() {
		return m_configProperties;
	}

	@Override
	protected String findMessage(Locale locale, String key) {
		ConfigProperties configProps = getConfigProperties();
		String configKey = MessageUtil.createLanguageKey(key, locale);

		String msg = null;
		
		// isConfigValue tells an absent key from an empty value. An empty value counts as found
		// and does not fall through to the default locale or the parent.
		if (configProps.isConfigValue(configKey)) {
			msg = configProps.getConfigValue(configKey);
		} else if (locale == getDefaultLocale()) {
			configKey = MessageUtil.createLanguageKey(key, new Locale(""));
			if (configProps.isConfigValue(configKey)) {
				msg = configProps.getConfigValue(key);
			}
		}
		
		return msg;
	}
}
