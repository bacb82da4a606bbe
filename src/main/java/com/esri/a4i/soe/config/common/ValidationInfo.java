package com.esri.a4i.soe.config.common;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pojo containing information about how a value should be validated.
 *
 * <p>The information is given in blocks within the property name, like
 * <code>{keyA='valueA',keyB,keyC='valueC'}propName</code>.
 * </p>
 */
public class ValidationInfo {

    /**
     * The {@link BlockParser} to detect the information block.
     */
    private static BlockParser DEFAULT_PARSER = new BlockParser();
    /**
     * The {@link Map} containing all the configuration informations.
     */
    private Map<String, String> m_config = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Constructor which initializes this {@link ValidationInfo} based on the provided configuration.
     *
     * @param config the {@link Map} from param name to param value
     */
    public ValidationInfo(Map<String, String> config) {
        // Keys are stored case-insensitively, so "Type" and "type" name the same parameter.
        m_config.putAll(config);
    }

    /**
     * Returns <code>true</code> if the param "required" is <code>true</code> in any case.
     *
     * @return <code>true</code> if the param "required" is <code>true</code> or <code>false</code> in any other case.
     */
    public boolean isRequired() {
        // Only the value "true", in any case, counts. A bare "{required}" has an empty value and
        // is not required.
        return isTrue("required");
    }

    public String getRegex() {
        return getValue("regex");
    }

    public String getType() {
        return getValue("type");
    }

    /**
     * Returns <code>true</code> if the provided param is <code>true</code> in any case.
     *
     * @param paramName the param key
     * @return <code>true</code> if the provided param is <code>true</code> or <code>false</code> in any other case.
     */
    public boolean isTrue(String paramName) {
        return "true".equalsIgnoreCase(getValue(paramName));
    }

    /**
     * Returns the exact (case-insensitiv key) value of this {@link ValidationInfo}.
     *
     * @param paramName the key of the param to get the value for
     * @return the value of the param or the empty string if the param is not set.
     */
    public String getValue(String paramName) {
        // A missing parameter gives "" rather than null, so callers can compare without null
        // checks.
        String val = m_config.get(paramName);
        return val != null ? val : "";
    }

    /**
     * Parses the provided provided key to get the information from the internal {@link ValidationInfo} block.
     *
     * @param propertyName the key to parse for the block
     * @return the parsed {@link ValidationInfo}
     */
    public static ValidationInfo parseValidationInfo(String propertyName) {
        // Example: "{required='true',type='bbox90'}west" gives required=true and type=bbox90. A
        // key without a block gives an empty map.
        Map<String, String> valInfoParameter = DEFAULT_PARSER.parseBlock(propertyName);
        return new ValidationInfo(valInfoParameter);
    }

    /**
     * Returns the provided key without the optional information block {@link ValidationInfo} or the provided key.
     *
     * @param key the key to delete the block (if existing)
     * @return the provided key without the optional information block {@link ValidationInfo} or the provided key.
     */
    public static String removeValidationInfo(String key) {
        // Example: "{required='true'}west" becomes "west". A key without a block comes back
        // unchanged.
        return DEFAULT_PARSER.removeBlock(key);
    }

    /**
     * {@link ValidationInfo} block parser which uses the following expression syntax to detect the parameter bag:
     *
     * <p>Expressions syntax:
     * <ul>
     * <li><code>{<b><i>KEY</i></b>='<b><i>VALUE</i></b>',<b><i>KEY</i></b>,<b><i>KEY</i></b>='<b><i>VALUE</i></b>',...}</code></li>
     * <li>Each pair of information as is written with '=' as the first delimiter creates an entry in the {@link Map}</li>
     * <li>A single <code><b><i>KEY</i></b></code> (without delimiter '=' and a value) creates an entry
     * in the {@link Map} with an empty value</li>
     * <li>All blocks found within a string are used to parse the information</li>
     * </ul>
     * </p>
     */
    private static class BlockParser {

        /**
         * The pattern used to detect a block with parameter information:
         * "\\{((?:'[^']*'|[^'{}])*)\\}"
         *
         *  {
         *      ( <----------------------- start capturing group for the block content
         *          (?:'[^']*' <---------- a quoted value, which may contain braces and commas
         *          |[^'{}])* <----------- or any other sign except quotes and braces
         *      ) <----------------------- stop capturing group
         *  }
         */
        private Pattern m_blockPattern = Pattern.compile("\\{((?:'[^']*'|[^'{}])*)\\}");
        /**
         * The pattern used to detect a key/value pair within the detected information block:
         * "([^=,]+)(?:='([^']*)')?"
         *
         *  ( <------------- start capturing group for the key
         *      [^=,]+ <---- match one or more repetitions of a single character class
         *  ) <------------- stop capturing group
         *  (?: <----------- optionally detect the value, start noncapturing group
         *      =' <-------- must contain '=' as first sign after key
         *      ( <--------- start capturing group for value
         *          [^']* <- the value content is optional, make sure there are no more quotes
         *      ) <--------- stop capturing group
         *      ' <--------- the value is enclosed by quotes
         *  )?<------------ stop noncapturing group for value
         */
        private Pattern m_internalPartPattern = Pattern.compile("([^=,]+)(?:='([^']*)')?");

        /**
         * Removes all content blocks from the given string which match the block syntax.
         *
         * @param input the string to be analyzed
         * @return the provided string without the matched blocks or the exact same string (if no block is found)
         */
        public String removeBlock(String input) {
            Matcher blockMatch = m_blockPattern.matcher(input);

            StringBuffer result = new StringBuffer();
            // Each match is replaced by nothing, so every block in the string is removed, not only
            // a leading one.
            while (blockMatch.find()) {
                blockMatch.appendReplacement(result, "");
            }
            // Text after the last block is kept.
            blockMatch.appendTail(result);
            return result.toString();
        }

        /**
         * Parses the given string for {@link ValidationInfo} block information and
         * returns a {@link Map} (maybe empty) with all found information as decoded strings (case-sensitive).
         *
         * @param input the string to be analyzed
         * @return the detected information based on the block format
         */
        public Map<String, String> parseBlock(String input) {
            // Parameters from all blocks go into one map. A name repeated later overwrites the
            // earlier value.
            Map<String, String> result = new HashMap<String, String>();

            Matcher blockMatch = m_blockPattern.matcher(input);
            // read all blocks within the string
            while (blockMatch.find()) {
                String part = blockMatch.group(1);
                Matcher internalMatch = m_internalPartPattern.matcher(part);
                while (internalMatch.find()) {
                    // Names are taken verbatim, so a space after a comma becomes part of the name.
                    // In "{a='1', b='2'}" the second name is " b", which getValue("b") does not
                    // find.
                    String name = internalMatch.group(1);
                    // Values may contain commas but no single quote, because the quoted value ends
                    // at the next quote.
                    String value = internalMatch.group(2);
                    // A name without ='...' maps to the empty string.
                    if (value == null) {
                        value = "";
                    }
                    result.put(name, value);
                }
            }
            return result;
        }
    }
}
