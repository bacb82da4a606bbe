package com.esri.a4i.ifc.soe.api;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A util class providing some means for message building and (id) string
 * parsing. This class does not replace other string-processing classes, but
 * offers some useful lightway methods.
 * 
 */
public final class MessageUtil {

	/**
	 * A pattern used for message-escaping. It detects a single ' a opening and
	 * closing angle brackets with one (and only one) preceding back slash.
	 */
	private static Pattern TOKEN_PATTERN;

	/**
	 * A pattern used for environment variable replacement. Only single variable
	 * names are allowed.
	 */
	private static Pattern ENV_VAR_PATTERN;

	/**
	 * A pattern for escaping the XML entities &amp;, ", ', &lt; and &gt;.
	 */
	private static Pattern XML_ENTITY_PATTERN;

	static {

		// Pattern for replacement of single ' a opening and closing angle
		// brackets with one (and only one) preceding back slash.
		// Now \{ is replaced by an oupening bracken, \} by a closing bracket,
		// and a single ' is escaped by another ' -> ''.
		TOKEN_PATTERN = Pattern.compile("(')|(\\\\\\{)|(\\\\\\})");

		// The name between the dollars must not be empty and must not contain $, so "$$" never
		// matches. Matches do not overlap: in "$a$b$" only "$a$" is a tag and "b$" stays as text.
		ENV_VAR_PATTERN = Pattern.compile("\\$([^$]+)\\$");

		// Pattern to detect &,<,>,' and " for XML entity escaping
		XML_ENTITY_PATTERN = Pattern.compile("([&\"'<>])");
	}

	/**
	 * Hidden Constructor
	 */
	private MessageUtil() {
	}

	/**
	 * Formats a message with the Java
	 * {@link MessageFormat#format(String, Object...)} message format. In
	 * contrast to the standard implementation, a single quote ' detected as a
	 * single token on first parsing-pass will be escaped to '' automatically by
	 * this method, and \{ and \} are turned into literal brackets.<br>
	 * 
	 * <b>This has also the side-effect, that this method needs more CPU time on
	 * formatting than buildin Java conversion, because single quotes and escaped
	 * brackets need to be detected and substited first.</b>
	 * 
	 * @param message
	 * @param replacements
	 * @return the formatted message
	 */
	public static String formatMessage(String message, Object... replacements) {
		// The escaped pattern has every single quote doubled, so callers cannot use MessageFormat
		// quoting and must write \{ and \} for literal braces. Example: "it's \{{0}\}" with 5
		// gives "it's {5}".
		return MessageFormat.format(escape(message), replacements);
	}

	/**
	 * Formats the pattern given with the objects given and writes the result to
	 * the StringBuffer given. The same escaping takes place as with
	 * {@link #formatMessage(String, Object...)}. Therefore this method will
	 * perform a re-parsing of the message pattern each time called.
	 * 
	 * @param message
	 * @param appendTo
	 * @param replacements
	 */
	public static void formatMessage(String message, StringBuffer appendTo, Object... replacements) {
		// The escaped pattern is parsed again on each call, and the result is appended after the
		// current content of appendTo.
		new MessageFormat(escape(message)).format(replacements, appendTo, null);
	}

	/**
	 * Replaces all Java and System Environment property replacement tags in the
	 * message given by the appropriate property values. The replacement tags
	 * must be surrounded by the enviroment variable separator char. The
	 * enviroment variable separator is $. So a enviroment variable replacement
	 * tag is a $-enclosed item in the message like <code>$name$</code>. All
	 * replacement maps must be named, so $$ replacements are not allowed.
	 * 
	 * @param message
	 *            the message to process
	 * @return the message with replaced tags
	 */
	public static String replaceEnvironmentAttributes(String message) {
		return replaceEnvironmentAttributes(message, null);
	}

