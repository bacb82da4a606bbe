/*
 * Serves a legend-graphic request by first looking for a prepared legend image for the first
 * requested layer and style, and returning it directly if one exists. Otherwise it rewrites the
 * layer and style lists, forwards one request per layer to the WMS extension, and, when there are
 * several layers, stacks the returned PNG images into one PNG. A non-PNG reply from the WMS
 * extension is passed through to the client unchanged.
 */
package com.esri.a4i.ifc.soe.view.handler;

import com.esri.a4i.ifc.soe.api.Callback;
import com.esri.a4i.ifc.soe.api.MessageUtil;
import com.esri.a4i.ifc.soe.api.Request;
import com.esri.a4i.ifc.soe.api.Response;
import com.esri.a4i.ifc.soe.common.ResponseUtil;
import com.esri.a4i.ifc.soe.view.CustomLegendGraphic;
import com.esri.a4i.ifc.soe.view.Operation;
import com.esri.a4i.ifc.soe.view.SLDStyleContainer;
import com.esri.arcgis.server.IServerObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Handler class for GetLegendGraphic operation. It takes information about
 * required layers and styles from the request and builds legend image for each
 * one of them by forwarding separate GetLegendGraphic requests to the WMS
 * extension. If layers and styles count in the request is greater than one,
 * collected PNG legend images are combined together in the PNG image before
 * sending response back to the client.
 */
public class GetLegendGraphicOperationHandler extends AbstractOperationHandler {

    /**
     * Reads LAYER and STYLE, not LAYERS and STYLES, so each list normally starts with one entry,
     * and index 0 must exist or the lookup below throws.
     */
    @Override
    public void execute(Operation operation, Request request, Response response) throws Exception {
        List<String> layers = MessageUtil.parseSeparatedItemsToList(request.getRequestQueryParam("LAYER"), ',', false);
        List<String> styles = MessageUtil.parseSeparatedItemsToList(request.getRequestQueryParam("STYLE"), ',', false);
        normalizeStylesList(layers, styles);
        
        // The configuration and type names of the server object, together with the language and
        // the output directory, identify where a prepared legend image is looked up.
        IServerObject serverObject = (IServerObject)getSOEProcessContext().getServerObject();
        
        CustomLegendGraphic customLegendGraphic = new CustomLegendGraphic(layers.get(0),  
                getCurrentRequestLanguage(), styles.get(0), 
                new File(getPhysicalOutputDirectory()),
                serverObject.getConfigurationName(),
                serverObject.getTypeName());
    
        // The check uses only the first layer and style as requested, before any parent layer is
        // expanded, so a prepared image wins over all forwarding.
        if (customLegendGraphic.isLegendGraphicExisting()) {
            writeResponse(customLegendGraphic.getImage(), response);
            return;
        }
        
        // These rewrites run only when no prepared image exists, and they can change the list
        // sizes, because a parent layer may become several hidden children.
        replaceParentLayerNamesAndStylesWithHiddenChildren(layers, styles);
        replaceNonDefinedStylesWithInspireDefault(layers, styles);

        // The internal styles are collected while the lists still hold the names from the
        // service's own naming, before they are replaced by WMS extension ids.
        SLDStyleContainer requiredInternalStyles = checkForInternalStylesAndGetRequired(layers, styles);
        replaceInspireLayerNamesWithWMSExtensionIds(layers);
        
        // The size is checked after expansion, so one requested parent layer can still produce a
        // combined image with several parts.
        if (layers.size() > 1) {
            List<BufferedImage> legendImages = new ArrayList<BufferedImage>();
            // One PNG reader is reused for every layer and is disposed once in the finally block,
            // even when a forward or a read throws.
            ImageReader pngReader = ImageIO.getImageReadersByFormatName("png").next();
            try {
                for (int i = 0; i < layers.size(); ++i) {
                    Map<String, String> params = request.getRequestQueryParams();
                    String layer = layers.get(i);
                    String style = styles.get(i);
                    // LAYER and STYLE are overwritten on each pass, so each forwarded request
                    // carries exactly one layer and style pair, and styles.get(i) needs styles to
                    // be at least as long as layers.
                    params.put("LAYER", layer);
                    params.put("STYLE", style);
                    checkSLDandSLDBodyParameters(request, params, requiredInternalStyles);
                    InMemoryBinaryResponse wmsExtResponse = forwardToWMSExtension(params);
                    
                    // Any other content type ends the whole operation: that reply goes to the
                    // client as is, and clearing the list stops the combining step below.
                    if (!"image/png".equals(wmsExtResponse.getContentType())) {
                        writeResponse(wmsExtResponse, response);
                        legendImages.clear();
                        break;
                    }

                    ImageInputStream pngInput = ImageIO.createImageInputStream(new ByteArrayInputStream(wmsExtResponse.getBytes()));
                    pngReader.setInput(pngInput);
                    BufferedImage legendImage;
                    try {
                        // Only the first image in the stream is read.
                        legendImage = pngReader.read(0);
                    } finally {
                        pngInput.close();
                    }
                    legendImages.add(legendImage);
                }
            } finally {
                pngReader.dispose();
            }
            
            // An empty list here means a non-PNG reply was already written, because a loop that
            // completes adds one image for each of its two or more layers.
            if (legendImages.size() > 0) {
                combineAndWrite(legendImages, response);
            }
        } else {
            // With exactly one layer, the rewritten lists are joined back into the query and the
            // WMS reply is written unchanged, with no PNG decoding.
            Map<String, String> params = request.getRequestQueryParams();
            params.put("LAYER", MessageUtil.toSeparatedItems(layers, ','));
            params.put("STYLE", MessageUtil.toSeparatedItems(styles, ','));
            checkSLDandSLDBodyParameters(request, params, requiredInternalStyles);
            InMemoryBinaryResponse wmsExtResponse = forwardToWMSExtension(params);
            writeResponse(wmsExtResponse, response);
        }
    }
    
    private String getPhysicalOutputDirectory() {
        return getSOEProcessContext().getPhysicalOutputDirectory();
    }
    
    private String getCurrentRequestLanguage() {
        return getInspireDomainInformation().getCurrentRequestLanguage();
    }
    
    /**
     * Stacks the legends vertically: the width is the widest image and the height is the sum of
     * all heights. For example, images of 100x20 and 80x30 give a 100x50 canvas, with the second
     * image drawn at y=20.
     */
    private void combineAndWrite(List<BufferedImage> legendImages, Response response) {
        int width = 0;
        int height = 0;
        for (BufferedImage img : legendImages) {
            width = Math.max(img.getWidth(), width);
            height += img.getHeight();
        }
        
        // The RGB type has no alpha, so the white fill shows through transparent pixels and fills
        // the space to the right of narrower legends.
        final BufferedImage combinedImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = combinedImg.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        int yPos = 0;
        for (BufferedImage img : legendImages) {
            g.drawImage(img, 0, yPos, null);
            yPos += img.getHeight();
        }
        
        final ImageWriter pngWriter = ImageIO.getImageWritersByFormatName("png").next();
        // The content type is set before the body is streamed.
        response.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type", "image/png"));
        ResponseUtil.doWithOutputStream(response.getResponseOutputStream(), new Callback<OutputStream>() {
            @Override public void doWith(OutputStream out) throws Exception {
                ImageOutputStream pngOutput = ImageIO.createImageOutputStream(out);
                pngWriter.setOutput(pngOutput);
                try {
                    pngWriter.write(combinedImg);
                } finally {
                    // The writer is single use here: it is disposed after this one write, even if
                    // the write fails.
                    pngOutput.close();
                    pngWriter.dispose();
                }
            }
        });
    }
}
