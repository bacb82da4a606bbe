package com.esri.a4i.soe.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Interface describing classes that provide resource bundles for the localized messages.
 * <p>
 * An implementation of this interface can wrap a properties file (or several of them) to provide access to the messages.
 * </p>
 */
public interface MessageResources{

    /** The message key for the unknown server error message: {@value} */
    String KEY_SERVER_UNKNOWN = "server.unknown";

    /** The message key for the unknown error message: {@value} */
    String KEY_ERROR_UNKNOWN = "error.unknown";

    /**
     * Return the localized message for the passed {@code key} for the {@code locale} with the given replacement {@code params} if necessary.
     *
     * @param locale the locale used for the message, e.g. "de" or "en_US"
     * @param key    they key in the properties/resources
     * @param params the parameters (if any)
     * @return the localized message
     */
    String getMessage( Locale locale, String key, Object... params );

    /**
     * Class managing the current message resources on this thread during processing.
     */
    class Current{

        /**
         * Per-thread stack of bindings: bind pushes, unbind pops, so a nested bind is undone by
         * its matching unbind. The list is null whenever nothing is bound, never empty.
         */
        private static ThreadLocal<List<StackEntry>> STACK = new ThreadLocal<>();

        /**
         * Return the localized message for the passed {@code key} for the current
         * locale (discovered by {@code getLocale()}) with the given replacement {@code params} if necessary.
         *
         * @param key the key in the properties/resources
         * @param params the parameters (if any)
         * @return the localized message
         */
        public static String getMessage( String key, Object... params ){
            // If nothing is bound, getLocale() gives null, but the next call throws before that
            // locale is used.
            return getMessage( getLocale(), key, params );
        }

        /**
         * Return the localized message for the passed {@code key} for the {@code locale} with the given replacement {@code params} if necessary.
         *
         * @param locale the locale used for the message, e.g. "de" or "en_US"
         * @param key    they key in the properties/resources
         * @param params the parameters (if any)
         * @return the localized message
         */
        public static String getMessage( Locale locale, String key, Object... params ){
            MessageResources current = get();
            if( current != null ){
                return current.getMessage( locale, key, params );
            } else{
                throw new IllegalStateException( "no current MessageResources class registered in the current thread!" );
            }
        }

        /**
         * Returns the current message resources instance on this thread.
         *
         * @return the current message resources instance on this thread, or {@code null} if no message resources are currently bound
         */
        public static MessageResources get(){
            List<StackEntry> currentStack = STACK.get();
            if( currentStack == null ){
                return null;
            }

            // The last element is the most recent bind. The list is never empty here because
            // unbind replaces an empty list with null.
            return currentStack.get( currentStack.size() - 1 ).getMessages();
        }

        /**
         * Return the current locale of the message resources instance on this thread.
         *
         * @return the current locale instance on this thread, or {@code null} if no message resources are currently bound
         */
        public static Locale getLocale(){
            List<StackEntry> currentStack = STACK.get();
            if( currentStack == null ){
                return null;
            }

            // May be null when the entry was bound with a null locale.
            return currentStack.get( currentStack.size() - 1 ).getLocale();
        }

        /**
         * Sets the current message resources instance on this thread with the given locale.
         * <p>
         * <b>Warning:</b> The code using this message resources instance is responsible to set up and tidy up and properly call
         * {@code MessageResources.Current.unbind()} for this to work properly!
         *
         * @param messageResources the message resources to set as current
         * @param requestLocale    the current locale used/specified by the request
         */
        public static void bind( MessageResources messageResources, Locale requestLocale ){
            // The locale may be null; only the resources are required.
            if( messageResources == null ){
                throw new IllegalArgumentException( "'messageResources' must not be null!" );
            }

            List<StackEntry> currentStack = STACK.get();
            if( currentStack == null ){
                currentStack = new ArrayList<>();
            }
            // Adds to the end, so the newest entry is what get() and getLocale() return.
            currentStack.add( new StackEntry( messageResources, requestLocale ) );

            // Only needed when a new list was created, but harmless otherwise.
            STACK.set( currentStack );
        }

        /**
         * Removes the current message resources on this thread.
         * <p>
         * <b>Warning:</b> The code using the message resources is responsible for tidying up and properly call
         * {@code MessageResources.Current.unbind()} for this to work properly!
         */
        public static void unbind(){
            List<StackEntry> currentStack = STACK.get();
            // With nothing bound, unbind does nothing.
            if( currentStack != null ){
                currentStack.remove( currentStack.size() - 1 );
                // An empty list is dropped so that get() and getLocale() can treat null as
                // "nothing bound".
                if( currentStack.isEmpty() ){
                    currentStack = null;
                }
            }

            STACK.set( currentStack );
        }

        private static class StackEntry{
            private MessageResources m_messages;
            private Locale m_locale;

            public StackEntry( MessageResources messages, Locale locale ){
                m_messages = messages;
                m_locale = locale;
            }

            public MessageResources getMessages(){
                return m_messages;
            }

            public Locale getLocale(){
                return m_locale;
            }
        }

    }


}
