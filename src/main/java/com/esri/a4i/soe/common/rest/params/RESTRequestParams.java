/*
 * Holds the parameters of one REST request, either as a query string that is also split into a
 * key-value map, or as a POST body with a post flag, depending on which constructor is used. Each
 * constructor leaves the other form's string null.
 */
package com.esri.a4i.soe.common.rest.params;

import com.esri.a4i.soe.common.util.ValueUtil;

import java.util.HashMap;

/**
 *  The java bean for a query context.
 * 
 */


public class RESTRequestParams extends RESTParams
{
    private String queryString = null;
    private HashMap<String, String> queryParams = new HashMap<String, String>();
    private String postBody = null;
    private boolean isPost = false;
    /**
     * Only a non-empty query string after ValueUtil.chkStr is parsed into queryParams; postBody
     * stays null and isPost stays false.
     */
    public RESTRequestParams(String queryString)
    {
        this.queryString = ValueUtil.chkStr(queryString);
        if (this.queryString.length() > 0)
        {
            addQueryParameters(this.queryString);
        }
    }
    
    /**
     * isPost is taken from the argument only when the body is non-empty, so an empty body leaves
     * the flag false even if true is passed.
     */
    public RESTRequestParams(String postBody, boolean isPost)
    {
        this.postBody = ValueUtil.chkStr(postBody);
        if (this.postBody.length() > 0)
        {
            this.isPost = isPost;
        }
    }

    public String getPostBody()
    {
        return postBody;
    }

    public void setPostBody(String postBody)
    {
        this.postBody = postBody;
    }

    public boolean isPost()
    {
        return isPost;
    }

    public void setPost(boolean isPost)
    {
        this.isPost = isPost;
    }
    
  
    
    public String getQueryString()
    {
        return queryString;
    }

    /**
     * Replaces the string only; queryParams is not rebuilt, so the map and the string can disagree
     * afterwards.
     */
    public void setQueryString(String queryString)
    {
        this.queryString = queryString;
    }

    public HashMap<String, String> getQueryParams()
    {
        return queryParams;
    }

    public void setQueryParams(HashMap<String, String> queryParams)
    {
        this.queryParams = queryParams;
    }
    
    /**
     * Example: "a=1&b&c=2" splits into "a=1", "b" and "c=2", giving a→1 and c→2 while b is
     * skipped; "x=1=2" keeps only "1"; for "k=1&k=2" the later put wins, so k→2.
     */
    private void addQueryParameters(String queryString)
    {
        if (queryString != null)
        {
            String []params = queryString.split("&");
            for (String param: params)
            {
                String keyValuePair[] = param.split("=");
                String key = keyValuePair.length > 0 ? ValueUtil.chkStr(keyValuePair[0]) : "";
                // a parameter without "=" has no value and is skipped below
                String value = keyValuePair.length > 1 ? ValueUtil.chkStr(keyValuePair[1]) : "";
                if (key.length() > 0 && value.length() > 0)
                {
                    queryParams.put(key, value);
                }
            }
        }
    }

}
