/*
 * Derives a Java Locale from the ArcGIS UI locale id. The id is turned into a property key, first
 * in hex form and then in decimal form. The property value, a dash-separated language, country and
 * variant string, becomes the Locale. A value found only through the decimal key is accepted only
 * if a Windows registry query for the language's English name succeeds. Otherwise, and on any
 * IOException, Locale.UK is returned.
 */
package com.esri.a4i.soe.common;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.ArcGISLocale;
import com.esri.arcgis.system.IArcGISLocale;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Locale;

public class ArcGISLocaleWrapper {

    /**
     * Returned whenever no usable locale can be determined.
     */
    private static Locale DEFAULT = Locale.UK;

    public Locale getLocale() {
        try {
            final IArcGISLocale locale = new ArcGISLocale();

            boolean verifyLocaleInstalledAsLanguageSupplement = false;

            final boolean isHexValueStyle = true;
            // The hex key is tried first, and a value found there is used without the registry
            // check.
            String localeValue = lookupLangcodeForLocale(locale, isHexValueStyle);
            if(localeValue == null) {
                localeValue = lookupLangcodeForLocale(locale, !isHexValueStyle);
                if(localeValue == null) {
                    return DEFAULT;
                }
                else {
                    verifyLocaleInstalledAsLanguageSupplement = true;
                }
            }

            return createLocaleFromLocaleString(
                    localeValue, verifyLocaleInstalledAsLanguageSupplement);
        }
        catch(IOException e) {
            return DEFAULT;
        }
    }

    private Locale createLocaleFromLocaleString(String localeValue,
            boolean verifyLocaleInstalledAsLanguageSupplement) {
        //The locale value is of the form languageCode-countryCode-variant
        Locale locale = constructLocale(localeValue);

        if(!verifyLocaleInstalledAsLanguageSupplement) {
            return locale;
        }

        //Verify that the language conforming to the locale is installed.
        if(languageSupplementInstalled(locale.getDisplayLanguage(Locale.ENGLISH))) {
            return locale;
        }
        else {
            return DEFAULT;
        }
    }

    protected Locale constructLocale(String localeValue) {
        // For example, "en-GB" gives language en and country GB, and "de" gives language de with
        // empty country and variant. Parts after the third are ignored.
        String[] langCountryVariant = localeValue.split("-");
        return new Locale(langCountryVariant[0],
                langCountryVariant.length > 1 ? langCountryVariant[1] : "",
                        langCountryVariant.length > 2 ? langCountryVariant[2] : "");
    }

    private String lookupLangcodeForLocale(final IArcGISLocale locale,
            boolean isHexValue) throws IOException {
        //The UI locale id is decimal; the property key uses either its hex or its decimal form
        final int uiLocale = locale.getUILocale();
        // For example, an id of 255 gives the key "langCode.hex.FF" in hex form or "langCode.255"
        // in decimal form. A null result means no mapping for that key.
        final String langCode = isHexValue ?
                getHexValue(uiLocale) :
                    String.valueOf(uiLocale);
                return InspireConstants.INSTANCE.getProperty(
                        isHexValue ? "langCode.hex." + langCode :
                            "langCode." + langCode);
    }

    private String getHexValue(final int uiLocale) {
        String value = Integer.toHexString(uiLocale).toUpperCase();
        // A single hex digit is padded to two, so 10 becomes "A" and then "0A"; longer values are
        // left as they are.
        return value.length() == 1 ? "0"+value : value;
    }

    private boolean languageSupplementInstalled(final String language) {
        Process process = null;
        try {
            // The queried key ends with the English display name of the language. Exit code 0 from
            // reg query counts as installed; any other code, an I/O error or an interrupt counts
            // as not installed.
            process = Runtime.getRuntime().exec(
                    "reg query HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\ESRI\\Desktop10.2\\"+language);
            // The output is drained on a separate thread so the child cannot stall on a full
            // output pipe. exitValue is called only after the waitFor inside getResultOutput, when
            // the process has ended.
            getResultOutput(process);
            int exitValue = process.exitValue();
            return exitValue == 0;
        } catch(IOException e) {
            return false;
        } catch (InterruptedException e) {
            return false;
        } finally {
            // Streams are closed and the process destroyed on every path, so no handles to the
            // child remain.
            if(process != null) {
                try {
                    process.getOutputStream().close();
                    process.getInputStream().close();
                    process.getErrorStream().close();
                } catch(IOException e) {
                }
                process.destroy();
            }
        }
    }

    private String getResultOutput(Process process) throws InterruptedException {
        ConsoleStreamReader reader = new ConsoleStreamReader (
                process.getInputStream());
        reader.start();

        // Waiting for the process and then joining the reader ensures all output is collected
        // before getResult reads it.
        process.waitFor();
        reader.join();

        return reader.getResult();
    }

    private void debugLocale(final IArcGISLocale locale) {
        try {
            System.out.println("getUILocale: "+locale.getUILocale());
            System.out.println("getLocale: "+locale.getLocale());
            System.out.println("getUICountryID: "+locale.getUICountryID());
            System.out.println("getCountryID: "+locale.getCountryID());

            System.out.println("getLangID: "+locale.getLangID());

            System.out.println("getUILangID: "+locale.getUILangID());
        } catch(AutomationException e) {
        } catch(IOException e) {
        }
    }

    /**
     * Copies a stream character by character into a string until end of stream. A read error
     * silently ends the copy, keeping what was read so far.
     */
    private class ConsoleStreamReader extends Thread
    {
        private InputStream inputStream;
        private StringWriter stringWriter;

        ConsoleStreamReader( InputStream inputStream )
        {
            this.inputStream = inputStream;
            this.stringWriter = new StringWriter( );
        }

        public void run( )
        {
            try
            {
                int character;
                while ( ( character = inputStream.read( ) ) != -1 )
                {
                    stringWriter.write( character );
                }
            }
            catch( IOException exception )
            {
            }
        }

        String getResult( )
        {
            return stringWriter.toString( );
        }
    }
}
