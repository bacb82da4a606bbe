<?xml version="1.0" encoding="UTF-8"?>
<!-- Placeholder download of the sample: part 2 of the addresses in EPSG:3035 (no features). -->
<wfs:FeatureCollection xmlns:wfs="http://www.opengis.net/wfs/2.0" numberMatched="0" numberReturned="0" timeStamp="2024-01-15T00:00:00Z"/>