	/**
	 * Replaces all Java and System Environment property replacement tags in the
	 * message given by the appropriate property values or by given default
	 * values. The replacement tags must be surrounded by the enviroment
	 * variable separator char. The enviroment variable separator is $.
	 * So a enviroment variable replacement tag is a $-enclosed item in the
	 * message like <code>$name$</code>. All replacement maps must be named, so
	 * $$ replacements are not allowed.
	 * 
	 * @param message
	 *            the message to process
	 * @param defaultReplacement
	 *            the default replacement for tokens, which aren't found in the
	 *            enviroment, can be null. If null is given, all tokens not
	 *            found in the enviroment are simply skipped and inserted "as
	 *            they are".
	 * @return the message with replaced tags
	 */
	public static String replaceEnvironmentAttributes(String message, String defaultReplacement) {
		if (message == null) {
			// A null message yields the text "null", not null.
			return String.valueOf(message);
		}
		StringBuffer buffer = null;
		Matcher m = ENV_VAR_PATTERN.matcher(message);
		while (m.find()) {
			// The buffer is only created on the first match, so a message without tags comes back
			// as the same instance. 1.2 times the length is only an initial capacity.
			if (buffer == null) {// Start only if replacements are detected
				buffer = new StringBuffer((int) (message.length() * 1.2));
			}
			String varname = m.group(1);
			// Lookup order is system property, then environment variable, then the default, then
			// the original tag text.
			String replacement = System.getProperty(varname);
			if (replacement == null) {
				replacement = System.getenv(varname);
			}
			if (replacement == null) {
				replacement = defaultReplacement;
			}
			if (replacement == null) {
				replacement = "$" + varname + "$"; // just append original
			}
			// appendReplacement reads $ and \ in the replacement as group references and escapes,
			// so values such as a Windows path must be escaped first.
			m.appendReplacement(buffer, escapeReplacement(replacement));
		}
		if (buffer != null) { // if already started
			m.appendTail(buffer);
			return buffer.toString();
		} else {// else just return original message
			return message;
		}
	}

	/**
	 * Replaces $ and \ chars for replacement string processing
	 * 
	 * @param replacement
	 *            the replacement string before use
	 * @return the escaped replacement string
	 */
	public static String escapeReplacement(String replacement) {
		// Backslashes must be doubled before $ is escaped, because the reverse order would double
		// the backslash added for $. Example: a$\b becomes a\$\\b.
		return replacement.replace("\\", "\\\\").replace("$", "\\$");
	}

	/**
	 * Escapes the following XML entities &lt; &gt; &amp; ' ".
	 * 
	 * @param message
	 *            the message before escaping
	 * @return the message with escaped entities
	 */
	public static String escapeXMLEntities(String message) {
		// Null and empty messages are returned unchanged, unlike escape(), which turns null into
		// "null".
		if ((message == null) || (message.length() == 0)) {
			return message;
		}
		StringBuffer buffer = null;
		Matcher m = XML_ENTITY_PATTERN.matcher(message);
		while (m.find()) {
			if (buffer == null) {// Start only if replacements are detected
				buffer = new StringBuffer((int) (message.length() * 1.2));
			}
			String replacement;
			String g = m.group(1);
			switch (g.charAt(0)) {
			case '&':
				replacement = "&amp;";
				break;
			case '<':
				replacement = "&lt;";
				break;
			case '>':
				replacement = "&gt;";
				break;
			case '"':
				replacement = "&quot;";
				break;
			case '\'':
				replacement = "&apos;";
				break;
			default:
				replacement = g;
			}
			// None of the entity strings contains $ or \, so they can go to appendReplacement
			// unescaped.
			m.appendReplacement(buffer, replacement);
		}
		if (buffer != null) { // if already started
			m.appendTail(buffer);
			return buffer.toString();
		} else {// else just return original message
			return message;
		}
	}

	/**
	 * Escapes all single quotes in the message given by two single quotes '',
	 * and replaces \{ and \} by quoted brackets. This is required for
	 * MessageFormat parsing.
	 * 
	 * @param message
	 *            the message before escaping
	 * @return the escaped message
	 */
	private static String escape(String message) {
		if (message == null) {
			return String.valueOf(message);
		}
		StringBuffer buffer = null;
		Matcher m = TOKEN_PATTERN.matcher(message);
		while (m.find()) {
			if (buffer == null) {// Start only if replacements are detected
				buffer = new StringBuffer((int) (message.length() * 1.2));
			}
			// Group 1 is a quote, group 2 is \{ and group 3 is \}. The quoted braces '{' and '}'
			// make MessageFormat print a literal brace instead of starting an argument.
			String replacement = m.group(1) != null ? "''" : (m.group(2) != null ? "'{'" : "'}'");
			m.appendReplacement(buffer, replacement);
		}
		if (buffer != null) { // if already started
			m.appendTail(buffer);
			return buffer.toString();
		} else {// else just return original message
			return message;
		}
	}

