/*
 * Runs the OpenSearch text search over the per-language atom JSON. process walks every language
 * entry, and writeMatchedDatasetLinks appends an HTML link for each dataset whose title contains
 * the search text, ignoring case; the page ends with a no-match note when nothing was added.
 * findDatasets applies the same match but returns the URLs instead. listSpatialDatasets removes
 * the entries with those ids from a download service feed read from a file and serializes the
 * result.
 */
package com.esri.a4i.soe.atom.handler;

import com.esri.a4i.soe.common.xml.XMLUtil;
import com.esri.arcgis.server.json.JSONArray;
import com.esri.arcgis.server.json.JSONObject;

import java.util.ArrayList;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handles the "Search spatial data set" operation by matching the search text
 * against dataset titles.
 */
public class SearchSpatialDatasetHandler extends BaseOpenSearchHandler implements IOpenSearchHandler {

    /**
     * Same query object that is passed to the base class; only its search text is used here.
     */
    private OpenSearchQuery openSearchQuery = null;

    SearchSpatialDatasetHandler(OpenSearchQuery openSearchQuery) {
        super(openSearchQuery);
        this.openSearchQuery = openSearchQuery;
    }

    /**
     * @param atomJson The atom feeds, one entry per language.
     * @return An HTML response with hyperlinks selected from the datasets found.
     */
    @Override
    public byte[] process(JSONArray atomJson) {
        StringBuilder response = new StringBuilder();
        response.append("<html><head><title>OpenSearch Results</title></head><body>");
        response.append("<br/><b>OpenSearch Results:</b></br>");
        // The header length is recorded so that an unchanged length after the loop means no link
        // was appended for any language.
        int len = response.length();

        for (int i = 0; i < atomJson.length(); i++) {
            JSONObject langAtomJson = atomJson.getJSONObject(i);
            writeMatchedDatasetLinks(langAtomJson, response);
        }

        if (response.length() == len) {
            response.append("No match found.</body></html>");
        } else {
            response.append("</body></html>");
        }

        // The result is never empty, so OpenSearchHandler writes it as HTML even when nothing
        // matched.
        return response.toString().getBytes();
    }

    /**
     * Example: the search text "Road" is lowercased to "road", and a dataset titled "Main Roads"
     * matches and becomes a link to its url, with the title as the link text. An empty search text
     * adds no links.
     */
    public void writeMatchedDatasetLinks(JSONObject langAtomJson, StringBuilder response) {
        JSONArray datasets = langAtomJson.getJSONArray("datasets");
        for (int j = 0; j < datasets.length(); j++) {
            JSONObject dataset = datasets.getJSONObject(j);
            String searchText = openSearchQuery.getSearchText().toLowerCase();
            if (searchText.length() > 0) {
                String title = extractValue(dataset, "title");
                if (title.toLowerCase().contains(searchText)) {
                    response.append("<a href=\"").append(extractValue(dataset, "url")).append("\">");
                    response.append(extractValue(dataset, "title")).append("</a><br/>");
                }
            }
        }
    }

    /**
     * Returns matching URLs in feed order; a dataset listed twice yields its URL twice.
     */
    public ArrayList<String> findDatasets(JSONObject langAtomJson) {
        JSONArray datasets = langAtomJson.getJSONArray("datasets");
        ArrayList<String> matches = new ArrayList<String>();
        for (int j = 0; j < datasets.length(); j++) {
            JSONObject dataset = datasets.getJSONObject(j);
            String searchText = openSearchQuery.getSearchText().toLowerCase();
            if (searchText.length() > 0) {
                String title = extractValue(dataset, "title");
                if (title.toLowerCase().contains(searchText)) {
                    matches.add(extractValue(dataset, "url"));
                }
            }
        }
        return matches;
    }

    /**
     * Entries are found with the XPath atom:feed/atom:entry and matched by their atom:id text. An
     * entry with no readable id gets an empty id and is kept. XPath failures are printed and the
     * loop carries on.
     */
    private byte[] listSpatialDatasets(ArrayList<String> datasets, String downloadServiceFileName) {
        Document dom = read(downloadServiceFileName);

        NodeList entries = null;
        try {
            entries = getNodeList(dom, "atom:feed/atom:entry");
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }

        for (int k = 0; k < entries.getLength(); k++) {
            Node entry = entries.item(k);
            Node idNd = null;

            try {
                idNd = getNode(entry, "atom:id");
            } catch (XPathExpressionException e) {
                e.printStackTrace();
            }

            String id = "";
            if (idNd != null) {
                id = readNodeValue(idNd);
            }

            // contains uses equals, so an entry is removed only when its id exactly matches one of
            // the listed URLs, case included.
            if ((id.length() > 0) && datasets.contains(id)) {
                dom.removeChild(entry);
            }
        }

        return XMLUtil.serializeToBytes(dom, false, null);
    }

}
