-- The sample INSPIRE geodatabase of the map service SampleInspire (HSQLDB).
-- Run by the geodatabase stand-in (com.esri.arcgis.standin.Gdb) when the database server it starts
-- for the sample holds no schema INSPIRE. One statement per ';' at a line end; lines starting with
-- '--' are skipped.
--
-- Schema INSPIRE is the data owner (dataset names INSPIRE.<table>). Meta tables and feature classes
-- keep their mixed-case names (quoted), as the code compares them by name; their columns are upper
-- case. PredefinedDatasets and A4I_INFO are written in the code's own SQL without quotes, so they
-- have upper-case names. Shapes are WKT text in EPSG:4258 (x = longitude).

CREATE SCHEMA INSPIRE AUTHORIZATION DBA;
SET DATABASE DEFAULT INITIAL SCHEMA INSPIRE;

-- The INSPIRE layers. PARENT_ID refers to ID (the newer LayerInfo with the ID column); -1 = top level.
-- '-' stands for no value. Rows without FC_NAME describe the theme groups.
CREATE TABLE INSPIRE."LayerInfo" (
    OBJECTID INTEGER PRIMARY KEY,
    THEME VARCHAR(100),
    FC_NAME VARCHAR(100),
    APP_SCHEMA VARCHAR(100),
    IR_VERSION VARCHAR(20),
    LAYER_NAME VARCHAR(100),
    LAYER_TITLE VARCHAR(255),
    SPATIAL_OBJECT_TYPE VARCHAR(100),
    DEF_QUERY VARCHAR(1000),
    PARENT_ID INTEGER NOT NULL,
    SPATIAL_OBJECT_TYPE_PREFIX VARCHAR(20),
    LAYER_KEYWORDS VARCHAR(255),
    IS_HIDDEN INTEGER NOT NULL,
    GDBTEMPLATE_NAME VARCHAR(100),
    IS_VISIBLE INTEGER NOT NULL,
    MIN_SCALE DOUBLE,
    MAX_SCALE DOUBLE,
    ID INTEGER NOT NULL
);
INSERT INTO INSPIRE."LayerInfo" VALUES (1, 'Addresses', 'AD_Address', 'Addresses', '4.0', 'AD.Address', 'Addresses', 'Address', '-', -1, 'ad', 'Addresses,Location', 0, 'A1', 1, 50000.0, 0.0, 100);
INSERT INTO INSPIRE."LayerInfo" VALUES (2, 'Cadastral Parcels', '-', 'Cadastral Parcels', '4.0', 'CadastralParcels', 'Cadastral Parcels', '-', '-', -1, '-', 'Cadastral parcels', 0, '-', 1, NULL, NULL, 200);
INSERT INTO INSPIRE."LayerInfo" VALUES (3, 'Cadastral Parcels', 'CP_CadastralParcel', 'Cadastral Parcels', '4.0', 'CP.CadastralParcel', 'Cadastral Parcel', 'CadastralParcel', '-', 200, 'cp', 'Cadastral parcels,Parcel', 0, 'A1', 1, 25000.0, 0.0, 201);
INSERT INTO INSPIRE."LayerInfo" VALUES (4, 'Administrative Units', '-', 'Administrative Units', '4.0', 'AdministrativeUnits', 'Administrative Units', '-', '-', -1, '-', 'Administrative units', 0, '-', 1, NULL, NULL, 300);
INSERT INTO INSPIRE."LayerInfo" VALUES (5, 'Administrative Units', 'AU_AdministrativeUnit', 'Administrative Units', '4.0', 'AU.AdministrativeUnit.1stOrder', 'Administrative unit (1st order)', 'AdministrativeUnit', 'NATIONALLEVEL = ''1stOrder''', 300, 'au', 'Administrative units,Country', 0, 'A1', 1, NULL, NULL, 301);
INSERT INTO INSPIRE."LayerInfo" VALUES (6, 'Administrative Units', 'AU_AdministrativeUnit', 'Administrative Units', '4.0', 'AU.AdministrativeUnit.2ndOrder', 'Administrative unit (2nd order)', 'AdministrativeUnit', 'NATIONALLEVEL = ''2ndOrder''', 300, 'au', 'Administrative units,State', 0, 'A1', 1, NULL, NULL, 302);

-- The spatial object type held by each dataset (DATA_ELEMENT).
CREATE TABLE INSPIRE."SpatialObjectTypeInfo" (
    OBJECTID INTEGER PRIMARY KEY,
    DATA_ELEMENT VARCHAR(100),
    SPATIAL_OBJECT_TYPE_PREFIX VARCHAR(20),
    SPATIAL_OBJECT_TYPE VARCHAR(100),
    GDBTEMPLATE_NAME VARCHAR(100)
);
INSERT INTO INSPIRE."SpatialObjectTypeInfo" VALUES (1, 'AD_Address', 'ad', 'Address', 'A1');
INSERT INTO INSPIRE."SpatialObjectTypeInfo" VALUES (2, 'AD_ThoroughfareName', 'ad', 'ThoroughfareName', 'A1');
INSERT INTO INSPIRE."SpatialObjectTypeInfo" VALUES (3, 'CP_CadastralParcel', 'cp', 'CadastralParcel', 'A1');
INSERT INTO INSPIRE."SpatialObjectTypeInfo" VALUES (4, 'AU_AdministrativeUnit', 'au', 'AdministrativeUnit', 'A1');

