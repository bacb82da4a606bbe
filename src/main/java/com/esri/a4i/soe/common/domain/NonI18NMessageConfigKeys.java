/*
 * String constants used as configuration property keys: service settings, download-service ATOM
 * feed and dataset entries, and service metadata fields. The SERVICE_ constants join the
 * "service." prefix to a base key. Interface fields are implicitly public, static and final, so
 * the modifiers written here change nothing.
 */
package com.esri.a4i.soe.common.domain;

public interface NonI18NMessageConfigKeys {
	/**
	 * Prefix joined to a base key to form each SERVICE_ key further down.
	 */
	static final String SERVICE_PREFIX = "service.";
    static final String SUPPORTED_FEATURETYPES="supportedFeaturetypes";
    /**
     * The key string is "conformityStatement", which differs from the constant name.
     */
    static final String CONFORMITY_DEGREE = "conformityStatement";
    static final String ONLINE_RESOURCE = "onlineResource";
    static final String CONNECTION_STRING = "connectionString";
    static final String ARCGIS_INSPIRE_CONFIG_PATH="arcgisInspireConfigPath";
    static final String ONLINE_RESOURCE_POST = "onlineResourcePost";    
    static final String SUPPORTED_LANGUAGES = "supportedLanguages";
    static final String DEFAULT_LANGUAGE = "defaultLanguage";
    static final String WMS_USES_LAYERNAMES = "wmsUsesLayernames";
    static final String WFS_USE_DATA_AS_IS = "wfsUseDataAsIs";
    static final String WFS_USE_DATA_AS_IS_NS_PREFIX = "wfsUseDataAsIsNamespacePrefix";
    static final String WFS_USE_DATA_AS_IS_NS_URL = "wfsUseDataAsIsNamespaceUrl";
    static final String WFS_USE_DATA_AS_IS_FEATURE_TYPES = "wfsUseDataAsIsFeatureTypes";
    static final String USES_TILES_CACHE = "usesTilesCache";
    static final String ENABLE_DIRECT_ACCESS = "enableDirectAccess";
    /**
     * The key string "storedQueryManagementExternalRequests" differs from the constant name.
     */
    static final String ALLOW_SQM_EXT_REQUESTS = "storedQueryManagementExternalRequests";
    static final String TOP_LEVEL_ATOM = "topLevelAtom";
    /**
     * Has the same value as DOWNLOAD_SERVICE_OPEN_SEARCH_URL, so the two keys cannot be told apart
     * by string.
     */
    static final String OPEN_SEARCH = "openSearch";
    static final String IS_PROCESSED = "isProcessed";
    static final String INSPIRE_DOMAIN_INFO="domainInfo";
    static final String GDB_TEMPLATES="gdbTemplates";  
    static final String GDB_TEMPLATE_VERSION = "gdbTemplateVersion";
    static final String GN_PROFILE="gnProfile";	
    static final String DOWNLOAD_SERVICE_ATOM_JSON = "atomJson";
    /**
     * Same string as OPEN_SEARCH.
     */
    static final String DOWNLOAD_SERVICE_OPEN_SEARCH_URL = "openSearch";
    static final String DOWNLOAD_SERVICE_OPEN_SEARCH_DESCRIPTION_URL = "openSearchDescription";
    // ATOM 
    static final String DOWNLOAD_SERVICE_ATOM_URL="url";
    /**
     * The ATOM keys "url", "id", "language" and "title" are plain words and are distinguished only
     * by the object they are read from.
     */
    static final String DOWNLOAD_SERVICE_ATOM_ID="id";
    static final String DOWNLOAD_SERVICE_ATOM_LANGUAGE="language";
    static final String DOWNLOAD_SERVICE_ATOM_TITLE="title";
    // ATOM Datasets
    static final String DOWNLOAD_SERVICE_DATASETS="datasets";
    /**
     * These dataset keys repeat the ATOM strings "id", "title" and "url", and
     * DOWNLOAD_SERVICE_DATASET_DOWNLOAD_INFO_URL is "url" as well.
     */
    static final String DOWNLOAD_SERVICE_DATASET_ID="id";
    static final String DOWNLOAD_SERVICE_DATASET_TITLE="title";
    static final String DOWNLOAD_SERVICE_DATASET_URL="url";
    static final String DOWNLOAD_SERVICE_DATASET_URI_CODE="uriCode";
    static final String DOWNLOAD_SERVICE_DATASET_URI_NAMESPACE = "uriNamespace";
	/**
	 * Keys inside each entry listed under "downloadInfos".
	 */
	static final String DOWNLOAD_SERVICE_DATASET_DOWNLOAD_INFOS = "downloadInfos";
	static final String DOWNLOAD_SERVICE_DATASET_DOWNLOAD_INFO_CRS = "crs";
	static final String DOWNLOAD_SERVICE_DATASET_DOWNLOAD_INFO_TYPE = "type";
	static final String DOWNLOAD_SERVICE_DATASET_DOWNLOAD_INFO_MIME_TYPE = "mimeType";
	static final String DOWNLOAD_SERVICE_DATASET_DOWNLOAD_INFO_URL = "url";
	static final String DOWNLOAD_SERVICE_DATASET_DOWNLOAD_INFO_OUTPUT_FILENAME = "fileName";

    
	static final String EXTERNAL_GETFEATUREINFO_SERVICE = "externalGetFeatureInfoService";
	static final String AUTHORITY_NAME = "authorityName";
	static final String AUTHORITY_URL = "authorityUrl";
	static final String METADATA_DATE = "metadataDate";
	static final String METADATA_CONTACT_ORGANISATION = "metadataContactOrganisation";
	static final String METADATA_CONTACT_EMAIL = "metadataContactEmail";
	static final String DATE_OF_CREATION = "dateOfCreation";
	static final String DATE_OF_LAST_REVISION = "dateOfLastRevision";
	static final String DATE_OF_PUBLICATION = "dateOfPublication";
	static final String TEMPORAL_EXTENT_BEGIN = "temporalExtentBegin";
	static final String TEMPORAL_EXTENT_END = "temporalExtentEnd";
	static final String TEMPORAL_EXTENT_INDIVIDUAL = "temporalExtentIndividual";
    static final String METADATA_URL = "metadataUrl";
    static final String DATA_URL = "dataUrl";
    static final String IDENTIFIER = "identifier";
	static final String INSPIRE_SPATIAL_DATASET_IDENTIFIER_CODE = "inspireSpatialDatasetIdentifierCode";
	static final String INSPIRE_SPATIAL_DATASET_IDENTIFIER_NAMESPACE = "inspireSpatialDatasetIdentifierNamespace";

