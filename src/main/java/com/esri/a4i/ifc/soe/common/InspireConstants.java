/*
 * Loads one set of service settings when the class initializes and exposes them as read-only
 * values. The constructor reads a properties file from the IFC_HOME directory, or from the
 * classpath when that file is missing or unreadable. It then parses comma-separated lists into CRS
 * code sets, transformation names and locales, loads one conformity enumeration per language, and
 * reads the regex and boolean settings. After construction, the only state that changes is the set
 * of unsupported CRS codes, which updateCRSCodes fills.
 */
package com.esri.a4i.ifc.soe.common;

import com.esri.a4i.ifc.soe.api.LocaleUtil;
import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.a4i.ifc.soe.common.schema.ConformityEnumeration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public final class InspireConstants {

    /**
     * Created eagerly during class initialization, so an exception from the constructor surfaces
     * as an ExceptionInInitializerError on first use of the class.
     */
    public static final InspireConstants INSTANCE = new InspireConstants();

    // supported crs codes
    private Set<CRSCode> m_crsCodes = new HashSet<CRSCode>();

    /**
     * Empty after construction; filled only through updateCRSCodes.
     */
    private Set<CRSCode> m_unsupportedCrsCodes = new HashSet<CRSCode>();

    private Set<CRSCode> m_crsCodesWithAxisSwapWMS = new HashSet<CRSCode>();

    private Set<String> m_transformationNames = new HashSet<String>();

    // languages
    private Set<Locale> m_languages = new HashSet<Locale>();

    // conformity enumerations per ISO3 language code
    private Hashtable<String,ConformityEnumeration> m_conformityText = new Hashtable<String, ConformityEnumeration>();

    private String m_implementedFeatureTypeRegex = ".*";

    private boolean m_sldBodyWorkarroundEnabled = false;

    private boolean m_useRequestLocales = false;

    private boolean m_workspaceAnalyzerAppliesFeatureCount = true;

    // all properties
    private Properties m_properties = new Properties();


    private InspireConstants() {
        super();
        try {
            String mainfilePath = MessageUtil.replaceEnvironmentAttributes("$IFC_HOME$/inspire-constants.properties");
            InputStream in = getFileInputStream(mainfilePath);
            // A file that exists but cannot be read also falls back to the classpath copy, since
            // getFileInputStream returns null in both cases.
            if (in == null) {
                in = getClass().getResourceAsStream("/inspire-constants.properties");
            }
            try {
                m_properties.load(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            String crscodes = m_properties.getProperty("supported.crs.codes");
            analyzeCRSCodes(crscodes, m_crsCodes);
            String wmscrscodes = m_properties.getProperty("wms.axisswap.crs.codes");
            analyzeCRSCodes(wmscrscodes, m_crsCodesWithAxisSwapWMS);
            String transformationNames = m_properties.getProperty("preferred.geographic.transformations");
            analyzePreferredTransformationNames(transformationNames);
            String languages = m_properties.getProperty("supported.official.languages");
            analyzeLanguages(languages);
            // Must follow analyzeLanguages, because it iterates the languages parsed there.
            setEnumerations();
            // The default .* matches every feature type name.
            m_implementedFeatureTypeRegex = m_properties.getProperty("implemented.featuretypenames.regex", ".*");
            // Only the exact lowercase text true turns a flag on; any other text or a missing
            // property gives false.
            m_sldBodyWorkarroundEnabled = "true".equals(m_properties.getProperty("sld.body.workarround.enabled"));
            m_useRequestLocales = "true".equals(m_properties.getProperty("use.request.locales.enabled"));
            // The field starts as true, but this assignment replaces it, so without the property
            // the value is false.
            m_workspaceAnalyzerAppliesFeatureCount =
                    "true".equals(m_properties.getProperty("workspace.analyzer.apply.featurecount"));
        }
        catch (IOException e) {
            throw new IllegalStateException("can't load <inspire-constants.properties>! Msg: " + e, e);
        }
    }

    /**
     * Returns requested property or null.
     */
    public String getProperty(String property) {
        return m_properties.getProperty(property);
    }

    /**
     * Loads a conformity enumeration for each configured language from files under the IFC_HOME
     * schema folder, keyed by the three-letter code LocaleUtil returns. Any exception for a
     * language is swallowed, so that language simply has no entry in m_conformityText.
     */
    private void setEnumerations() {
        String basePath = MessageUtil.replaceEnvironmentAttributes("$IFC_HOME$/"
                                                                   + "schema/networkservices/common/1.0/enums/enum_");
        Set<Locale> languages = getLanguages();
        for (Locale l : languages) {
            try {
                String iso3Language = LocaleUtil.getISO3Code(l.getLanguage());
                ConformityEnumeration conformityEnumeration = new ConformityEnumeration(basePath, iso3Language);
                m_conformityText.put(iso3Language, conformityEnumeration);
            } catch (Exception notThrown) {}
        }
    }

    private InputStream getFileInputStream(String mainfilePath) {
        File file = new File(mainfilePath);
        // Returning null instead of throwing lets the constructor fall back to the classpath
        // resource.
        if (file.exists() == false || file.canRead() == false) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException notThrown) {
            return null;
        }
    }

    /**
     * Blank tokens are skipped, so "de, ,en" gives two locales; a repeated code is stored once
     * because the target is a set.
     */
    private void analyzeLanguages(String languages) {
        if (languages == null || languages.isEmpty()) {
            return;
        }
        StringTokenizer tok = new StringTokenizer(languages, ",");

        while (tok.hasMoreTokens()) {
            String code = tok.nextToken().trim();
            if (code.length() > 0) {
                Locale l = LocaleUtil.getLocaleForISOCode(code);
                m_languages.add(l);
            }
        }
    }

    /**
     * Parses tokens of the form authority:number or authority:low-high into one code per number,
     * so "AUTH:100-102" gives AUTH 100, 101 and 102. The authority is everything before the first
     * colon and the number part everything after the last colon. A range with low above high adds
     * nothing. A number part that is not an integer makes parseInt throw a NumberFormatException,
     * which the constructor does not catch.
     */
    private void analyzeCRSCodes(String crscodes, Set<CRSCode> resultSet) {
        if (crscodes == null || crscodes.isEmpty()) {
            return;
        }
        StringTokenizer tok = new StringTokenizer(crscodes, ",");

        while (tok.hasMoreTokens()) {
            String code = tok.nextToken().trim();
            if (code.length() > 0) {
                String authority = code.replaceFirst(":.*", "");
                String[] coderange = code.replaceFirst(".*:", "").split("-");
                int lowerBound = Integer.parseInt(coderange[0].trim());
                int upperBound = lowerBound;
                if (coderange.length > 1) {
                    upperBound = Integer.parseInt(coderange[1].trim());
                }
                for (int i = lowerBound; i <= upperBound; i++) {
                    resultSet.add(CRSCode.create(authority, String.valueOf(i)));
                }
            }
        }
    }

    private void analyzePreferredTransformationNames(String transformationNames) {
        if (transformationNames == null || transformationNames.isEmpty()) {
            return;
        }
        StringTokenizer tok = new StringTokenizer(transformationNames, ",");

        while (tok.hasMoreTokens()) {
            String name = tok.nextToken().trim();
            if (name.length() > 0) {
                m_transformationNames.add(name);
            }
        }
    }


    public Set<CRSCode> getCRSCodes() {
        return Collections.unmodifiableSet(m_crsCodes);
    }

    /**
     * Returns the CRS codes that were marked as unsupported.
     */
    public Set<CRSCode> getUnsupportedCRSCodes() {
        return Collections.unmodifiableSet(m_unsupportedCrsCodes);
    }

    /**
     * Adds the given codes to the unsupported set and returns true if any of them was new; the
     * supported set is left as it is.
     */
    public synchronized boolean updateCRSCodes(Set<CRSCode> codesToBeRemoved) {
        return m_unsupportedCrsCodes.addAll(codesToBeRemoved);
    }

    public Set<CRSCode> getWMS130AxisSwapCRSCodes() {
        return Collections.unmodifiableSet(m_crsCodesWithAxisSwapWMS);
    }

    public Set<String> getPreferedGeographicTransformationNames() {
        return Collections.unmodifiableSet(m_transformationNames);
    }

    public Set<Locale> getLanguages() {
        return Collections.unmodifiableSet(m_languages);
    }

    public Hashtable<String, ConformityEnumeration> getConformityTexts() {
        return m_conformityText;
    }

    public String getImplementedFeatureTypeNameRegex() {
        return m_implementedFeatureTypeRegex;
    }

    public boolean isSLDBodyWorkarroundEnabled() {
        return m_sldBodyWorkarroundEnabled;
    }

    public boolean isUseRequestLocalesEnabled() {
        return m_useRequestLocales;
    }
    
    public boolean isWorkspaceAnalyzerAppliesFeatureCount() {
        return m_workspaceAnalyzerAppliesFeatureCount;
    }
}
