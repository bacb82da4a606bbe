package com.esri.a4i.soe.api;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides <code>MessageFormat</code> helper methods.
 * <br/>
 * <br/>Currently following "enhancements" are made to Java's MessageFormat:
 * 
 * <ul>
 *   <li>single quotes need no escaping</li>
 *   <li>escaped brace tokens (e.g. \{ and \})</li>
 *   <li>environment variable tokens (e.g. $VAR_NAME$)</li>
 * </ul>
 *
 */
public final class MessageUtil {

/*
 * Variablen/Konstanten
 */

  /** Pattern for a 'token'. */
  private static Pattern TOKEN_PATTERN = Pattern.compile("(')|(\\\\\\{)|(\\\\\\})");

  /** Pattern to find dynamic environment variables within a string. */
  private static Pattern ENV_VAR_PATTERN = Pattern.compile("\\$([^$]+)\\$");

  /** Pattern used to find XML entities. */
  private static Pattern XML_ENTITY_PATTERN = Pattern.compile("([&\"'<>])");



/*
 * Constructor
 */

  /**
   * Hidden.
   * All methods are static.
   */
  private MessageUtil() {
    super();
  }



/*
 * public static methods
 */

  /**
   * Formats the given message with the passed replacement values into
   * <br/>a (new) string buffer /return it.
   *
   * @param message A <code>MessageFormat</code> conform string.
   * @param replacements  An array holding the replacement values.
   *                      Must not be <code>null</code>.
   *
   * @return The formatted string.
   *
   * @throws IllegalArgumentException Generic exceptions, e.g. null replacements.
   */
  public static String formatMessage(String message, Object... replacements) {
    // Quotes and escaped braces are rewritten first so that MessageFormat does not read them as
    // its own quoting. For example, "it's {0}" becomes "it''s {0}", which formats to "it's A".
    String escapedMsg = escape(message);
    // A null replacements array is passed on to MessageFormat as is.
    return MessageFormat.format(escapedMsg, replacements);
  }


  /**
   * Formats the given message with the passed replacement values into
   * the provided string buffer.
   *
   * @param message A <code>MessageFormat</code> conform string.
   * @param replacementValues An array holding the replacement values.
   * @param loggingBuffer The buffer to append the formated message.
   *
   * @throws IllegalArgumentException Generic exceptions, e.g. null replacements.
   */
  public static void formatMessage(String message, StringBuffer loggingBuffer, Object... replacementValues) {
    String erscapedMsg = escape(message);
    // The pattern is escaped in the same way as in the String-returning overload, so both
    // overloads read a message identically.
    MessageFormat mf = new MessageFormat(erscapedMsg);
    // The result is appended after whatever loggingBuffer already holds; existing content is kept.
    mf.format(replacementValues, loggingBuffer, null);
  }


  /**
   * Replaces environment attribute tokens such as <code>$HOSTNAME$</code>
   * in the provided message with real values.
   * <br/>Attributes with no value will not be replaced.
   *
   * @param message The message to search for tokens.
   *
   * @return <code>message</code> with expanded tokens (if there were any tokens to expand).
   */
  public static String replaceEnvironmentAttributes(String message) {
    // Passing no default means unresolved tokens stay in the text, e.g. "$NOPE$" remains "$NOPE$".
    return replaceEnvironmentAttributes(message, null);
  }



  /**
   * Replaces environment attribute tokens such as <code>$HOSTNAME$</code>
   * in the provided message with real values.
   * <br/>Attributes with no value will get replaced by <code>defaultReplacement</code>.
   *
   * @param message The message to search for tokens.
   * @param defaultReplacement A fall back replacement - if a env variable can't get evaluated.
   *
   * @return <code>message</code> with expanded tokens (if there were any tokens to expand).
   */
  public static String replaceEnvironmentAttributes(String message, String defaultReplacement) {
    // A null message yields the four-character string "null", not null.
    if (message == null) {
      return String.valueOf(message);
    }

    StringBuffer buffer = null;
    Matcher m = ENV_VAR_PATTERN.matcher(message);
    while (m.find()) {
      if (buffer == null) {
        // The buffer is created only on the first match, so a message without tokens is returned
        // as the same instance. The 1.2 factor adds headroom for expansion: a 100-char message
        // starts at capacity 120.
        buffer = new StringBuffer((int) ((double) message.length() * 1.2));
      }
      String varname = m.group(1);
      // Lookup order is system property, then environment variable, then defaultReplacement, then
      // the token itself.
      String replacement = System.getProperty(varname);
      if (replacement == null) {
        replacement = System.getenv(varname);
      }
      if (replacement == null) {
        replacement = defaultReplacement;
      }
      if (replacement == null) {
        // Rebuilds the original token so an unresolved variable stays visible in the output.
        replacement = "$" + varname + "$";
      }
      // Values may contain '$' or '\', which appendReplacement would otherwise read as group
      // references or escapes.
      m.appendReplacement(buffer, escapeReplacement(replacement));
    }

    if (buffer != null) {
      m.appendTail(buffer);
      return buffer.toString();
    } else {
      return message;
    }
  }

