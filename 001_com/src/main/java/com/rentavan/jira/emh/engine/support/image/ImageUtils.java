/*
 * Reads the pixel size of inline email images and writes it into the matching img tags of the HTML
 * body. The populateDimensionMap overloads fill a caller-owned map from content id to Dimension,
 * one from a MIME body part and one from a saved file. injectImageDimensions must run after that,
 * because it only looks up entries already in the map. Unreadable images are stored as null and
 * later skipped.
 */
package com.rentavan.jira.emh.engine.support.image;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.mail.BodyPart;
import javax.mail.MessagingException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ImageUtils {
    protected static final Logger LOG = Logger.getLogger(ImageUtils.class);

    private ImageUtils(){
        throw new IllegalStateException("Utility class");
    }

    private static Dimension readDimensions(ImageInputStream in) throws IOException {
        Dimension dimension = null;
        // Only the first reader ImageIO offers is tried, and only image index 0 is measured. The
        // reader is disposed even if reading fails.
        Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
        if (readers.hasNext()) {
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                dimension = new Dimension(reader.getWidth(0), reader.getHeight(0));
            } finally {
                reader.dispose();
            }
        }
        // A missing reader is turned into an IOException, so callers see a single failure type for
        // "not an image".
        if (dimension == null) {
            throw new IOException("Dimension is null file is not an image");
        }
        return dimension;
    }

    /**
     * Get the dimension of an image with certain inputstream
     * @param is the input stream of a certain image
     * @return the dimension of the image, or null if it cannot be read
     */
    private static Dimension getImageDimensions(InputStream is) {
        Dimension dimension = null;
        // ImageIO raises IllegalArgumentException for a null stream, so it is caught together with
        // IOException, and both yield null instead of propagating.
        try (ImageInputStream iis = ImageIO.createImageInputStream(is)) {
            dimension = readDimensions(iis);
        } catch (IllegalArgumentException | IOException e) {
            LOG.info(e);
        }
        return dimension;
    }

    /**
     * @param bodypart the body part within the email
     * @param dimensionMap the mapping between content id and image dimension
     * @param contentId the content id of the image within the email
     */
    public static void populateDimensionMap(BodyPart bodypart, Map<String, Dimension> dimensionMap, String contentId) {
        try (InputStream is = bodypart.getInputStream()) {
            // The result may be null for a non-image part. It is still stored, so the key counts
            // as present for the file overload.
            dimensionMap.put(contentId, ImageUtils.getImageDimensions(is));
        } catch (IOException | MessagingException e) {
            LOG.error("Body part cannot be converted to input stream", e);
        }
    }

    public static void populateDimensionMap(File file, Map<String, Dimension> dimensionMap, String contentId) {
        /*
        Populate the dimensionMap with data in the form of
        (content id, image dimension)
        if the image is sent as an attachment and the image is not a part of the
        content
         */
        if (file != null && file.exists() && !dimensionMap.containsKey(contentId)) {
            try (InputStream is = FileUtils.openInputStream(file)){
                dimensionMap.put(contentId, ImageUtils.getImageDimensions(is));
            } catch (IOException e) {
                LOG.error("Exception while getting file input stream", e);
            }
        } else {
            // Reached for a null or missing file and also when the content id is already mapped.
            // An entry from the body part is therefore never overwritten by a file.
            LOG.warn("File cannot be found for attachment with cid: " + contentId);
        }
    }

    public static String injectImageDimensions(String htmlContent, Map<String, Dimension> dimensionMap) {
        String contentAfterJsoup;
        // An empty map returns the input untouched without parsing. Otherwise Jsoup re-serialises
        // the whole document, which can add html, head and body wrappers.
        if (dimensionMap.size() > 0) {
            Document doc = Jsoup.parse(htmlContent);
            Elements images = doc.select("img");
            if (!images.isEmpty()) {
                handleImageElements(dimensionMap, images);
            }
            contentAfterJsoup = doc.html();
            // If serialisation comes back empty, the original HTML is returned, so content is
            // never blanked.
            if (!contentAfterJsoup.isEmpty()) {
                return contentAfterJsoup;
            }
        }
        return htmlContent;
    }

    private static void handleImageElements(Map<String, Dimension> dimensionMap, Elements images) {
        for (Element element : images) {
            String cid = element.attr("src");
            if (!cid.isEmpty() && cid.startsWith("cid:")) {
                // Tags missing either dimension get both set from the map. A tag that already has
                // both keeps its own values.
                if (element.attr("height").isEmpty() || element.attr("width").isEmpty()) {
                    // Content-ID headers are often stored with angle brackets. Example: src
                    // "cid:img1@x" is looked up as "<img1@x>" first, then as "img1@x".
                    String cidBrackets = "<" + cid.substring(4) + ">";
                    String cidNoBrackets = cid.substring(4);
                    if (dimensionMap.containsKey(cidBrackets)) {
                        Dimension dimension = dimensionMap.get(cidBrackets);
                        addImgDimToElem(element, dimension);
                    } else if (dimensionMap.containsKey(cidNoBrackets)) {
                        Dimension dimension = dimensionMap.get(cidNoBrackets);
                        addImgDimToElem(element, dimension);
                    }
                }
            }
        }
    }

    private static void addImgDimToElem(Element element, Dimension dimension) {
        // Null marks an image that could not be read, so the tag is left unchanged.
        if (dimension == null) {
            return;
        }
        String height = String.valueOf(dimension.height);
        String width = String.valueOf(dimension.width);
        // A zero in either dimension leaves the tag untouched rather than writing a size that
        // would hide the image.
        if (!height.equals("0") && !width.equals("0")) {
            element.attr("height", height);
            element.attr("width", width);
        }
    }
}
