/*
 * Loads service settings from a properties file into one shared instance and turns the raw strings
 * into typed sets and flags for the rest of the service. The instance is built once from the
 * classpath resource. update(path) later loads a file into the same Properties object and calls
 * init() again, so keys in that file replace earlier values and keys it lacks keep theirs. init()
 * is the one place that parses properties into fields. setEnumerations reads the languages init
 * has filled, so it belongs after loading or updating. Every set accessor hands out a read-only
 * view.
 */
package com.esri.a4i.soe.common;

import com.esri.a4i.soe.api.LocaleUtil;
import com.esri.a4i.soe.common.schema.ConformityEnumeration;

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

/**
 * This singelton-class separates constant values from the
 * other classes that can be updated later on
 */
public final class InspireConstants {

  /**
   * Built during class initialization. An IOException while reading the resource becomes an
   * IllegalStateException, which surfaces as a failure to initialize this class.
   */
  public static final InspireConstants INSTANCE = new InspireConstants(InspireConstants.class.getResourceAsStream("/inspire-constants.properties"));

  /**
   *
   * A flag that signalizes whether the default configuration file is used or if it was maually updated.
   */
  public static boolean UPDATE_CHECKED = false;

  /**
   * Supported codes, expanded to one entry per number from the ranges in supported.crs.codes.
   */
  private Set<CRSCode> m_crsCodes;
  /** CRS codes that are marked as unsupported */
  private Set<CRSCode> m_unsupportedCrsCodes;
  /** CRS codes of the service that should report with axis swapping for WMS (v1.3.0) */
  private Set<CRSCode> m_crsCodesWithAxisSwapWMS;
  /** names of geographic transformations that should be used by default */
  private Set<String> m_transformationNames;
  /**
   * Filled from supported.official.languages; setEnumerations loads one conformity enumeration per
   * entry.
   */
  private Set<Locale> m_languages;
  /**
   * Keyed by the three-letter language code returned by LocaleUtil.getISO3Code.
   */
  private Hashtable<String, ConformityEnumeration> m_conformityText;
  /**
   * Defaults to .*, which matches any feature type name.
   */
  private String m_implementedFeatureTypeRegex;
  private boolean m_sldBodyWorkarroundEnabled;
  private boolean m_useRequestLocales;
  private boolean m_workspaceAnalyzerAppliesFeatureCount;
  /**
   * Holds every loaded key. update loads into this same object, so it is the merged result of the
   * resource and any update files.
   */
  private Properties m_properties;

  private InspireConstants(InputStream stream) {
	this.m_crsCodes = new HashSet<CRSCode>();
	this.m_unsupportedCrsCodes = new HashSet<CRSCode>();
	this.m_crsCodesWithAxisSwapWMS = new HashSet<CRSCode>();
	this.m_transformationNames = new HashSet<String>();
	this.m_languages = new HashSet<Locale>();
	this.m_conformityText = new Hashtable<String, ConformityEnumeration>();
	this.m_implementedFeatureTypeRegex = ".*";
	this.m_sldBodyWorkarroundEnabled = false;
	this.m_useRequestLocales = false;
	// init() overwrites this and sets it true only when the property is exactly true, so this
	// default does not survive a missing key.
	this.m_workspaceAnalyzerAppliesFeatureCount = true;
	this.m_properties = new Properties();
	try {
	  this.m_properties.load(stream);
	  // init runs only after a successful load; the finally block closes the stream on both paths.
	  init();
	} catch (IOException e) {
	  throw new IllegalStateException("can't load <inspire-constants.properties>! Msg: " + e, e);
	} finally {
	  if (stream != null) {
		try {
		  stream.close();
		} catch (IOException e) {
		}
	  }
	}
  }