  /**
   * Escapes $ and backlash in <code>replacement</code> characters used in search and replace operations.
   *
   * @param replacement The replacement string to use in
   *                    <code>StringBuffer.appendReplacement</code>.
   *
   * @return The escaped replacement string.
   *
   * @throws IllegalArgumentException Generic exceptions, e.g. null replacements.
   */
  public static String escapeReplacement(String replacement) {
    // Backslashes must be doubled before '$' is escaped; otherwise the backslash added in front of
    // '$' would be doubled again. Example: a$b\ becomes a\$b\\. A null argument throws
    // NullPointerException.
    return replacement.replace("\\", "\\\\").replace("$", "\\$");
  }


  /**
   * Escapes XML entities such as &lt; to &amp;lt; within the given string.
   * Escapes <code>&amp;, &lt;, &gt;, &quot;,</code> and <code>'</code> (as &amp;apos;).
   *
   * @param message The string to escape.
   *
   * @return The enhanced string.
   */
  public static String escapeXMLEntities(String message) {
    // Null and empty input are returned unchanged, without allocating a buffer.
    if ((message == null) || (message.length() == 0)) {
      return message;
    }

    StringBuffer buffer = null;
    Matcher matcher = XML_ENTITY_PATTERN.matcher(message);
    while (matcher.find()) {
      if (buffer == null) {
        // Lazy allocation as in replaceEnvironmentAttributes: input with none of the five
        // characters is returned as the same instance.
        buffer = new StringBuffer((int) ((double) message.length() * 1.2));
      }

      String group = matcher.group(1);
      String replacement = group;

      switch (group.charAt(0)) {
        case '"': {
          replacement = "&quot;";
          break;
        }
        case '&': {
          replacement = "&amp;";
          break;
        }
        case '\'': {
          replacement = "&apos;";
          break;
        }
        case '<': {
          replacement = "&lt;";
          break;
        }
        case '>': {
          replacement = "&gt;";
          break;
        }
        default: {
          // just do nothing
        }
      }

      // do perform replacement of token
      matcher.appendReplacement(buffer, replacement);
    }

    if (buffer != null) {
      matcher.appendTail(buffer);
      return buffer.toString();
    } else {
      return message;
    }
  }

/*
 * private static methods
 */

  /**
   * Escapes the given <code>MessageFormat</code> conformed string,
   * such that single quotes are escaped and escape character can be used.
   *
   * @param message A string.
   *
   * @return The escaped <code>MessageFormat</code> conformed string.
   */
  private static String escape(String message) {
    // A null message yields the string "null", which MessageFormat then formats literally.
    if (message == null) {
      return String.valueOf(message);
    }

    StringBuffer buffer = null;
    Matcher m = TOKEN_PATTERN.matcher(message);
    while (m.find()) {
      if (buffer == null) {
        buffer = new StringBuffer((int) ((double) message.length() * 1.2));
      }

      // Group 1 is a single quote and becomes "''", which MessageFormat reads as one literal
      // quote. Group 2 is \{ and becomes a quoted '{'; the remaining case is \}. Example: \{x\}
      // it's {0} becomes '{'x'}' it''s {0}, which formats to {x} it's A.
      String replacement = (m.group(1) != null)
                         ? "''"
                         : (m.group(2) != null)
                           ? "'{'"
                           : "'}'";

      //remove our escape characters
      m.appendReplacement(buffer, replacement);
    }

    if (buffer != null) {
      m.appendTail(buffer);
      return buffer.toString();
    } else {
      return message;
    }


  }