	/**
	 * Creates a language key by adding the ISO code of the language of the
	 * locale to the key. If no locale is given or this locale has no language,
	 * simply the key will be returned.
	 * 
	 * @param key
	 *            the key to append the locale for, must not be null
	 * @param locale
	 *            the locale to take the ISO language code from, can be null
	 * @return the key with appended ISO language code, separated by a dot (.)
	 * @throws IllegalArgumentException
	 * @see #getKeyFromLanguageKey(String)
	 * @see #getLanguageFromLanguageKey(String)
	 */
	public static String createLanguageKey(String key, Locale locale) {
		if (key == null) {
			throw new IllegalArgumentException("'key' must not be null!");
		}
		if ((locale == null) || (locale.getLanguage() == null) || (locale.getLanguage().length() <= 0)) {
			return key;
		} else {
			// Key and language are passed as arguments, not as the pattern, so quotes or braces in
			// the key are not interpreted. Example: ("title", Locale.GERMAN) gives "title.de".
			return formatMessage("{0}.{1}", key, locale.getLanguage());
		}
	}

	/**
	 * The reverse method of {@link #createLanguageKey(String, Locale)}. Parses
	 * the ISO language code of the given language key, and restores the original
	 * Locale object. If no language is provided in the key, or the language is
	 * invalid, just null will be returned.
	 * 
	 * @param key
	 *            the key to get the locale for, must not be null
	 * @return the locale inside the key, or null, if no locale could be detected
	 * @throws IllegalArgumentException
	 * @see LocaleUtil#getLocaleForISOCode(String)
	 * @see #getKeyFromLanguageKey(String)
	 * @see #createLanguageKey(String, Locale)
	 */
	public static Locale getLanguageFromLanguageKey(String key) {
		if (key == null) {
			throw new IllegalArgumentException("'key' must not be null!");
		}
		final String[] lastPart = new String[] { "" };
		// Only the last dot-separated item is kept, trimmed. A key without dots is taken whole,
		// and a trailing dot leaves an empty item, so null is returned.
		parseSeparatedItems(key, '.', new Consumer<String>() {
			@Override
			public void consume(String item, int pos) {
				lastPart[0] = item;
			}
		});
		if (lastPart[0].length() > 0) {
			return LocaleUtil.getLocaleForISOCode(lastPart[0]);
		} else {
			return null;
		}
	}

	/**
	 * Detects, if the key given contains a language key. If it contains a valid
	 * language, the base key for resource key lookup will be returned. If no
	 * language can be detected, the key is returned as is.<br>
	 * In difference to {@link #getLanguageFromLanguageKey(String)} this method
	 * really checks, if the last part of the key is a valid ISO language. This
	 * saves to remove internal dots (.) in your message keys.
	 * 
	 * @param key
	 *            the key to get the base key for, must not be null
	 * @return the base key, or the key given, if no language can be detected
	 * @throws IllegalArgumentException
	 * @see LocaleUtil#getLocaleForISOCode(String)
	 * @see #getLanguageFromLanguageKey(String)
	 * @see #createLanguageKey(String, Locale)
	 */
	public static String getKeyFromLanguageKey(String key) {
		if (key == null) {
			throw new IllegalArgumentException("'key' must not be null!");
		}
		final StringBuilder prePart = new StringBuilder();
		final String[] lastPart = new String[] { "" };
		// Each call appends the previous item before replacing it, so afterwards prePart holds
		// every item but the last, joined by dots. Example: "a.b.de" gives prePart "a.b" and
		// lastPart "de". Items are trimmed, so blanks around dots are dropped.
		parseSeparatedItems(key, '.', new Consumer<String>() {
			@Override
			public void consume(String item, int pos) {
				if (pos > 1) {
					prePart.append('.');
				}
				if (pos > 0) {
					prePart.append(lastPart[0]);
				}
				lastPart[0] = item;
			}
		});
		// A key with a single item that LocaleUtil accepts as a language yields an empty base key.
		if ((lastPart[0].length() > 0) && (LocaleUtil.getLocaleForISOCode(lastPart[0]) != null)) {
			return prePart.toString();
		} else {
			return key;
		}
	}