  public void update(String path) {
	// Set before the file check, so it turns true even when the path cannot be read.
	UPDATE_CHECKED = true;
	InputStream in = getFileInputStream(path);
	// A missing or unreadable file gives null here and leaves all settings unchanged.
	if (in != null) {
	  try {
		m_properties.load(in);
		// Parses into the existing sets without clearing them, so CRS codes, transformations and
		// languages from earlier loads stay and new ones are added.
		init();
	  } catch (IOException ex) {
	  } finally {
		try {
		  in.close();
		} catch (IOException ex) {
		}
	  }
	}
  }

  /**
   * Each step reads its own key, so their order does not matter. Absent keys leave the sets as
   * they are and reset the three boolean flags to false, because "true".equals(null) is false.
   */
  private void init() {
	String crscodes = this.m_properties.getProperty("supported.crs.codes");
	analyzeCRSCodes(crscodes, this.m_crsCodes);
	String wmscrscodes = this.m_properties.getProperty("wms.axisswap.crs.codes");
	analyzeCRSCodes(wmscrscodes, this.m_crsCodesWithAxisSwapWMS);
	String transformationNames = this.m_properties.getProperty("preferred.geographic.transformations");
	analyzePreferredTransformationNames(transformationNames);
	// read application languages
	String languages = this.m_properties.getProperty("supported.official.languages");
	analyzeLanguages(languages);
	// implemented featuretypenames
	this.m_implementedFeatureTypeRegex = this.m_properties.getProperty("implemented.featuretypenames.regex", ".*");
	this.m_sldBodyWorkarroundEnabled = "true".equals(this.m_properties.getProperty("sld.body.workarround.enabled"));
	this.m_useRequestLocales = "true".equals(this.m_properties.getProperty("use.request.locales.enabled"));
    this.m_workspaceAnalyzerAppliesFeatureCount = "true".equals(this.m_properties.getProperty("workspace.analyzer.apply.featurecount"));
  }

  public String getProperty(String property) {
	return m_properties.getProperty(property);
  }

  public void setEnumerations(String configStoreArcGISForInspire) {
	// A store path /cfg gives /cfg/schema/networkservices/common/1.0/enums/enum_, which is passed
	// on together with each language code.
	String basePath = configStoreArcGISForInspire + "/schema/networkservices/common/1.0/enums/enum_";
	Set<Locale> languages = getLanguages();
	for (Locale l : languages) {
	  // A failure for one language is swallowed, so the remaining languages still load and that
	  // language simply has no entry.
	  try {
		String iso3Language = LocaleUtil.getISO3Code(l.getLanguage());
		ConformityEnumeration conformityEnumeration = new ConformityEnumeration(basePath, iso3Language);
		// A later call with the same code replaces the earlier entry.
		this.m_conformityText.put(iso3Language, conformityEnumeration);
	  } catch (Exception e) {
	  }
	}
  }

  private InputStream getFileInputStream(String mainfilePath) {
	File file = new File(mainfilePath);
	// Existence and readability are checked first; a file that cannot be opened after the check
	// still yields null through the catch.
	if (file.exists() && file.canRead()) {
	  try {
		return new FileInputStream(file);
	  } catch (FileNotFoundException ex) {
		return null;
	  }
	} else {
	  return null;
	}
  }

  private void analyzeLanguages(String languages) {
	if (languages != null && languages.isEmpty() == false) {
	  StringTokenizer tok = new StringTokenizer(languages, ",");
	  while (tok.hasMoreTokens()) {
		// Tokens that are blank after trimming, such as the middle one in "de, ,en", are skipped.
		String code = tok.nextToken().trim();
		if (code.length() > 0) {
		  // Each code is mapped to a Locale by LocaleUtil; the set drops duplicates.
		  Locale l = LocaleUtil.getLocaleForISOCode(code);
		  this.m_languages.add(l);
		}
	  }
	}
  }