  /**
   * One way to create a message key depending on a language.
   *
   * \param key
   * \param language
   * \return A Key as combination of key and language e.g. key.de
   */
  public static String createLanguageKey(String key, Locale language) {
    if (key == null) {
      throw new IllegalArgumentException("'key' must not be null!");
    }
    // Without a usable language the key is returned unchanged. Otherwise ("title", Locale.GERMAN)
    // gives "title.de".
    if ((language != null) && (language.getLanguage() != null) && (language.getLanguage().length() > 0)) {
      return formatMessage("{0}.{1}", key, language.getLanguage());
    } else {
      return key;
    }
  }


  /**
   * Retrieve the Language part of a language-key
   *
   * \param key to parse
   * \return the language part if it can be interpreted as one, null otherwise
   */
  public static Locale getLanguageFromLanguageKey(final String key) {
    if (key == null) {
      throw new IllegalArgumentException("'key' must not be null!");
    }
    // A one-element array lets the anonymous consumer write a result the enclosing method can
    // read.
    final String[] lastPart = { "" };
    parseSeparatedItems(key, '.', new Consumer<String>() {

          @Override
          public void consume(String item, int tokenPosition) {
            // Each call overwrites the previous one, so only the item after the last '.' remains.
            lastPart[0] = item;
          }
        });

    // A key ending in '.' leaves an empty last part and yields null.
    if (lastPart[0].length() > 0) {
      return LocaleUtil.getLocaleForISOCode(lastPart[0]);
    } else {
      return null;
    }
  }


  /**
   * Remove the Language part of a language-key
   *
   * \param key to parse
   * \return the part of the key that is not interpreted as a language
   */
  public static String getKeyFromLanguageKey(final String key) {
    if (key == null) {
      throw new IllegalArgumentException("'key' must not be null!");
    }
    final StringBuilder prePart = new StringBuilder();
    // Holds the item most recently seen; it joins prePart only once a later item arrives, so the
    // final item is never appended.
    final String[] lastPart = { "" };
    parseSeparatedItems(key, '.', new Consumer<String>() {

          @Override
          public void consume(String item, int tokenPosition) {
            // For "a.b.de": position 0 stores "a"; position 1 appends "a"; position 2 appends
            // ".b". The result is "a.b", with last part "de".
            if (tokenPosition > 1) {
              prePart.append('.');
            }
            if (tokenPosition > 0) {
              prePart.append(lastPart[0]);
            }
            lastPart[0] = item;
          }
        });

    // The suffix is removed only if LocaleUtil resolves it; otherwise the whole key is returned.
    if ((lastPart[0].length() > 0) && (LocaleUtil.getLocaleForISOCode(lastPart[0]) != null)) {
      return prePart.toString();
    } else {
      return key;
    }
  }



  /**
   * Splits the given input string successively at every occurrence of a separator char.
   * Calls for each found item the given <code>consumer</code> with
   * the 0 based position of the item.
   * <br/>
   *
   * @param in The input to split into items.
   * @param separtor The separator char.
   * @param consumer A consumer consuming each <code>String</code>
   *
   * @return The number of tokens.
   *
   * @throws IllegalArgumentException Generic exceptions, e.g. null replacements.
   */
  public static int parseSeparatedItems(String in, char separtor, Consumer<String> consumer) {
    if (in == null) {
      return 0;
    }

    // Input is trimmed first, so whitespace-only input returns 0 without calling the consumer.
    String input = in.trim();
    if (input.length() > 0) {
      int i = 0;
      int start = 0;
      int end = 0;
      while (start < input.length()) {
        end = input.indexOf(separtor, start);
        if (end == -1) {
          break;
        }
        String token = "";
        // Adjacent separators produce an empty token rather than being skipped.
        if (end > start) {
          token = input.substring(start, end).trim();
        }
        // A null consumer is allowed; the method then only counts items.
        if (consumer != null) {
          consumer.consume(token, i);
        }
        i++;
        start = end + 1;
      }
      // start never exceeds the length here, so a trailing item is always emitted. Example:
      // "a,,b," yields "a", "", "b", "" and returns 4.
      if (start <= input.length()) {
        String token = input.substring(start).trim();
        if (consumer != null) {
          consumer.consume(token, i);
        }
        i++;
      }
      return i;
    } else {
      return 0;
    }
  }


