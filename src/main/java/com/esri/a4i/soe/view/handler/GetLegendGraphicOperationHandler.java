/*
 * Answers a WMS GetLegendGraphic request. The LAYER and STYLE lists are parsed, and a stored
 * custom legend image is returned if one exists. Otherwise the layer names and styles are
 * rewritten to WMS extension ids before forwarding. A single layer is forwarded in one request.
 * Several layers are forwarded one layer/style pair at a time, and the returned PNG images are
 * stacked vertically into one PNG by combineAndWrite.
 */
package com.esri.a4i.soe.view.handler;

import com.esri.a4i.soe.api.MessageUtil;
import com.esri.a4i.soe.api.SOEProcessContext;
import com.esri.a4i.soe.common.SOERequestContext;
import com.esri.a4i.soe.common.util.ResponseUtil;
import com.esri.a4i.soe.view.CustomLegendGraphic;
import com.esri.a4i.soe.view.SLDStyleContainer;
import com.esri.a4i.soe.view.ViewServiceOperation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * A template method for executing a GetLegendGraphic operation.
 */
public class GetLegendGraphicOperationHandler extends AbstractOperationHandler {


    /**
     * Execute the operation specified in the request.
     *
     * @param operation The ArcGIS operation.
     * @param requestContext The request context.
     * @param soeProcessContext The SOE Process Context
     */
    @Override
    public void execute(final ViewServiceOperation operation,
                        final SOERequestContext requestContext,
                        final SOEProcessContext soeProcessContext)
            throws Exception {

        // get parameters
        List<String> layers = MessageUtil.parseSeparatedItemsToList(requestContext.getRequestQueryParam("LAYER"), ',', false);
        List<String> styles = MessageUtil.parseSeparatedItemsToList(requestContext.getRequestQueryParam("STYLE"), ',', false);

        normalizeStylesList(layers, styles);

        // Only the first layer and the first style are used to look up a stored legend image for
        // the request language in the physical output directory.
        CustomLegendGraphic customLegendGraphic = new CustomLegendGraphic(layers.get(0), getCurrentRequestLanguage(), styles.get(0), getPhysicalOutputDirectory()); 
        // When a stored image exists it is written as the response, and none of the rewriting or
        // forwarding below happens.
        if (customLegendGraphic.isLegendGraphicExisting()) {
            writeResponse(customLegendGraphic.getImage(), requestContext, false);
            return;
        }

        // parse internal styles
        replaceParentLayerNamesAndStylesWithHiddenChildren(layers, styles);

        replaceNonDefinedStylesWithInspireDefault(layers, styles);

        // check for internal style definitions required by the requested layers and styles
        SLDStyleContainer requiredInternalStyles = checkForInternalStylesAndGetRequired(layers, styles);
        // If no internal styles are required, replace any unmatched STYLE parameter with the default style
        if (requiredInternalStyles.isEmpty()) {
            // The default-style substitution runs only when no internal SLD style is needed, so
            // requested internal styles are left in place for the SLD check.
            styles = replaceUnmatchedStylesWithDefault(styles);
        }

        // From here on the layer list holds WMS extension ids, which the forwarded LAYER values
        // carry.
        replaceInspireLayerNamesWithWMSExtensionIdsNoEncode(layers);

        // With several layers, each layer/style pair is forwarded separately and its legend is
        // read as its own PNG; styles is indexed in step with layers.
        if (layers.size() > 1) {
            // collect a legend image for every individual layer

            List<BufferedImage> legendImages = new ArrayList<BufferedImage>();
            // create png reader
            ImageReader pngReader = ImageIO.getImageReadersByFormatName("png").next();
            // One PNG reader is reused for every layer and is disposed in the finally block even
            // if forwarding or decoding throws.
            try {
                for (int i = 0; i < layers.size(); i++) {
                    // execute request for single layer/style pair,
                    // translate to BufferedImage
                    Map<String, String> params = requestContext.getRequestQueryParams();
                    String layer = layers.get(i);
                    String style = styles.get(i);
                    params.put("LAYER", layer);
                    params.put("STYLE", style);

                    // The SLD parameters are checked for each pair, using the same set of required
                    // internal styles for every layer.
                    checkSLDandSLDBodyParameters(requestContext, params, requiredInternalStyles);

                    InMemoryBinaryResponse wmsExtResponse = forwardToWMSExtension(params);

                    // below textual error response (with OK-Status) and incorrect content types
                    // are checked

                    if (!"image/png".equals(wmsExtResponse.getContentType())) {
                        // don't combine error responses, just leave.
                        writeResponse(wmsExtResponse, requestContext, false);
                        // delete element which might have been set before
                        legendImages.clear();
                        // Emptying the list and leaving the loop makes the error response the
                        // whole answer, so no partial combined image is written.
                        break;
                    }

                    // Only the first image in the returned PNG data (index 0) is decoded.
                    ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(wmsExtResponse.getBytes()));
                    try {
                        pngReader.setInput(iis);
                        BufferedImage legendImage = pngReader.read(0);
                        legendImages.add(legendImage);
                    }
                    finally {
                        iis.close();
                    }
                }
            }
            finally {
                pngReader.dispose();
            }

            // The list is non-empty only when every layer returned a PNG, because any other
            // content type clears it and ends the loop.
            if (legendImages.size() > 0) {
                combineAndWrite(legendImages, requestContext, soeProcessContext);
            }
        }
        else {
            // A single layer is sent in one request with the rewritten LAYER and STYLE values
            // joined by commas, and the extension's response is passed through whatever its
            // content type.
            Map<String, String> params = requestContext.getRequestQueryParams();
            params.put("LAYER", MessageUtil.toSeparatedItems(layers, ','));
            params.put("STYLE", MessageUtil.toSeparatedItems(styles, ','));

            checkSLDandSLDBodyParameters(requestContext, params, requiredInternalStyles);

            InMemoryBinaryResponse wmsExtResponse = forwardToWMSExtension(params);
            writeResponse(wmsExtResponse, requestContext, false);
        }

    }

    /**
     * Gets the physical output directory
     *
     * @return The output directory
     */
    private String getPhysicalOutputDirectory() {
    	return getSOEProcessContext().getPhysicalOutputDirectory();
    }
    
    /**
     * Gets the current request language
     *
     * @return The request language
     */
    private String getCurrentRequestLanguage() {
    	return getInspireDomainInformation().getCurrentRequestLanguage();
    }
    
    /**
     * Stacks the legends from top to bottom, aligned left: the canvas is as wide as the widest
     * image and as tall as all heights added together. For images of 100x20 and 80x30 the result
     * is 100x50, with the second image drawn at y = 20.
     */
    private void combineAndWrite(List<BufferedImage> legendImages, SOERequestContext requestContext, SOEProcessContext soeProcessContext) {
        // create new image
        int width = 0;
        int height = 0;

        for (BufferedImage img : legendImages) {
            width = Math.max(img.getWidth(), width);
            height += img.getHeight();
        }

        // The canvas has no alpha channel, so it is filled white first and any transparent legend
        // pixels come out white.
        BufferedImage combinedImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = combinedImg.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);

        int yPos = 0;
        for (BufferedImage img : legendImages) {
            g.drawImage(img, 0, yPos, null);
            yPos += img.getHeight();
        }

        // create png writer
        ImageWriter pngWriter = ImageIO.getImageWritersByFormatName("png").next();
        // set response headers
        requestContext.setResponseHeaders(ResponseUtil.createResponseHeaders("Content-Type", "image/png"));
        // write response, define output stream
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream ios = null;
        try {
            // If creating the output stream fails, the error is only printed and ios stays null.
            ios = ImageIO.createImageOutputStream(out);
            pngWriter.setOutput(ios);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Closing ios before reading out makes sure the written bytes have reached the byte
            // array. Setting ios to null afterwards keeps the finally block from closing it a
            // second time.
            pngWriter.write(combinedImg);
            if (ios != null) {
                ios.close();
                ios = null;
            }
            requestContext.setResponse(out.toByteArray());
        }
        catch (IOException e) {
            // If writing fails, the error is printed and no response body is set.
            e.printStackTrace();
        }
        finally {
            // The writer is disposed, and a stream that is still open is closed, on every path.
            pngWriter.dispose();
            if (ios != null) {
                try {
                    ios.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