  /**
   * Reads the list of CRS-codes from the given String.
   * This String must have the format "EPSG:12345-12348,EPSG:17892,....."
   *
   * @param crscodes
   */
  private void analyzeCRSCodes(String crscodes, Set<CRSCode> resultSet) {
	if (crscodes != null && crscodes.isEmpty() == false) {
	  StringTokenizer tok = new StringTokenizer(crscodes, ",");
	  while (tok.hasMoreTokens()) {
		String code = tok.nextToken().trim();
		if (code.length() > 0) {
		  // Text before the first colon is the authority, and text after the last colon is the
		  // number or range. For EPSG:4258-4260 this gives authority EPSG and bounds 4258 and
		  // 4260.
		  String authority = code.replaceFirst(":.*", "");
		  String[] coderange = code.replaceFirst(".*:", "").split("-");
		  // A non-numeric bound throws NumberFormatException, which neither init nor the
		  // constructor catches.
		  int lowerBound = Integer.parseInt(coderange[0].trim());
		  int upperBound = lowerBound;
		  if (coderange.length > 1) {
			upperBound = Integer.parseInt(coderange[1].trim());
		  }
		  // Adds each number from lower to upper inclusive. 4258-4260 adds three codes, a single
		  // code adds one, and a reversed range such as 4260-4258 adds none.
		  while (lowerBound <= upperBound) {
			resultSet.add(CRSCode.create(authority, String.valueOf(lowerBound)));
			lowerBound++;
		  }
		}
	  }
	}
  }

  /**
   * Reads the list of transformation names from the given String.
   * This String must have the format "ETRS_1989_To_WGS_1984,....."
   *
   * @param transformationNames
   */
  private void analyzePreferredTransformationNames(String transformationNames) {
	if (transformationNames != null && transformationNames.isEmpty() == false) {
	  StringTokenizer tok = new StringTokenizer(transformationNames, ",");
	  while (tok.hasMoreTokens()) {
		// Surrounding spaces are trimmed and empty names skipped, so "A , ,B" yields A and B.
		String name = tok.nextToken().trim();
		if (name.length() > 0) {
		  this.m_transformationNames.add(name);
		}
	  }
	}
  }

  /** @return the set of supported crsCodes read from the properties */
  public Set<CRSCode> getCRSCodes() {
	// Read-only view: callers see later additions but cannot change the set.
	return Collections.unmodifiableSet(m_crsCodes);
  }

  /** @return the crsCodes marked as unsupported */
  public Set<CRSCode> getUnsupportedCRSCodes() {
	// Filled only through updateCRSCodes; nothing read from the properties goes here.
	return Collections.unmodifiableSet(m_unsupportedCrsCodes);
  }

  /**
   * update crs codes with codes that should be removed
   * @param codesToBeRemoved
   */
  public synchronized boolean updateCRSCodes(Set<CRSCode> codesToBeRemoved) {
	// Returns true when at least one code was new to the set. This class only ever adds codes here
	// and never removes them.
	return m_unsupportedCrsCodes.addAll(codesToBeRemoved);
  }

  public Set<CRSCode> getWMS130AxisSwapCRSCodes() {
	return Collections.unmodifiableSet(this.m_crsCodesWithAxisSwapWMS);
  }

  public Set<String> getPreferedGeographicTransformationNames() {
	return Collections.unmodifiableSet(this.m_transformationNames);
  }

  public Set<Locale> getLanguages() {
	return Collections.unmodifiableSet(this.m_languages);
  }

  public Hashtable<String, ConformityEnumeration> getConformityTexts() {
	// Returned directly rather than wrapped, so changes made by callers affect the shared table.
	return m_conformityText;
  }

  public String getImplementedFeatureTypeNameRegex() {
	return this.m_implementedFeatureTypeRegex;
  }

  public boolean isSLDBodyWorkarroundEnabled() {
	return this.m_sldBodyWorkarroundEnabled;
  }

  public boolean isUseRequestLocalesEnabled() {
	return this.m_useRequestLocales;
  }

  public boolean isWorkspaceAnalyzerAppliesFeatureCount() {
    return m_workspaceAnalyzerAppliesFeatureCount;
  }
}