-- The type hierarchy: a type, whether it is abstract, and one of its subtypes ('-' = none) per row.
CREATE TABLE INSPIRE."SubtypesInfo" (
    OBJECTID INTEGER PRIMARY KEY,
    SPATIAL_OBJECT_TYPE_PREFIX VARCHAR(20),
    SPATIAL_OBJECT_TYPE VARCHAR(100),
    IS_ABSTRACT INTEGER,
    SPATIAL_OBJECT_TYPE_PREFIX_SUB VARCHAR(20),
    SPATIAL_OBJECT_TYPE_SUB VARCHAR(100),
    IS_ABSTRACT_SUB INTEGER
);
INSERT INTO INSPIRE."SubtypesInfo" VALUES (1, 'ad', 'Address', 0, '-', '-', 0);
INSERT INTO INSPIRE."SubtypesInfo" VALUES (2, 'ad', 'ThoroughfareName', 0, '-', '-', 0);
INSERT INTO INSPIRE."SubtypesInfo" VALUES (3, 'cp', 'CadastralParcel', 0, '-', '-', 0);
INSERT INTO INSPIRE."SubtypesInfo" VALUES (4, 'au', 'AdministrativeUnit', 0, '-', '-', 0);
INSERT INTO INSPIRE."SubtypesInfo" VALUES (5, 'ad', 'AddressComponent', 1, 'ad', 'ThoroughfareName', 0);

-- The relationships between datasets (keys are column names).
CREATE TABLE INSPIRE."RelationshipInfo" (
    OBJECTID INTEGER PRIMARY KEY,
    ORIGIN VARCHAR(100),
    DESTINATION VARCHAR(100),
    ORIGIN_PRIMARYKEY VARCHAR(100),
    DESTINATION_FOREIGNKEY VARCHAR(100),
    FORWARD_PATH_LABEL VARCHAR(100),
    BACKWARD_PATH_LABEL VARCHAR(100)
);
INSERT INTO INSPIRE."RelationshipInfo" VALUES (1, 'AD_ThoroughfareName', 'AD_Address', 'LOCALID', 'THOROUGHFARE_ID', 'address', 'component');
INSERT INTO INSPIRE."RelationshipInfo" VALUES (2, 'AU_AdministrativeUnit', 'AD_Address', 'LOCALID', 'ADMINUNIT_ID', 'address', 'component');

-- Facts about the geodatabase: the version of its INSPIRE template and the gazetteer profile.
CREATE TABLE INSPIRE.A4I_INFO (
    OBJECTID INTEGER PRIMARY KEY,
    PROPERTY_NAME VARCHAR(100),
    PROPERTY_VALUE VARCHAR(255)
);
INSERT INTO INSPIRE.A4I_INFO VALUES (1, 'GDB_VERSION', '10.4');
INSERT INTO INSPIRE.A4I_INFO VALUES (2, 'GN_PROFILE', 'SIMPLE_NP_FULL');

-- The stored queries of the predefined dataset download service. STATE: 0 new, 1 processing,
-- 2 available, 3 erroneous. Column 3 (from 0) must be STATE: the code writes it by position.
CREATE TABLE INSPIRE.PredefinedDatasets (
    OBJECTID INTEGER PRIMARY KEY,
    IDENTIFIER VARCHAR(255),
    QUERY VARCHAR(32000),
    STATE SMALLINT,
    DESCRIPTION VARCHAR(1000),
    START_DATE TIMESTAMP,
    END_DATE TIMESTAMP,
    UPDATEINTERVAL SMALLINT,
    VERSION SMALLINT,
    TYPE_ VARCHAR(20),
    SERVICEID VARCHAR(255),
    ACTIVE SMALLINT,
    RESULT BLOB
);
INSERT INTO INSPIRE.PredefinedDatasets VALUES (1, 'AD_Addresses', '<wfs:Query xmlns:wfs="http://www.opengis.net/wfs/2.0" xmlns:ad="http://inspire.ec.europa.eu/schemas/ad/4.0" typeNames="ad:Address"/>', 2, 'All addresses of the sample', TIMESTAMP '2024-01-15 10:00:00', TIMESTAMP '2024-01-15 10:00:05', 7, 1, 'WFS', 'SampleInspire', 1, NULL);
INSERT INTO INSPIRE.PredefinedDatasets VALUES (2, 'CP_CadastralParcels', '<wfs:CreateStoredQuery xmlns:wfs="http://www.opengis.net/wfs/2.0" xmlns:cp="http://inspire.ec.europa.eu/schemas/cp/4.0" service="WFS" version="2.0.0"><wfs:StoredQueryDefinition id="CP_CadastralParcels"><wfs:Title>All cadastral parcels</wfs:Title><wfs:QueryExpressionText returnFeatureTypes="cp:CadastralParcel" language="urn:ogc:def:queryLanguage:OGC-WFS::WFS_QueryExpression" isPrivate="false"><wfs:Query typeNames="cp:CadastralParcel"/></wfs:QueryExpressionText></wfs:StoredQueryDefinition></wfs:CreateStoredQuery>', 0, 'All cadastral parcels of the sample', NULL, NULL, 7, 0, 'WFS', 'SampleInspire', 1, NULL);