	/**
	 * Parses items from a separated string. The separator char and an optional
	 * whitespace is stripped from the string. If the separator char or a
	 * sequence of separator chars are found in the string directly, the item
	 * will be empty. After each token, the given consumer is called with the
	 * token and the number of the token (starting with 0). If no consumer is
	 * given, nothing happens, which is an effecient way to just count the
	 * items given.<br>
	 * 
	 * Examples for given separator ,:
	 * <ul>
	 * <li>"1, 2, 3" -> 1 2 3</li>
	 * <li>"1 , 2 ,3" -> 1 2 3</li>
	 * <li>",, 2 ," -> "" "" 2 ""</li>
	 * </ul>
	 * 
	 * Note: Single items between the separator will be trimmed with String.trim().
	 * 
	 * @param in
	 *            the input text
	 * @param separtor
	 *            the separator to detect
	 * @param consumer
	 *            the consumer to call for each token, can be null
	 * @return the number of items, or 0 on null or nothing given
	 * @see #parseSeparatedItemsToSet(String, char, boolean)
	 * @see #parseSeparatedItemsToList(String, char, boolean)
	 */
	public static int parseSeparatedItems(String in, char separtor, Consumer<String> consumer) {
		// The input is trimmed first, so a blank string counts as no items rather than as one
		// empty item.
		if ((in == null) || (in.trim().length() <= 0)) {
			return 0;
		}
		String input = in.trim();
		// Count items
		int i = 0;
		int start = 0;
		int end = 0;
		// Each separator found ends one token, and adjacent separators produce an empty token
		// between them.
		while ((start < input.length()) && ((end = input.indexOf(separtor, start)) != -1)) {
			String token = "";
			if (end > start) {
				token = input.substring(start, end).trim();
			}
			if (consumer != null) {
				consumer.consume(token, i);
			}
			start = end + 1;
			i++;
		}
		// put rest if exists
		if (start <= input.length()) {
			String token = input.substring(start).trim();
			if (consumer != null) {
				consumer.consume(token, i);
			}
			i++;
		}
		return i;
	}

	/**
	 * Parses items from a separated string. The separator char and an optional
	 * whitespace is stripped from the string. If the separator char or a
	 * sequence of separator chars are found in the string directly, the item
	 * will be empty. If multiple empty tokens are found, the result will
	 * contain only one empty string, due to Sets are unique.<br>
	 * 
	 * Examples for given separator ,:
	 * <ul>
	 * <li>"1, 2, 3" -> 1 2 3</li>
	 * <li>"1 , 2 ,3" -> 1 2 3</li>
	 * <li>",, 2 ," -> "" 2</li>
	 * </ul>
	 * 
	 * @param in
	 *            the input text
	 * @param separtor
	 *            the separator to detect
	 * @param ignoreEmptyTokens
	 *            if true, empty tokens will be ignored
	 * @return the set containing all items, or an empty set on null or nothing
	 *         given
	 * @see #parseSeparatedItemsToList(String, char, boolean)
	 * @see #parseSeparatedItems(String, char, Consumer)
	 */
	public static Set<String> parseSeparatedItemsToSet(String in, char separtor, boolean ignoreEmptyTokens) {
		// LinkedHashSet keeps the order of first appearance and drops repeated items.
		final Set<String> items = new LinkedHashSet<String>();
		parseSeparatedItems(in, separtor, new Consumer<String>() {
			@Override
			public void consume(String token, int pos) {
				if (!ignoreEmptyTokens || (token.length() > 0)) {
					items.add(token);
				}
			}
		});
		return items;
	}

