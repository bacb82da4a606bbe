package com.esri.a4i.soe.common.domain;

/**
 * Keys for language-aware service and contact properties. Each prefixed key is built by
 * concatenation, e.g. SERVICE_TITLE is "service.title" and CONTACT_PRIMARY_CONTACT_PERSON_NAME is
 * "contact.primaryContactPersonName". GEMET_THEMES already holds a dot, so SERVICE_GEMET_THEMES is
 * "service.gemet.themes". Interface fields are implicitly public static final, and these are
 * compile-time constants, so code using them holds copies of the values and must be recompiled
 * when a value changes.
 */
public interface I18NMessageConfigKeys {

    /**
     * The prefix ends with its separator dot, so plain keys must not start with one: "service." +
     * "title" gives "service.title". Only title, abstract, fees, access constraints, keywords and
     * GEMET themes get this prefix; PROVIDER_NAME has no prefixed form.
     */
    public static final String SERVICE_PREFIX = "service.";
    /**
     * The contact-prefixed constants are spelled ORGANISATION in their names, but their values use
     * the plain key spelling: CONTACT_PRIMARY_CONTACT_PERSON_ORGANISATION is
     * "contact.primaryContactPersonOrganization". All contact keys already start with
     * "primaryContact", so the full key repeats that word after the prefix.
     */
    public static final String CONTACT_PREFIX = "contact.";


    /** The title of the service. */
    public static final String TITLE = "title";

    /** Short description of the service. */
    public static final String ABSTRACT = "abstract";

    /** Terms and conditions for access to and use of the service. */
    public static final String FEES = "fees";

    /** Access constraints applied to assure the protection of privacy or intellectual property. */
    public static final String ACCESS_CONSTRAINTS = "accessConstraints";

    /**
     * Comma separated list of words or phrases describing the service.
     */
    public static final String KEYWORDS = "keywords";

    /** The name of the organization providing the download service. */
    public static final String PROVIDER_NAME = "providerName";

    /** GEMET INSPIRE themes (INSPIRE theme names according to the GEMET controlled vocabulary) as comma-separated list. */
    public static final String GEMET_THEMES = "gemet.themes";


    /** Name of the primary contact person name. */
    public static final String PRIMARY_CONTACT_PERSON_NAME = "primaryContactPersonName";

    /** Name of the primary contact person organization. */
    public static final String PRIMARY_CONTACT_PERSON_ORGANIZATION = "primaryContactPersonOrganization";

    /** Web link of the primary contact person organization. */
    public static final String PRIMARY_CONTACT_PERSON_ORGANIZATION_URL = "primaryContactPersonOrganizationUrl";

    /** Position of the primary contact person. */
    public static final String PRIMARY_CONTACT_PERSON_POSITION = "primaryContactPersonPosition";

    /** Address type of primary contact. */
    public static final String PRIMARY_CONTACT_ADDRESS_TYPE = "primaryContactAddressType";

    /** Primary contact street address. */
    public static final String PRIMARY_CONTACT_ADDRESS_STREET = "primaryContactAddressStreet";

    /** Primary contact city address. */
    public static final String PRIMARY_CONTACT_ADDRESS_CITY = "primaryContactAddressCity";

    /** Primary contact state or province address. */
    public static final String PRIMARY_CONTACT_ADDRESS_STATE_OR_PROVINCE = "primaryContactAddressStateOrProvince";

    /** Primary contact post code address. */
    public static final String PRIMARY_CONTACT_ADDRESS_POST_CODE = "primaryContactAddressPostCode";

    /** Primary contact country address. */
    public static final String PRIMARY_CONTACT_ADDRESS_COUNTRY = "primaryContactAddressCountry";

    /** Primary contact telephone. */
    public static final String PRIMARY_CONTACT_VOICE_TELEPHONE = "primaryContactVoiceTelephone";

    /** Primary contact facsimile telephone. */
    public static final String PRIMARY_CONTACT_FACSIMILE_TELEPHONE = "primaryContactFacsimileTelephone";

    /** Primary contact electronic mail address. */
    public static final String PRIMARY_CONTACT_ELECTRONIC_MAIL_ADDRESS = "primaryContactElectronicMailAddress";



    /** {@link I18NMessageConfigKeys#TITLE} with prefix */
    public static final String SERVICE_TITLE = SERVICE_PREFIX + TITLE;

    /** {@link I18NMessageConfigKeys#ABSTRACT} with prefix */
    public static final String SERVICE_ABSTRACT = SERVICE_PREFIX + ABSTRACT;

    /** {@link I18NMessageConfigKeys#FEES} with prefix */
    public static final String SERVICE_FEES = SERVICE_PREFIX + FEES;

