/*
 * Decides whether an uploaded PNG carries Jira's system image tag. It reads the image with an
 * ImageIO reader for the given MIME type and walks the PNG native metadata tree to the first tEXt
 * entry. The keyword must be "jira-system-image-type" and the value one of avatar, icon or logo,
 * all compared ignoring case. Types other than image/png and image/x-png return false without
 * reading the stream.
 */
package com.rentavan.jira.emh.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Detects PNG avatars that carry Jira's system image type tag in their tEXt metadata.
 */
@Component
public class DefaultJEMHAvatarHashManager implements IJEMHAvatarHashManager {

    private static final Logger LOG = Logger.getLogger(DefaultJEMHAvatarHashManager.class);

    private static final String TEXT_NODE_NAME = "tEXt";
    private static final String TEXT_ENTRY_NODE_NAME = "tEXtEntry";
    private static final String ATTRIBUTE_KEYWORD = "keyword";
    private static final String ATTRIBUTE_VALUE = "value";
    private static final String EXPECTED_NODE_VALUE_AVATAR = "avatar";
    private static final String EXPECTED_NODE_VALUE_ICON = "icon";
    private static final String EXPECTED_NODE_VALUE_LOGO = "logo";
    private static final String EXPECTED_NODE_VALUE_JIRA = "jira-system-image-type";

    /**
     * Only the first tEXtEntry under the first tEXt node is checked, so a tag held in a later text
     * entry is not found.
     */
    private boolean isTaggedByJira(final InputStream inputStream, final String mimeType) {
        boolean ret = false;
        if (!mimeType.equalsIgnoreCase("image/png") && !mimeType.equalsIgnoreCase("image/x-png")) {
            return false;
        }
        ImageReader reader = null;
        // The image stream wrapper is closed by try-with-resources, and the reader is disposed in
        // finally, whether the check succeeds or fails.
        try (final ImageInputStream imageInputStream = ImageIO.createImageInputStream(inputStream)) {

            final Iterator<ImageReader> readers = ImageIO.getImageReadersByMIMEType(mimeType);
            reader = readers.next();


            // Metadata must be kept, or the tEXt chunk would not reach the tree read below.
            reader.setInput(imageInputStream, true, /* ignoreMetadata */false);
            final IIOImage image = reader.readAll(0, reader.getDefaultReadParam());
            final IIOMetadata metadata = image.getMetadata();
            // Asks for the PNG native metadata format, which is the one that exposes tEXt nodes by
            // these names.
            final Node root = metadata.getAsTree("javax_imageio_png_1.0");
            final Node textNode = findChildNode(TEXT_NODE_NAME, root);
            if (null != textNode) {
                final Node textEntry = findChildNode(TEXT_ENTRY_NODE_NAME, textNode);
                if (null != textEntry) {
                    final NamedNodeMap attributes = textEntry.getAttributes();
                    final Node keyword = attributes.getNamedItem(ATTRIBUTE_KEYWORD);
                    final Node value = attributes.getNamedItem(ATTRIBUTE_VALUE);
                    final boolean hasExpectedValue = value.getNodeValue().equalsIgnoreCase(EXPECTED_NODE_VALUE_AVATAR) ||
                            value.getNodeValue().equalsIgnoreCase(EXPECTED_NODE_VALUE_ICON) ||
                            value.getNodeValue().equalsIgnoreCase(EXPECTED_NODE_VALUE_LOGO);
                    if (keyword.getNodeValue().equalsIgnoreCase(EXPECTED_NODE_VALUE_JIRA) && hasExpectedValue) {
                        ret = true;
                    }
                }
            }
        } catch (final IOException e) {
            // Read failures are logged and give false, so an unreadable image never counts as
            // tagged.
            LOG.error("Exception checking if avatar is from Jira", e);
        } finally {
            if (reader != null) {
                reader.dispose();
            }
        }
        return ret;
    }

    /**
     * Returns the first direct child with the given name, or null; grandchildren and deeper nodes
     * are not searched.
     */
    private Node findChildNode(final String nodeName, final Node parent) {
        Node result = null;
        final NodeList childNodes = parent.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            final Node node = childNodes.item(i);
            if (nodeName.equals(node.getNodeName())) {
                result = node;
                break;
            }
        }
        return result;
    }


    /**
     * Public entry point that only delegates to the private check.
     */
    @Override
    public boolean isTaggedJiraAvatar(final InputStream in, final String mimeType) {
        return isTaggedByJira(in, mimeType);
    }
}