	/**
	 * Parses items from a separated string. The separator char and an optional
	 * whitespace is stripped from the string. If the separator char or a
	 * sequence of separator chars are found in the string directly, the item
	 * will be empty. If multiple empty tokens are found, the result will
	 * contain an empty string for each token.<br>
	 * 
	 * Examples for given separator ,:
	 * <ul>
	 * <li>"1, 2, 3" -> 1 2 3</li>
	 * <li>"1 , 2 ,3" -> 1 2 3</li>
	 * <li>",, 2 ," -> "" "" 2 ""</li>
	 * </ul>
	 * 
	 * @param in
	 *            the input text
	 * @param separtor
	 *            the separator to detect
	 * @param ignoreEmptyTokens
	 *            if true, empty tokens will be ignored
	 * @return the list containing all items, or an empty list on null or nothing
	 *         given
	 * @see #parseSeparatedItemsToSet(String, char, boolean)
	 * @see #parseSeparatedItems(String, char, Consumer)
	 */
	public static List<String> parseSeparatedItemsToList(String in, char separtor, boolean ignoreEmptyTokens) {
		final List<String> items = new ArrayList<String>();
		parseSeparatedItems(in, separtor, new Consumer<String>() {
			@Override
			public void consume(String token, int pos) {
				if (!ignoreEmptyTokens || (token.length() > 0)) {
					items.add(token);
				}
			}
		});
		return items;
	}

	/**
	 * Puts an iterable to a separated string. If the iterator supplies null
	 * items, the are represented by the string "null". The result of this method
	 * can be parsed with {@link #parseSeparatedItems(String, char, Consumer)}
	 * and with {@link #parseSeparatedItemsToSet(String, char, boolean)} or with
	 * {@link #parseSeparatedItemsToList(String, char, boolean)}.
	 * 
	 * @param in
	 *            the input iterable
	 * @param separtor
	 *            the separator to add after each token except the last one
	 * @return the item separated string, an empty string, if null or no items
	 *         are give
	 * @see #parseSeparatedItemsToList(String, char, boolean)
	 */
	public static String toSeparatedItems(Iterable<? extends Object> in, char separtor) {
		StringBuffer b = new StringBuffer();
		if (in != null) {
			for (Object item : in) {
				b.append(item != null ? String.valueOf(item) : "null").append(separtor);
			}
			// Every item added a trailing separator, so removing the last one leaves separators
			// only between items. Example: [a, null] with ',' gives "a,null". Items that contain
			// the separator or have outer blanks do not survive a round trip through the parse
			// methods.
			if (b.length() > 0) {
				b.deleteCharAt(b.length() - 1);
			}
		}
		return b.toString();
	}

	/**
	 * This method checks the separator in a path to be the system separator, and
	 * is used to convert other OS pathnametypes into the system pathnametype.
	 * Sequences of "/" and "\" are replaced by a single system separator.<br>
	 * Text outside of "/" and "\" is unmodified.
	 * 
	 * @param path
	 *            the path to check
	 * @return the path with system separators
	 */
	public static String checkSepartor(String path) {
		// On Windows, File.separator is a backslash, which replaceAll would read as an escape, so
		// it is escaped first. Example on Unix: a\\b//c becomes a/b/c.
		return path.replaceAll("[/\\\\]+", escapeReplacement(File.separator));
	}

    /**
     * Inserts an element at the start of a given argument array.
     *
     * @param filterArg
     *            the element to prepend
     * @param filterParams
     *            the array to extend
     * @return the extended array
     */
    public static Object[] prepend(Object filterArg, Object[] filterParams) {
        // Always returns a new array one element longer and leaves the given array unchanged.
        // Example: prepend(x, [a, b]) gives [x, a, b].
        Object[] newFilterParams = new Object[filterParams.length + 1];
        System.arraycopy(filterParams, 0, newFilterParams, 1, filterParams.length);
        newFilterParams[0] = filterArg;
        return newFilterParams;
    }

    /**
     * Appends an element at the end of a given argument array.
     *
     * @param filterArg
     *            the element to append
     * @param filterParams
     *            the array to extend
     * @return the extended array
     */
    public static Object[] append(Object filterArg, Object[] filterParams) {
        // The new element takes the last slot. Example: append(x, [a, b]) gives [a, b, x].
        Object[] newFilterParams = new Object[filterParams.length + 1];
        System.arraycopy(filterParams, 0, newFilterParams, 0, filterParams.length);
        newFilterParams[filterParams.length] = filterArg;
        return newFilterParams;
    }


	/**
	 * A consumer is used together with some of the parse methods in this class.
	 * 
	 */
	public interface Consumer<T> {

		/**
		 * A consume method getting a new item in each call.
		 * 
		 * @param item
		 *            the item from the input collection
		 * @param pos
		 *            the number in the source collection, starting with 0
		 */
		public void consume(T item, int pos);
	}
}