    /** {@link I18NMessageConfigKeys#ACCESS_CONSTRAINTS} with prefix */
    public static final String SERVICE_ACCESS_CONSTRAINTS = SERVICE_PREFIX + ACCESS_CONSTRAINTS;

    /** {@link I18NMessageConfigKeys#KEYWORDS} with prefix */
    public static final String SERVICE_KEYWORDS = SERVICE_PREFIX + KEYWORDS;

    /** {@link I18NMessageConfigKeys#GEMET_THEMES} with prefix */
    public static final String SERVICE_GEMET_THEMES = SERVICE_PREFIX + GEMET_THEMES;



    /** {@link I18NMessageConfigKeys#PRIMARY_CONTACT_PERSON_NAME} with prefix */
    public static final String CONTACT_PRIMARY_CONTACT_PERSON_NAME = CONTACT_PREFIX + PRIMARY_CONTACT_PERSON_NAME;

    /** {@link I18NMessageConfigKeys#PRIMARY_CONTACT_PERSON_ORGANIZATION} with prefix */
    public static final String CONTACT_PRIMARY_CONTACT_PERSON_ORGANISATION = CONTACT_PREFIX + PRIMARY_CONTACT_PERSON_ORGANIZATION;

    /** {@link I18NMessageConfigKeys#PRIMARY_CONTACT_PERSON_ORGANIZATION_URL} with prefix */
    public static final String CONTACT_PRIMARY_CONTACT_PERSON_ORGANISATION_URL = CONTACT_PREFIX + PRIMARY_CONTACT_PERSON_ORGANIZATION_URL;

    /** {@link I18NMessageConfigKeys#PRIMARY_CONTACT_PERSON_POSITION} with prefix */
    public static final String CONTACT_PRIMARY_CONTACT_PERSON_POSITION = CONTACT_PREFIX + PRIMARY_CONTACT_PERSON_POSITION;

    /** {@link I18NMessageConfigKeys#PRIMARY_CONTACT_ADDRESS_TYPE} with prefix */
    public static final String CONTACT_PRIMARY_CONTACT_ADDRESS_TYPE = CONTACT_PREFIX + PRIMARY_CONTACT_ADDRESS_TYPE;

    /** {@link I18NMessageConfigKeys#PRIMARY_CONTACT_ADDRESS_STREET} with prefix */
    public static final String CONTACT_PRIMARY_CONTACT_ADDRESS_STREET = CONTACT_PREFIX + PRIMARY_CONTACT_ADDRESS_STREET;

    /** {@link I18NMessageConfigKeys#PRIMARY_CONTACT_ADDRESS_CITY} with prefix */
    public static final String CONTACT_PRIMARY_CONTACT_ADDRESS_CITY = CONTACT_PREFIX + PRIMARY_CONTACT_ADDRESS_CITY;

    /** {@link I18NMessageConfigKeys#PRIMARY_CONTACT_ADDRESS_STATE_OR_PROVINCE} with prefix */
    public static final String CONTACT_PRIMARY_CONTACT_ADDRESS_STATE_OR_PROVINCE = CONTACT_PREFIX + PRIMARY_CONTACT_ADDRESS_STATE_OR_PROVINCE;

    /** {@link I18NMessageConfigKeys#PRIMARY_CONTACT_ADDRESS_POST_CODE} with prefix */
    public static final String CONTACT_PRIMARY_CONTACT_ADDRESS_POST_CODE = CONTACT_PREFIX + PRIMARY_CONTACT_ADDRESS_POST_CODE;

    /** {@link I18NMessageConfigKeys#PRIMARY_CONTACT_ADDRESS_COUNTRY} with prefix */
    public static final String CONTACT_PRIMARY_CONTACT_ADDRESS_COUNTRY = CONTACT_PREFIX + PRIMARY_CONTACT_ADDRESS_COUNTRY;

    /** {@link I18NMessageConfigKeys#PRIMARY_CONTACT_VOICE_TELEPHONE} with prefix */
    public static final String CONTACT_PRIMARY_CONTACT_VOICE_TELEPHONE = CONTACT_PREFIX + PRIMARY_CONTACT_VOICE_TELEPHONE;

    /** {@link I18NMessageConfigKeys#PRIMARY_CONTACT_FACSIMILE_TELEPHONE} with prefix */
    public static final String CONTACT_PRIMARY_CONTACT_FACSIMILE_TELEPHONE = CONTACT_PREFIX + PRIMARY_CONTACT_FACSIMILE_TELEPHONE;

    /** {@link I18NMessageConfigKeys#PRIMARY_CONTACT_ELECTRONIC_MAIL_ADDRESS} with prefix */
    public static final String CONTACT_PRIMARY_CONTACT_ELECTRONIC_MAIL_ADDRESS = CONTACT_PREFIX + PRIMARY_CONTACT_ELECTRONIC_MAIL_ADDRESS;
}
