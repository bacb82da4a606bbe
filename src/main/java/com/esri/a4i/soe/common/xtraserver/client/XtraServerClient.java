/*
 * Hands a WFS request to a backend object stored in the process context under "xtraServer" and
 * turns the outcome into either a response on the operation context or an exception. The backend
 * reports through one-element string arrays that processRequest fills. An empty error code means
 * success: the response is then either streamed by the backend itself or pulled in chunks into a
 * UTF-8 byte array. A non-empty code is mapped to a localized WfsSoeException.
 */
package com.esri.a4i.soe.common.xtraserver.client;

import com.esri.a4i.soe.api.Logger;
import com.esri.a4i.soe.api.MessageResources;
import com.esri.a4i.soe.api.OperationContext;
import com.esri.a4i.soe.api.SOEException;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.api.WfsSoeException;
import com.esri.a4i.soe.common.OWSExceptionCode;
import com.esri.a4i.soe.common.xml.DOMUtil;
import com.esri.a4i.soe.common.xml.XMLUtil;
import com.esri.a4i.soe.download.handler.WFSOperationContext;
import com.esri.a4i.soe.xtraserver.IExecuteWFS;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *  Forwards WFS requests to XtraServer and serializes the response stream;  
 */
public class XtraServerClient {

    /**
     * Parses the request string with the platform default charset and reports whether a
     * GetCapabilities element exists under the prefix chosen by findWfsNamespace; an XPath failure
     * is printed and counts as false.
     */
    private boolean isGetCapabilitiesPostRequest(String requestXml) {
        boolean isGetCapabilities = false;
        Document xmlDom = XMLUtil.parse( new ByteArrayInputStream(requestXml.getBytes()) );

        String wfsPrefix = findWfsNamespace(xmlDom);
        try {
            Node getCapabilities = DOMUtil.getNode(xmlDom, wfsPrefix+":GetCapabilities");
            if (getCapabilities==null) {
                return isGetCapabilities;
            }
            return true;
        } catch (XPathExpressionException ex) {
            ex.printStackTrace();
            return isGetCapabilities;
        }
    }

    /**
     * Picks the prefix from the root element's namespace: a URI ending in "/2.0" gives "wfs", and
     * anything else, including no namespace, gives "wfs110".
     */
    private String findWfsNamespace(Document xmlDom) {
        Element domEl = xmlDom.getDocumentElement();
        String wfsPrefix = "wfs";
        String nsUri = domEl.getNamespaceURI();
        if (nsUri!=null && nsUri.endsWith("/2.0")) {
            wfsPrefix = "wfs";
        } else {
            wfsPrefix = "wfs110";
        }
        return wfsPrefix;
    }

    public void queryXtraServer(OperationContext requestCtx) throws SOEException {
        SOEProcessContext soeContext = requestCtx.getSoeContext();
        // The cast requires callers to pass a WFSOperationContext; any other OperationContext
        // fails here with ClassCastException.
        WFSOperationContext wfsContext = (WFSOperationContext)requestCtx;
        
        IExecuteWFS executeWFS = (IExecuteWFS) soeContext.getAttribute("xtraServer");
        String requestString = requestCtx.getRequestString();
        String requestMethod = "";
        String responseFormat = "";
        String requestVersion = requestCtx.getRequestVersion();
        
        // A missing backend is reported with the NO_APPLICABLE_CODE OWS code, English and
        // localized messages, and an English detail, before anything is forwarded.
        if (executeWFS == null)  {
            OWSExceptionCode owsCode = OWSExceptionCode.NO_APPLICABLE_CODE;
            String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
            String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
            String detailMsg = MessageResources.Current.getMessage(Locale.ENGLISH, "error.wfs.backend.notavailable");
            throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg);
        }
        
        if (requestCtx.isPostRequest()) {
            //call libWFSProcess request POST
            requestMethod = "POST";
        } else {
            requestMethod = "GET";
        }

        // One-element arrays act as output parameters that processRequest fills; they are read
        // only after the call returns.
        String[] errorCode = new String[1];
        String[] errorMsg = new String[1];
        String[] errorLocator = new String[1];
        
        try {
            if (Logger.Current.get()!=null && Logger.Current.get().isInfoEnabled()) {
                Logger.Current.get().info("Forwarding WFS request of type {0} to backend: {1}", requestMethod, requestString);
            }
            // The response format is passed as an empty string; any exception from this call
            // becomes an SOEException carrying the unknown-error detail.
            executeWFS.processRequest(requestString, requestMethod, responseFormat, errorCode, errorMsg, errorLocator, "InspireFeatureDownload");
        } catch (Exception e) {
            OWSExceptionCode owsCode = OWSExceptionCode.NO_APPLICABLE_CODE;
            String l10nMsg = MessageResources.Current.getMessage(owsCode.getL10nMsgKey());
            String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, owsCode.getL10nMsgKey());
            String detailMsg = MessageResources.Current.getMessage(Locale.ENGLISH, "error.unknown", e);
            throw new SOEException(owsCode.getCode(), engMsg, l10nMsg, detailMsg);
        } 

        // An empty error code is the success signal; the response itself is then read back from
        // the backend, not from a return value.
        if (errorCode[0].isEmpty()) {
            //no error
            requestCtx.setResponseSent(false);
            if (wfsContext.getRequestContext().isStreamingResponse()) {
                // Stream response!
                requestCtx.getRequestContext().streamResponse(executeWFS);
                requestCtx.setResponseSent(true);
            } else {
              StringBuffer response = new StringBuffer();
              int[] nChar = new int[1];
              String[] chunk = new String[1];
              try {
                // Asks for 10 characters first and 512 per call afterwards; if each call returns
                // up to the requested count, a 1,034-character response arrives as 10, 512 and
                // 512, and a final call returning 0 ends the loop.
                int size = 10;
                boolean firstRead = true;
                executeWFS.getNextChunkFromResponse(size, nChar, chunk);
                while (nChar[0]>0) {
                    response.append(chunk[0]);
                    // small first chunk, larger chunks afterwards
                    if (firstRead) {
                        size = 512;
                        firstRead = false;
                    }
                    executeWFS.getNextChunkFromResponse(size, nChar, chunk);
                }
                
                // The collected text is stored as UTF-8 bytes whatever the platform charset is.
                requestCtx.setResponseByteArray(response.toString().getBytes("utf-8"));
              } catch (Exception e) {
                if (e instanceof SOEException) {
                    throw (SOEException)e;
                } else {
                    throw new SOEException("server", MessageResources.Current.getMessage("error.unknown",e),e);
                }
              }
            }

        } else {
            //error !!!
            String owsCode = errorCode[0];
            // A known code is replaced by its message key; an unknown code is used as the key
            // itself when the messages are looked up.
            OWSExceptionCode msg = OWSExceptionCode.valueForString(errorCode[0]);
            String l10nMsgKey = errorCode[0];
            if(msg != null) {
                l10nMsgKey = msg.getL10nMsgKey();
            }
            String engMsg = MessageResources.Current.getMessage(Locale.ENGLISH, l10nMsgKey);
            String l10nMsg = MessageResources.Current.getMessage(l10nMsgKey);
            
            // The locator is passed on only when the backend supplied a non-empty one, which picks
            // between the two WfsSoeException constructors.
            if (errorLocator[0].isEmpty()) {
                throw new WfsSoeException(owsCode, engMsg, l10nMsg, errorMsg[0], requestVersion);
            } else {
                throw new WfsSoeException(owsCode, engMsg, l10nMsg, errorMsg[0], errorLocator[0], requestVersion);
            }
        }
        
    }
}
