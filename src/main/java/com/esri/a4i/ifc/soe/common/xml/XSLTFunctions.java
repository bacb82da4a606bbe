package com.esri.a4i.ifc.soe.common.xml;

import com.esri.a4i.ifc.soe.common.RequestUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Custom XSLT Helper functions.
 *
 */
public final class XSLTFunctions {

  /**
   * Helpers to convert plain text to dom text nodes.
   */
  private static final DocumentBuilder DBUILDER;

  static {
    try {
      // Used only to create documents for new text nodes. If it cannot be built, class
      // initialization fails.
      DBUILDER = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private XSLTFunctions() {
  }

  /**
   * url encoding.
   */
  public static String urlEncode(String param) {
    return RequestUtil.urlEncode(param);
  }

  /**
   * Null-safe version of string.toLowerCase().
   */
  public static String toLowerCase(String in) {
    if (in != null) {
      return in.toLowerCase();
    }
    return in;
  }

  /**
   * Extracts the content of a regex group from the inputString.
   *
   * @param testString the input string
   * @param regexp the regexp (use '(' ')' for groups)
   * @param group the group the extract
   * @return the extracted group or null
   */
  public static String regexGroup(String testString, String regexp, int group) {
    if (testString == null) {
      return null;
    }
    // The pattern is compiled on every call, and only the first match is used. Group 0 is the
    // whole match. A group number above the pattern's group count throws
    // IndexOutOfBoundsException, and a group that took no part in the match gives null.
    Matcher matcher = Pattern.compile(regexp).matcher(testString);
    if (matcher.find()) {
      return matcher.group(group);
    }
    return null;
  }

  /**
   * string.replaceAll(regex, replacement).
   *
   * @param in the input string
   * @param regex the regex
   * @param replacement the replacement for each match
   * @return the modified text or null
   */
  public static String replace(String in, String regex, String replacement) {
    if (in != null) {
      // regex and replacement follow replaceAll rules, so '$' and '\' in the replacement are group
      // references or escapes.
      return in.replaceAll(regex, replacement);
    }
    return null;
  }

  /**
   * Concates a list of elements (trim()ed) with 'sep' between each element.
   *
   * @param nodes the input elements (text or node)
   * @param separator the separator (sep)
   */
  public static String concat(NodeList nodes, String separator) {
    StringBuffer concatValue = new StringBuffer(nodes.getLength() * 10);
    final int l = nodes.getLength();
    for (int i = 0; i < l; i++) {
      String content = nodes.item(i).getTextContent().trim();
      // Blank items are skipped, so no separator is doubled. Example: "a", "  ", "b" with ","
      // gives "a,b".
      if (content.length() > 0) {
        if (concatValue.length() > 0) {
          concatValue.append(separator);
        }
        concatValue.append(content);
      }
    }
    return concatValue.toString();
  }

  public static NodeList split(String values, String separator) {
    // The separator is a regex, so "." or "|" must be escaped. Blank parts are dropped after
    // trimming. Example: split("a, ,b", ",") gives the text nodes "a" and "b".
    String[] parts = values.split(separator);
    ArrayList<Node> result = new ArrayList<Node>(parts.length);
    Document d = DBUILDER.newDocument();
    for (String part : parts) {
      String v = part.trim();
      if (v.length() > 0) {
        result.add(d.createTextNode(v));
      }
    }
    return wrapCollection(result);
  }

  public static NodeList set(NodeList innodes) {
    Map<String, Node> map = new LinkedHashMap<String, Node>();
    final int l = innodes.getLength();
    for (int i = 0; i < l; i++) {
      Node node = innodes.item(i);
      String textContent = node.getTextContent().trim();
      if (textContent.length() > 0) {
        // Duplicates are keyed on trimmed text. A later node replaces the stored one but keeps the
        // first one's position. Example: "a", "b", " a" gives two nodes, " a" then "b".
        map.put(textContent, node);
      }
    }
    return XSLTFunctions.wrapCollection(map.values());
  }

  private static NodeList wrapCollection(Collection collection) {
    // The collection is copied, so later changes to the source do not change the returned
    // NodeList.
    final List list = new ArrayList(collection);
    return new NodeList() {
      @Override
      public int getLength() {
        return list.size();
      }

      @Override
      public Node item(int index) {
        return (Node) list.get(index);
      }
    };
  }

  public static Object castToNode(Object in) {
    // Nodes and NodeLists pass through unchanged. Iterables are converted element by element,
    // recursively. Anything else becomes a single text node built from toString().
    if (in == null || in instanceof Node || in instanceof NodeList) {
      return in;
    } else if (in instanceof Iterable) {
      List out = new ArrayList();
      for (Object o : ((Iterable) in)) {
        Object c = castToNode(o);
        if (c instanceof NodeList && !(c instanceof Node)) {
          NodeList nl = (NodeList) c;
          for (int i = 0; i < nl.getLength(); i++) {
            out.add(nl.item(i));
          }
        } else {
          out.add(c);
        }
      }
      return wrapCollection(out);
    } else {
      Document d = DBUILDER.newDocument();
      return d.createTextNode(in.toString());
    }
  }

  public static boolean notNull(Object in) {
    return in != null;
  }

  /**
   * Calls a chain of java methods.
   *
   * <pre>
   * ie. reflect(o, "method1.method1a")
   *     eq. '((o.method1()).method1a())'
   * </pre>
   *
   * @param rootInstance the root instance
   * @param methods the method chain (sep='.')
   * @param callParams optional method parameters
   * @throws IllegalArgumentException if rootInstance is null or the methods string
   *         is null or empty
   * @throws IllegalStateException if a method is not found or not callable
   */
  public static Object reflect(Object rootInstance, String methods, Object[]... callParams) {
    if (rootInstance == null) {
      throw new IllegalArgumentException("<rootInstance> must not be null (methods <" + methods
              + "> params <" + Arrays.toString(callParams) + ">)");
    }
    if (methods == null || methods.length() == 0) {
      throw new IllegalArgumentException("<methods> must not be null or empty! (root <" + rootInstance
              + "> params <" + Arrays.toString(callParams) + ">)");
    }
    Object callInstance = rootInstance;
    Object[] emptyParams = new Object[0];
    int callIndex = 0;

    StringTokenizer t = new StringTokenizer(methods, ".");
    while (t.hasMoreTokens()) {
      String method = t.nextToken();
      // Each dot-separated name takes the next entry of callParams, in order. Once the entries run
      // out, the remaining calls get no arguments. Example: reflect(o, "a.b", {"x"}) calls
      // o.a("x") and then b() on its result.
      Object[] params = callIndex < callParams.length ? callParams[callIndex++] : emptyParams;
      callInstance = execMethod(callInstance, method, params);
    }
    return callInstance;
  }

  public static Object reflect(Object instance, String method) {
    // One empty argument array means the single method is called with no arguments.
    return reflect(instance, method, new Object[][]{new Object[0]});
  }

  public static Object reflectO(Object instance, String method, Object... params) {
    return reflect(instance, method, new Object[][]{params});
  }

  public static Object reflect(Object instance, String method, String param1) {
    return reflect(instance, method, new Object[][]{array(param1)});
  }

  public static Object reflect(Object instance, String method, String param1, String param2) {
    return reflect(instance, method, new Object[][]{array(param1, param2)});
  }

  public static Object reflect(Object instance, String method, String param1, String param2, String param3) {
    return reflect(instance, method, new Object[][]{array(param1, param2, param3)});
  }

  public static Object[] array(NodeList innodes) {
    if (innodes == null) {
      return new Object[0];
    }
    Object[] out = new Object[innodes.getLength()];
    final int l = innodes.getLength();
    for (int i = 0; i < l; i++) {
      Node node = innodes.item(i);
      String val = node.getNodeValue();
      if (val == null) {
        // Elements have no node value, so their local name is used instead.
        val = node.getLocalName();
      }
      out[i] = val.trim();
    }
    return out;
  }

  public static Object[] array(Object o) {
    return new Object[]{o};
  }

  public static Object[] array(String... values) {
    if (values == null) {
      return new Object[0];
    }
    // The copy is an Object[], so checkParameterTypes can store an Integer or Double in place; a
    // String[] would reject that.
    return Arrays.copyOf(values, values.length, Object[].class);
  }

  private static Object execMethod(Object instance, String method, Object... params) {
    if (instance == null) {
      throw new IllegalArgumentException("<instance> must not be null!");
    }
    if (method == null || method.length() == 0) {
      throw new IllegalArgumentException("<method> must not be null or empty!");
    }
    // try to invoke method
    for (Method m : instance.getClass().getMethods()) {
      // method found
      if (Modifier.isPublic(m.getModifiers())
              && method.equals(m.getName())
              && m.getParameterTypes().length == params.length) {
        try {
          // The first public method with the right name and argument count wins. Same-arity
          // overloads are not told apart by type, so which one runs follows the order of
          // getMethods(). Conversion errors from checkParameterTypes are raised inside this try,
          // so they also surface as IllegalStateException.
          return m.invoke(instance, checkParameterTypes(params, m.getParameterTypes()));
        } catch (Exception e) {
          throw new IllegalStateException("unexpected exeception executing method <" + method
                  + "> on class <" + instance.getClass() + ">! Msg: " + e, e);
        }
      }
    }
    throw new IllegalStateException("Method <" + method + "> not found in class <" + instance.getClass() + ">!");
  }

  private static final Object[] checkParameterTypes(Object[] params, Class[] parameterTypes) {
    for (int i = 0; i < params.length; i++) {
      // auto convert string parameterto method parameter types
      if (params[i] instanceof String && !parameterTypes[i].equals(params[i].getClass())) {
        // Only String arguments are converted, and only to the numeric and boolean types below.
        // Any other mismatch is passed on unchanged to invoke. Converted values are written back
        // into the given params array. Example: "42" for an int parameter becomes Integer 42,
        // while "4x" throws NumberFormatException.
        if (Integer.class.equals(parameterTypes[i]) || int.class.equals(parameterTypes[i])) {
          params[i] = Integer.parseInt(params[i].toString());
        } else if (Long.class.equals(parameterTypes[i]) || long.class.equals(parameterTypes[i])) {
          params[i] = Long.parseLong(params[i].toString());
        } else if (Float.class.equals(parameterTypes[i]) || float.class.equals(parameterTypes[i])) {
          params[i] = Float.parseFloat(params[i].toString());
        } else if (Double.class.equals(parameterTypes[i]) || double.class.equals(parameterTypes[i])) {
          params[i] = Double.parseDouble(params[i].toString());
        } else if (Boolean.class.equals(parameterTypes[i]) || boolean.class.equals(parameterTypes[i])) {
          // parseBoolean gives true only for "true" in any case; any other text gives false and
          // never an error.
          params[i] = Boolean.parseBoolean(params[i].toString());
        }
      }

    }
    return params;
  }

  // stack functions

  /**
   * @return the new stack
   */
  public static LinkedList stackNew() {
    return new LinkedList();
  }

  /**
   * push 'in' to the stack.
   *
   * @return in
   */
  public static Object stackPush(LinkedList stack, Object in) {
    // The list head is the top of the stack; push, pop and top all work at the front.
    stack.addFirst(in);
    return in;
  }

  /**
   * pop the top stack elemennt.
   *
   * @return top element
   * @throws NoSuchElementException if no top element does exist (the stack is empty)
   */
  public static Object stackPop(LinkedList stack) {
    // Throws NoSuchElementException on an empty stack, unlike stackTop, which returns null.
    return stack.removeFirst();
  }

  /**
   * @return the size of the stack
   */
  public static int stackSize(LinkedList stack) {
    return stack.size();
  }

  /**
   * @return true if stack is empty
   */
  public static boolean stackEmpty(LinkedList stack) {
    return stack.isEmpty();
  }

  /**
   * Look at the top stack element.
   *
   * @return the top element or null is the stack is empty
   */
  public static Object stackTop(LinkedList stack) {
    if (stack.isEmpty()) {
      return null;
    }
    return stack.getFirst();
  }

}
