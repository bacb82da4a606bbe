package com.esri.a4i.soe.common;

import com.esri.arcgis.geodatabase.Workspace;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Set;

/**
 * FileGDB workspace analyzer.
 *
 */
public class FileGdbWorkspaceAnalyzer
        extends WorkspaceAnalyzer
{

  public FileGdbWorkspaceAnalyzer(final Workspace workspace, final boolean inMemoryTables)
  {
    super(workspace, inMemoryTables);
  }

  /**
   * no schemes deployed.
   *
   * @return empty set.
   */
  @Override
  public Set<String> getAvailableInspireSchemes()
  {
    return Collections.emptySet();
  }

  /**
   * We assume that is rather naiv, but there is no way to distinguish between an inpire workspace and a
   * non inspire workspace in a liretal sense.
   *
   * @param tableName table this table is code the real table
   * @param checkForInspireWorkspace if false a table will be returned even if the workspace is no inspire workspace.
   *
   * @return the name for this workspace.
   */
  @Override
  public String qualifyTableName(final String tableName, final boolean checkForInspireWorkspace)
  {
    // A null result means the check was requested and the workspace is not an INSPIRE workspace.
    if (checkForInspireWorkspace && !isInspireWorkspace()) {
      return null;
    }
    return tableName;
  }

  /**
   * We assume that is rather naiv, but there is no way to distinguish between an inpire workspace and a non inspire
   * workspace in a liretal sense.
   *
   * @param tableName table this table is code the real table
   *
   * @return the name for this workspace.
   */
  @Override
  public String qualifyTableName(final String tableName)
  {
    return qualifyTableName(tableName, true);
  }

  /**
   * no schema will be deployed
   *
   * @return empty string
   */
  @Override
  public String getSchemaPrefix()
  {
    return "";
  }

  /**
   * always true.
   *
   * @param name object that should be checked for a valid inspire workspace schema
   *
   * @return always true.
   */
  @Override
  protected boolean appliesToSchema(final WorkspaceName name)
  {
    return true;
  }

  @Override
  public String qualifyDefinitionQuery(final String defQuery) throws IOException
  {
    // Every double or single quote becomes two single quotes, because MessageFormat treats a
    // single quote as an escape and prints a doubled one literally. For example, name = "x" ends
    // as name = 'x'. Any {0} placeholder receives the empty schema prefix.
    return MessageFormat.format(defQuery.replaceAll("\"|'", "''"), getSchemaPrefix());
  }
}
