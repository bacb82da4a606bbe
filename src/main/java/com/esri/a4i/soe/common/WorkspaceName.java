package com.esri.a4i.soe.common;

import java.text.MessageFormat;

/**
 * Helper class to parse dataset names from Esri datasets.
 * <p>
 * Dataset names are composed of one, two or three parts separated by dots:
 * </p>
 * <ul><li>Dataset name only:
 * <code>dataset</code>
 * </li>
 * <li>Dataset inside a schema:
 * <code>schema.dataset</code>
 * </li>
 * <li>Dataset inside a schema of a workspace:
 * <code>workspace.schema.dataset</code>
 * </li>
 * </ul>
 */
public class WorkspaceName {

    private String workspace;
    private String schema;
    private String datasetName;

    /**
     * Splits on literal dots. For example, "db.gis.Roads" gives workspace db, schema gis and
     * dataset Roads, while "Roads" leaves workspace and schema null. Four or more parts fail.
     * dataset must not be null, since the split happens before the try.
     */
    public WorkspaceName(String dataset) {

        String[] split = dataset.split("\\.");
        try {
            if (split.length == 1) {
                this.datasetName = split[0];
            } else if (split.length == 2) {
                this.schema = split[0];
                this.datasetName = split[1];
            } else if (split.length == 3) {
                this.workspace = split[0];
                this.schema = split[1];
                this.datasetName = split[2];
            } else {
                throw new RuntimeException(
                        MessageFormat.format("could not parse dataset name ''{0}''. Parsing failed.",
                               dataset));
            }
        } catch (Exception e) {
            // Every parse failure, including too many parts, ends up as this RuntimeException.
            throw new RuntimeException(
                    MessageFormat.format("could not parse dataset name ''{0}''", dataset));
        }
    }

    public String getWorkspace() {
        return this.workspace;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getDatasetName() {
        return this.datasetName;
    }
}