-- Addresses (points).
CREATE TABLE INSPIRE."AD_Address" (
    OBJECTID INTEGER PRIMARY KEY,
    LOCALID VARCHAR(50),
    NAMESPACE VARCHAR(100),
    DESIGNATOR VARCHAR(20),
    THOROUGHFARE_ID VARCHAR(50),
    ADMINUNIT_ID VARCHAR(50),
    SHAPE VARCHAR(4000)
);
INSERT INTO INSPIRE."AD_Address" VALUES (1, 'AD.0001', 'https://example.org/ad', '1', 'TN.0001', 'AU.DEA', 'POINT (7.0982 50.7374)');
INSERT INTO INSPIRE."AD_Address" VALUES (2, 'AD.0002', 'https://example.org/ad', '12', 'TN.0001', 'AU.DEA', 'POINT (7.1002 50.7361)');
INSERT INTO INSPIRE."AD_Address" VALUES (3, 'AD.0003', 'https://example.org/ad', '7a', 'TN.0002', 'AU.DEA', 'POINT (7.1019 50.7349)');

-- Thoroughfare names of the addresses (a table, shown as a standalone table of the map).
CREATE TABLE INSPIRE."AD_ThoroughfareName" (
    OBJECTID INTEGER PRIMARY KEY,
    LOCALID VARCHAR(50),
    NAME VARCHAR(255)
);
INSERT INTO INSPIRE."AD_ThoroughfareName" VALUES (1, 'TN.0001', 'Adenauerallee');
INSERT INTO INSPIRE."AD_ThoroughfareName" VALUES (2, 'TN.0002', 'Kaiserplatz');

-- Cadastral parcels (polygons).
CREATE TABLE INSPIRE."CP_CadastralParcel" (
    OBJECTID INTEGER PRIMARY KEY,
    LOCALID VARCHAR(50),
    NATIONALCADASTRALREFERENCE VARCHAR(50),
    LABEL VARCHAR(20),
    AREAVALUE DOUBLE,
    SHAPE VARCHAR(4000)
);
INSERT INTO INSPIRE."CP_CadastralParcel" VALUES (1, 'CP.0001', '053214-004-00117', '117', 11180.0, 'POLYGON ((7.0975 50.7368, 7.0990 50.7368, 7.0990 50.7380, 7.0975 50.7380, 7.0975 50.7368))');
INSERT INTO INSPIRE."CP_CadastralParcel" VALUES (2, 'CP.0002', '053214-004-00123', '123', 12920.0, 'POLYGON ((7.0995 50.7355, 7.1010 50.7355, 7.1010 50.7366, 7.0995 50.7366, 7.0995 50.7355))');
INSERT INTO INSPIRE."CP_CadastralParcel" VALUES (3, 'CP.0003', '053214-004-00131', '131', 12170.0, 'POLYGON ((7.1012 50.7343, 7.1026 50.7343, 7.1026 50.7354, 7.1012 50.7354, 7.1012 50.7343))');

-- Administrative units (polygons) of two levels.
CREATE TABLE INSPIRE."AU_AdministrativeUnit" (
    OBJECTID INTEGER PRIMARY KEY,
    LOCALID VARCHAR(50),
    NAME VARCHAR(255),
    NATIONALCODE VARCHAR(20),
    NATIONALLEVEL VARCHAR(20),
    SHAPE VARCHAR(4000)
);
INSERT INTO INSPIRE."AU_AdministrativeUnit" VALUES (1, 'AU.DE', 'Deutschland', 'DE', '1stOrder', 'POLYGON ((5.87 50.5, 6.8 47.4, 13.0 47.27, 15.04 51.0, 14.2 54.0, 8.6 55.06, 5.87 53.5, 5.87 50.5))');
INSERT INTO INSPIRE."AU_AdministrativeUnit" VALUES (2, 'AU.DEA', 'Nordrhein-Westfalen', 'DEA', '2ndOrder', 'POLYGON ((5.87 50.32, 9.46 50.32, 9.46 52.53, 5.87 52.53, 5.87 50.32))');
INSERT INTO INSPIRE."AU_AdministrativeUnit" VALUES (3, 'AU.DEB', 'Rheinland-Pfalz', 'DEB', '2ndOrder', 'POLYGON ((6.11 48.97, 8.51 48.97, 8.51 50.94, 6.11 50.94, 6.11 48.97))');