	/**
	 * Evaluates to "service.onlineResource"; each SERVICE_ constant is built the same way from its
	 * base key.
	 */
	static final String SERVICE_ONLINE_RESOURCE = SERVICE_PREFIX + ONLINE_RESOURCE;
    static final String SERVICE_ONLINE_RESOURCE_POST = SERVICE_PREFIX + ONLINE_RESOURCE_POST;
    static final String SERVICE_EXTERNAL_GETFEATUREINFO_SERVICE = SERVICE_PREFIX + EXTERNAL_GETFEATUREINFO_SERVICE;
	static final String SERVICE_AUTHORITY_NAME = SERVICE_PREFIX + AUTHORITY_NAME;
	static final String SERVICE_AUTHORITY_URL = SERVICE_PREFIX + AUTHORITY_URL;
	static final String SERVICE_METADATA_DATE = SERVICE_PREFIX + METADATA_DATE;
	/**
	 * The constant name says ORGANIZATION while the value is
	 * "service.metadataContactOrganisation".
	 */
	static final String SERVICE_METADATA_CONTACT_ORGANIZATION = SERVICE_PREFIX + METADATA_CONTACT_ORGANISATION;
	static final String SERVICE_METADATA_CONTACT_EMAIL = SERVICE_PREFIX + METADATA_CONTACT_EMAIL;
	static final String SERVICE_DATE_OF_CREATION = SERVICE_PREFIX + DATE_OF_CREATION;
	static final String SERVICE_DATE_OF_LAST_REVISION = SERVICE_PREFIX + DATE_OF_LAST_REVISION;
	static final String SERVICE_DATE_OF_PUBLICATION = SERVICE_PREFIX + DATE_OF_PUBLICATION;
	static final String SERVICE_TEMPORAL_EXTENT_BEGIN = SERVICE_PREFIX + TEMPORAL_EXTENT_BEGIN;
	static final String SERVICE_TEMPORAL_EXTENT_END = SERVICE_PREFIX + TEMPORAL_EXTENT_END;
	static final String SERVICE_TEMPORAL_EXTENT_INDIVIDUAL = SERVICE_PREFIX + TEMPORAL_EXTENT_INDIVIDUAL;
	/**
	 * Evaluates to "service.conformityStatement".
	 */
	static final String SERVICE_CONFORMITY_DEGREE = SERVICE_PREFIX + CONFORMITY_DEGREE;
    static final String SERVICE_METADATA_URL = SERVICE_PREFIX + METADATA_URL;
	static final String SERVICE_INSPIRE_SPATIAL_DATASET_IDENTIFIER_CODE = SERVICE_PREFIX + INSPIRE_SPATIAL_DATASET_IDENTIFIER_CODE;
	static final String SERVICE_INSPIRE_SPATIAL_DATASET_IDENTIFIER_NAMESPACE = SERVICE_PREFIX + INSPIRE_SPATIAL_DATASET_IDENTIFIER_NAMESPACE;
    
}
