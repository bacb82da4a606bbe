package com.esri.a4i.soe.common.xml;

import com.esri.a4i.soe.common.util.RequestUtil;
import com.sun.org.apache.xalan.internal.xsltc.dom.XSLTCDTMManager;
import com.sun.org.apache.xml.internal.dtm.Axis;
import com.sun.org.apache.xml.internal.dtm.DTM;
import com.sun.org.apache.xml.internal.dtm.DTMAxisIterator;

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
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Public static helpers called as XSLT functions. The only state is the shared DocumentBuilder.
 */
public final class XSLTFunctions {

    private static final DocumentBuilder DBUILDER;

    static {
        // A failure here surfaces as ExceptionInInitializerError, and every later use of the class
        // fails.
        try {
            DBUILDER = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** just a debug method for xslt development (should only be used there) */
    public static void debug() {
        System.out.println("inside xsltfn debug.");
    }

    /**
     * XSLT function that is based on {@link RequestUtil#urlEncode}.
     *
     * @param param
     * @return encoded string
     */
    public static String urlEncode(String param) {
        return RequestUtil.urlEncode(param);
    }

    /**
     * XSLT function that returns a lower case variant of the input value.
     *
     * @param in string to convert
     * @return lower case variant of in
     */
    public static String toLowerCase(String in) {
        if (in != null) {
            return in.toLowerCase();
        }
        // null is returned unchanged.
        return in;
    }

    /**
     * XSLT function that returns the supplied groupId's value for a Match of the
     * provided regexp against the input String.
     *
     * @param testString
     * @param regexp
     * @param group
     * @return the matches group value
     */
    public static String regexGroup(String testString, String regexp, int group) {
        if (testString == null) {
            return null;
        }
        // The pattern is compiled on each call and only the first match is used. Group 0 is the
        // whole match, and a group number above the pattern's group count throws
        // IndexOutOfBoundsException.
        Matcher matcher = Pattern.compile(regexp).matcher(testString);
        if (matcher.find()) {
            return matcher.group(group);
        }
        return null;
    }

    /**
     * XSLT function that returns a replacement
     *
     * @param in input value
     * @param regex regexp
     * @param replacement replacement
     * @return result after applying the replacement regexp on in
     */
    public static String replace(String in, String regex, String replacement) {
        if (in != null) {
            // regex and replacement follow String.replaceAll, so "$1" in replacement inserts group
            // 1, and a literal '$' or '\' must be escaped.
            return in.replaceAll(regex, replacement);
        }
        return null;
    }

    /**
     * XSLT function that concatenates the textContent of the provided nodes
     * separated by the separator value.
     *
     * @param nodes
     * @param separator
     * @return concat of node's textContent
     */
    public static String concat(NodeList nodes, String separator) {
        StringBuffer concatValue = new StringBuffer(nodes.getLength() * 10);
        for (int i = 0, l = nodes.getLength(); i < l; i++) {
            // Blank texts are skipped without leaving doubled separators: " a ", "" and "b" joined
            // by "," give "a,b".
            String content = nodes.item(i).getTextContent().trim();
            if (content.length() > 0) {
                if (concatValue.length() > 0) { // not first
                    concatValue.append(separator);
                }
                concatValue.append(content);
            }
        }
        return concatValue.toString();
    }

    /**
     * XSLT function that returns the String tokens separated by separator from
     * values as a nodelist of text nodes.
     *
     * @param values
     * @param separator
     * @return list of text nodes
     */
    public static NodeList split(String values, String separator) {
        // separator is a regular expression, so "." matches every character. split drops trailing
        // empty parts and the check below drops blank ones: "a, ,b" split on "," gives "a" and
        // "b".
        String[] parts = values.split(separator);
        ArrayList<Node> result = new ArrayList<Node>(parts.length);
        // The text nodes belong to a new document but are not attached to it.
        Document d = DBUILDER.newDocument();
        for (String part : parts) {
            String v = part.trim();
            if (v.length() > 0) {
                result.add(d.createTextNode(v));
            }
        }
        return wrapCollection(result);
    }

    /**
     * XSLT function that returns a set (list of nodes with unique text content)
     * of the nodes of innodes.
     *
     * @param innodes
     * @return set of str values
     */
    public static NodeList set(NodeList innodes) {
        // LinkedHashMap keeps the position of a text's first occurrence but the node of its last:
        // nodes A "x", B "y", C "x" give C, B.
        Map<String,Node> map = new LinkedHashMap<String, Node>();

        for (int i = 0, l = innodes.getLength(); i < l; i++) {
            Node node = innodes.item(i);
            String textContent = node.getTextContent().trim();
            if (textContent.length() > 0) {
                map.put(textContent, node);
            }
        }
        return wrapCollection(map.values());
    }

    /**
     * Helper method to wrap a Collection of nodes into a NodeList
     * implementation.
     *
     * @param collection  list of nodes
     * @return  NodeList wrapping the nodes
     */
    private static NodeList wrapCollection(final Collection collection) {
        // The collection is copied, so later changes to it do not show in the returned NodeList.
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

    /**
     * Builds a document whose "root" element holds copies of the nodes, and returns an iterator
     * started at that document node.
     */
    private static DTMAxisIterator wrapCollectionToDTMAxisIterator(Collection collection) {
        Document d = DBUILDER.newDocument();
        Element root = d.createElement("root");
        d.appendChild(root);
        NodeList nodeList = wrapCollection(collection);
        for (int i = 0; i < nodeList.getLength(); i++) {
            // The import is deep: elements keep their children and text nodes keep their text.
            // The originals are left untouched.
            Node importedNode = d.importNode(nodeList.item(i), true);
            root.appendChild(importedNode);
        }
        DOMSource source = new DOMSource();
        source.setNode(d);
        XSLTCDTMManager mgr = new XSLTCDTMManager();
        DTM dtm = mgr.getDTM(source, false, null, true, true);
        int dtmRoot = dtm.getDocument();
        DTMAxisIterator iter = dtm.getAxisIterator(Axis.SELF);
        iter.setStartNode(dtmRoot);
        return iter;
    }

    /**
     * XSLT function that returns an object in its casted value as Node.
     *
     * @param in
     * @return in itself if null, a Node or a NodeList, an iterator over the
     *         converted elements of an Iterable, otherwise a text node of in's toString
     */
    public static Object castToNode(Object in) {
        if (in == null || in instanceof Node || in instanceof NodeList) {
            return in;
        } else if (in instanceof Iterable) {
            List out = new ArrayList();
            for (Object o : (Iterable) in) {
                addAsNodes(out, o);
            }
            // Each element is converted first, so a list of strings becomes text nodes under the
            // new document.
            return wrapCollectionToDTMAxisIterator(out);
        }

        // create a node
        Document d = DBUILDER.newDocument();
        // Any other object becomes a text node of its toString(); for example, the Integer 5 gives
        // "5".
        return d.createTextNode(in.toString());
    }

    // Nested iterables and node lists are flattened, so the wrapped list holds only nodes.
    private static void addAsNodes(List out, Object o) {
        if (o instanceof Iterable) {
            for (Object e : (Iterable) o) {
                addAsNodes(out, e);
            }
        } else if (o instanceof NodeList && !(o instanceof Node)) {
            NodeList nl = (NodeList) o;
            for (int i = 0; i < nl.getLength(); i++) {
                out.add(nl.item(i));
            }
        } else {
            out.add(castToNode(o));
        }
    }

    /**
     * XSLT function that check if the input parameter is null.
     *
     * @param in
     * @return true if input is not null
     */
    public static boolean notNull(Object in) {
        return in != null;
    }

    /**
     * Executes a chain of methods on the root instance, each on the result of
     * the previous call, converting String parameters to the required types.
     *
     * @param rootInstance root instance on which to execute methods
     * @param methods seperated by '.' if more than one
     * @param callParams call parameter arguments per method or empty
     * @return result of the call chain execution
     */
    public static Object _ref(Object rootInstance, String methods, Object[]... callParams) {
        if (rootInstance == null) {
            throw new IllegalArgumentException("'rootInstance' must not be null (methods '" + methods + "' params '" + Arrays.toString(callParams) + "')");
        } else if (methods == null || methods.length() == 0) {
            throw new IllegalArgumentException("'methods' must not be null or empty! (root '" + rootInstance + "' params '" + Arrays.toString(callParams) + "')");
        }
        // methods is split on '.', and callParams[i] supplies the arguments for the i-th method;
        // methods beyond the supplied arrays get none. Example: _ref(x, "getA.getB", array("1"))
        // calls getA("1") on x, then getB() on the result.
        Object callInstance = rootInstance;
        Object[] emptyParams = new Object[0];

        int callIndex = 0;
        // StringTokenizer skips empty tokens, so "a..b" equals "a.b", and a value made only of
        // dots returns rootInstance without any call.
        StringTokenizer t = new StringTokenizer(methods, ".");
        while (t.hasMoreTokens()) {
            String method = t.nextToken();
            Object[] params = callIndex < callParams.length ? callParams[callIndex++] : emptyParams;
            callInstance = execMethod(callInstance, method, params);
        }
        return callInstance;
    }

    /**
     * Used as XSLT function in order to invoke arbetrary method names as
     * Strings (short form for reflectO if no callParams available).
     *
     * @param instance root instance on which to execute methods
     * @param method
     * @return result of the call chain execution
     */
    public static Object reflect(Object instance, String method) {
        return _ref(instance, method, new Object[][]{new Object[0]});
    }

    /**
     * Used as XSLT function in order to invoke arbetrary method names as
     * Strings and return it as a String (short form for reflectO if no
     * callParams available).
     *
     * @param instance root instance on which to execute methods
     * @param method
     * @return result of the call chain execution
     */
    public static String reflectAsString(Object instance, String method) {
        // A null result becomes the string "null".
        Object integer = _ref(instance, method, new Object[][]{new Object[0]});
        return String.valueOf(integer);
    }

    /**
     * Used as XSLT function in order to invoke arbetrary method names as
     * Strings.
     *
     * @param instance root instance on which to execute methods
     * @param method
     * @param params call parameter arguments per method or empty
     * @return result of the call chain execution
     */
    public static Object reflectO(Object instance, String method, Object... params) {
        // params apply only to the first method of a chain.
        return _ref(instance, method, new Object[][]{params});
    }

    /**
     *
     * @param instance root instance on which to execute methods
     * @param method
     * @param param1
     * @return result of the call chain execution
     */
    public static Object reflect(Object instance, String method, String param1) {
        // String arguments are converted to numeric or boolean parameter types by
        // checkParameterTypes.
        return _ref(instance, method, new Object[][]{array(param1)});
    }

    /**
     * Used as XSLT function in order to invoke arbetrary method names as
     * Strings.
     *
     * @param instance root instance on which to execute methods
     * @param method
     * @param param1
     * @param param2
     * @return result of the call chain execution
     */
    public static Object reflect(Object instance, String method, String param1, String param2) {
        return _ref(instance, method, new Object[][]{array(param1, param2)});
    }

    /**
     * Used as XSLT function in order to invoke arbetrary method names as
     * Strings.
     *
     * @param instance root instance on which to execute methods
     * @param method
     * @param param1
     * @param param2
     * @param param3
     * @return result of the call chain execution
     */
    public static Object reflect(Object instance, String method, String param1, String param2, String param3) {
        return _ref(instance, method, new Object[][]{array(param1, param2, param3)});
    }

    /**
     * Used as XSLT function to convert the node values (or local names if a
     * node has no value) of the nodes to an array.
     *
     * @param innodes
     * @return array of the trimmed values
     */
    public static Object[] array(NodeList innodes) {
        if (innodes == null) {
            return new Object[0];
        }
        // Text nodes give their trimmed text and elements their local name: " a " gives "a", and
        // <foo/> gives "foo".
        Object[] out = new Object[innodes.getLength()];
        for (int i = 0, l = innodes.getLength(); i < l; i++) {
            Node node = innodes.item(i);
            String val = node.getNodeValue();
            if (val == null) {
                val = node.getLocalName();
            }
            out[i] = val.trim();
        }
        return out;
    }

    /**
     *
     * @param o
     * @return the array
     */
    public static Object[] array(Object o) {
        return new Object[]{o};
    }

    /**
     *
     * @param values
     * @return the array
     */
    public static Object[] array(String... values) {
        if (values == null) {
            return new Object[0];
        }
        // Copying into an Object[] lets checkParameterTypes store an Integer or another converted
        // value; a String[] would throw ArrayStoreException.
        return Arrays.copyOf(values, values.length, Object[].class);
    }

    /**
     * Internal utility method that is used to evaluate the proper method
     * invocaiton APIs.
     *
     * @param instance
     * @param method
     * @param params
     * @return result of the method call
     */
    private static Object execMethod(Object instance, String method, Object... params) {
        if (instance == null) {
            throw new IllegalArgumentException("'instance' must not be null!");
        } else if (method == null || method.length() == 0) {
            throw new IllegalArgumentException("'method' must not be null or empty!");
        }

        // Only the method name and parameter count are matched. Among overloads with the same
        // count, the first returned by getMethods is invoked, and getMethods has no defined order.
        // A failed call is not retried with another overload.
        Method[] methods = instance.getClass().getMethods();
        for (Method m : methods) {
            if (Modifier.isPublic(m.getModifiers()) && method.equals(m.getName()) && m.getParameterTypes().length == params.length) {
                try {
                    return m.invoke(instance, checkParameterTypes(params, m.getParameterTypes()));
                } catch (Exception ex) {
                    // Parse errors from checkParameterTypes also end up here, since it runs inside
                    // the try.
                    throw new IllegalStateException("unexpected exeception executing method '" + method + "' on class '" + instance.getClass() + "'! Msg: " + ex, ex);
                }
            }
        }
        throw new IllegalStateException("Method '" + method + "' not found in class '" + instance.getClass() + "'!");
    }

    /**
     * Method that is used to check the provided parameters against the
     * parameterTypes and convert the values to other java types.
     *
     * @param params
     * @param parameterTypes
     * @return supplied params with converted types (if possible)
     */
    private static final Object[] checkParameterTypes(Object[] params, Class[] parameterTypes) {
        // Converts in place, so the caller's array is changed. Only String arguments are
        // converted, and only to int, long, float, double, boolean and their wrappers.
        // parseBoolean gives false for anything but "true" in any case, and "1.5" for an int
        // parameter throws NumberFormatException.
        for (int i = 0; i < params.length; i++) {
            if (params[i] instanceof String) {
                if (!parameterTypes[i].equals(params[i].getClass())) {
                    if (Integer.class.equals(parameterTypes[i]) || int.class.equals(parameterTypes[i])) {
                        params[i] = Integer.parseInt(params[i].toString());
                    } else if (Long.class.equals(parameterTypes[i]) || long.class.equals(parameterTypes[i])) {
                        params[i] = Long.parseLong(params[i].toString());
                    } else if (Float.class.equals(parameterTypes[i]) || float.class.equals(parameterTypes[i])) {
                        params[i] = Float.parseFloat(params[i].toString());
                    } else if (Double.class.equals(parameterTypes[i]) || double.class.equals(parameterTypes[i])) {
                        params[i] = Double.parseDouble(params[i].toString());
                    } else if (Boolean.class.equals(parameterTypes[i]) || boolean.class.equals(parameterTypes[i])) {
                        params[i] = Boolean.parseBoolean(params[i].toString());
                    }
                }
            }
        }

        return params;
    }

    /**
     * Stack helpers for stylesheets; the top of the stack is the first element of the LinkedList.
     */
    public static LinkedList stackNew() {
        return new LinkedList();
    }

    public static Object stackPush(LinkedList stack, Object in) {
        stack.addFirst(in);
        // Returns the pushed value so the push can be used inside an expression.
        return in;
    }

    public static Object stackPop(Object stack) {
        // A non-LinkedList argument gives null. An empty list makes removeFirst throw
        // NoSuchElementException.
        if (stack instanceof LinkedList) {
            return ((LinkedList) stack).removeFirst();
        }
        return null;
    }

    public static int stackSize(LinkedList stack) {
        return stack.size();
    }

    public static boolean stackEmpty(LinkedList stack) {
        return stack.isEmpty();
    }

    public static Object stackTop(LinkedList stack) {
        // Unlike stackPop, an empty stack gives null instead of an exception.
        if (stack.isEmpty()) {
            return null;
        } else {
            return stack.getFirst();
        }
    }

}