  /**
   * Splits the given input string successively at every occurrence of the separator char,
   * and adds to ordered <code>Set</code>.
   *
   * @param in The input to split into items.
   * @param separtor The separator.
   * @param ignoreEmptyTokens If <code>true</code> all empty tokens will be ignored.
   *
   * @return The <code>Set</code> with all found items.
   *
   * @throws IllegalArgumentException Generic exceptions, e.g. null replacements.
   */
  public static Set<String> parseSeparatedItemsToSet(String in, char separtor, boolean ignoreEmptyTokens) {
    // LinkedHashSet keeps first-occurrence order and drops duplicates.
    final Set<String> items = new LinkedHashSet<String>();
    parseSeparatedItems(in, separtor, new Consumer<String>() {

          @Override
          public void consume(String token, int tokenPosition) {
            // With ignoreEmptyTokens false, empty tokens are kept (at most one in a set).
            if (!ignoreEmptyTokens || (token.length() > 0)) {
              items.add(token);
            }
          }
        });

    return items;
  }


  /**
   * Splits the given input string successively at every occurrence of the separator char,
   * and adds to ordered <code>List</code>.
   *
   * @param in The input string to split into items.
   * @param separtor The separator.
   * @param ignoreEmptyTokens If <code>true</code> all empty tokens will be ignored.
   *
   * @return The <code>List</code> with all found items.
   *
   * @throws IllegalArgumentException Generic exceptions, e.g. null replacements.
   */
  public static List<String> parseSeparatedItemsToList(String in, char separtor, boolean ignoreEmptyTokens) {
    // Unlike the Set variant, duplicates and their order are kept.
    final List<String> items = new ArrayList<String>();
    parseSeparatedItems(in, separtor, new Consumer<String>() {

          @Override
          public void consume(String token, int tokenPosition) {
            if (!ignoreEmptyTokens || (token.length() > 0)) {
              items.add(token);
            }
          }
        });

    return items;
  }


  /**
   * Generic token consumer.
   * Might be use for visitors, etc.
   *
   * @param <T> The type of the token.
   * 
   */
  public static interface Consumer<T> {


    /**
     * Consume the given token,
     * 
     * @param token The token to consume.
     * @param tokenPosition The zero based position of the token.
     */
    void consume(T token, int tokenPosition);
  }


  /**
   * Joins all passed items separated with given separator char to
   * a string. No separator is appended after the last item.
   *
   * @param in The input to join to a string.
   * @param separtor A char being placed between the items.
   * 
   * @return The joined input items string.
   *
   * @throws IllegalArgumentException Generic exceptions, e.g. null replacements.
   */
  public static String toSeparatedItems(Iterable<? extends Object> in, char separtor) {
    java.lang.StringBuffer b = new java.lang.StringBuffer();
    if (in != null) {
      Iterator<? extends Object> it = in.iterator();
      while (it.hasNext()) {
        Object item = it.next();
        // Null items are written as "null". Every item is followed by the separator, e.g. [a, b]
        // gives "a,b,".
        b.append(String.valueOf(item))
         .append(separtor);
      }
      // Removes the one trailing separator: "a,b," becomes "a,b". An empty iterable gives "".
      if (b.length() > 0) {
        b.deleteCharAt(b.length() - 1);
      }
    }
    return b.toString();
  }



  public static String checkSeparator(final String path) {
    // Only '/' is converted; on Windows "C:/out/" becomes "C:\out\". A null path throws
    // NullPointerException.
    return path.replace("/", File.separator);
  }


  /**
   * Hang in the object <code>filterArg</code> as first parameter of the array.
   * 
   * @param filterArg Filter arguments.
   * @param filterParams The filter parameter (values).
   *  
   * @return The resulting array
   */
  public static Object[] prepend(Object filterArg, Object[] filterParams) {
    // Builds a new array and leaves filterParams unchanged; a null array throws
    // NullPointerException.
    final Object[] newFilterParams = new Object[filterParams.length + 1];
    System.arraycopy(filterParams, 0, newFilterParams, 1, filterParams.length);
    newFilterParams[0] = filterArg;
    return newFilterParams;
  }

  /**
   * Same as prepend, but the new element goes at the end: [x, y] plus z gives [x, y, z].
   */
  public static Object[] append(Object filterArg, Object[] filterParams) {
    final Object[] newFilterParams = new Object[filterParams.length + 1];
    System.arraycopy(filterParams, 0, newFilterParams, 0, filterParams.length);
    newFilterParams[filterParams.length] = filterArg;
    return newFilterParams;
  }



}
