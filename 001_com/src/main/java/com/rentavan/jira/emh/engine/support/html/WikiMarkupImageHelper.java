/*
 * Converts an HTML image into Jira wiki-markup image text and works out the size attributes to
 * attach to it. getImageAttributes produces a comma-separated attribute list: first from the tag's
 * inline style, then from its width/height attributes, then from the configured default. That
 * string is what outputImageMarkup expects as its imageAttributes argument. getPixelCount is the
 * shared filter that turns a CSS or HTML size into a bare integer, or rejects it.
 */
package com.rentavan.jira.emh.engine.support.html;

import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;

import java.io.IOException;
import java.io.StringWriter;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class WikiMarkupImageHelper {

	/**
	 * Decides whether tag-provided sizes are considered at all, and supplies the fallback
	 * attribute string used when they yield nothing.
	 */
	private final IJEMHRuntimeConfig fConfig;
	private final Category LOG = Logger.getLogger(WikiMarkupImageHelper.class);

	public WikiMarkupImageHelper(IJEMHRuntimeConfig config) {
		this.fConfig = config;
	}
	
	/**
	 * Writes out Jira Markup for the image
	 * @param handling Image handling settings
	 * @param imageAttributes Jira Markdown attribute list CSV
	 * @param basename Attached file base name
	 * @param isAttached True if image will be displayed as attachment
	 * @param inLink True if image will be inserted in HTML link
	 * @return Markdown String representation
	 * @throws IOException
	 */
	public String outputImageMarkup(IJEMHDataTypes.HtmlImageHandling handling, String imageAttributes, String basename, boolean isAttached, boolean inLink) throws IOException {
		// handling must be non-null, since each branch calls handling.equals on it.
		StringWriter output = new StringWriter();

        // Outside a link a leading space keeps the markup from running into the preceding text;
        // inside a link it would become part of the link content.
        if (!inLink) {
            output.write(" ");
        }

        // Unattached images always take this branch, whatever the handling, so a remote image
        // never becomes a thumbnail or a "See attached" note. Example: basename "a.png",
        // attributes "width=10,height=20", not in a link gives " !a.png|width=10,height=20! ".
        if (handling.equals(IJEMHDataTypes.HtmlImageHandling.fullSize) || !isAttached) {
            /* Show full images in the page body. Remote images are also shown here */
            output.write("!");
            output.write(basename);
            if(imageAttributes != null && !imageAttributes.isEmpty())
                output.write("|" +imageAttributes);
            // The trailing space separates the closing "!" from whatever text follows.
            output.write("! ");
        } else if (handling.equals(IJEMHDataTypes.HtmlImageHandling.thumbnail)) {
            /* Thumbnails are only valid for attachments */
            output.write("!" + basename + "|thumbnail");
            if (imageAttributes != null && !imageAttributes.isEmpty())
                output.write(", " +imageAttributes);
            output.write("! ");
        } else if (handling.equals(IJEMHDataTypes.HtmlImageHandling.seeAttached)) {
            // A handling value that matches none of the three branches writes nothing here, so the
            // result is only the optional leading space.
            output.write("(See attached: " + basename + ")");
        }
		
		return output.toString();
	}

	/**
	 * Returns string with attributes to be applied for HTML image tag
	 * @param imageAttributSet Set of attributes extracted from image tags
	 * @return CSV list of attributes
	 */
    public String getImageAttributes(MutableAttributeSet imageAttributSet) {

        // Stays empty until a source yields both a width and a height, so each later step can test
        // emptiness to decide whether to run.
        StringBuilder attributesToApply = new StringBuilder();
        
        if (fConfig.isUseProvidedHtmlImageAttributes()) {
            /*Check of style attributes within Image tag*/
            if (imageAttributSet.getAttribute(HTML.Attribute.STYLE) != null) {
                String style = imageAttributSet.getAttribute(HTML.Attribute.STYLE).toString();
                // Example: "Width: 100px; height:50px; color:red" gives "width=100,height=50". The
                // key is lowercased, and colour is ignored because only width and height are kept.
                String[] styleAttributes = style.split(";");
                StringBuilder extractedStyleAttributes = new StringBuilder();
                for (String singleStyleValue : styleAttributes) {
                    String[] styleKeyValuePair = singleStyleValue.split(":");

                    // Fragments without a colon, such as the empty piece after a trailing ";", are
                    // skipped. Text after a second colon is dropped.
                    if(styleKeyValuePair.length > 1){
                        String styleKey = styleKeyValuePair[0].trim().toLowerCase();
                        String styleValue = styleKeyValuePair[1].trim();

                        if (styleKey.equals(HTML.Attribute.WIDTH.toString()) || styleKey.equals(HTML.Attribute.HEIGHT.toString())) {
                            LOG.debug("Validating [" + styleKey + "] attribute extracted from Image tag");
                            String styleValuePXCount = getPixelCount(styleValue);
                            if (styleValuePXCount != null) {
                                // The comma is added only between entries, so there is no leading
                                // separator.
                                if (!extractedStyleAttributes.toString().trim().isEmpty()) {
                                    extractedStyleAttributes.append(",");
                                }
                                extractedStyleAttributes.append(styleKey + "=" + styleValuePXCount);
                            }
                        }
                    }
                }
                
                // A style giving only one dimension is discarded entirely, so markup never carries
                // half a size and the plain tag attributes get a chance instead.
                if(!extractedStyleAttributes.toString().trim().isEmpty() &&
                     extractedStyleAttributes.toString().contains(HTML.Attribute.WIDTH.toString()) &&
                     extractedStyleAttributes.toString().contains(HTML.Attribute.HEIGHT.toString())){
                    attributesToApply.append(extractedStyleAttributes.toString());
                }
            }

            // Reached only when the style gave no usable pair. The same both-dimensions rule is
            // applied again below.
            if (attributesToApply.toString().trim().isEmpty()) {
                /*Check of attributes within Image tag - HEIGHT and WIDTH in PX*/
                StringBuilder extractedAttributes = new StringBuilder();
                if (imageAttributSet.getAttribute(HTML.Attribute.WIDTH) != null) {
                    LOG.debug("Validating [" + HTML.Attribute.WIDTH + "] attribute extracted from Image tag");
                    // The value is run through getPixelCount, so width="80%" is rejected while
                    // width="120" and width="120px" both become "120".
                    String attrValuePXCount = imageAttributSet.getAttribute(HTML.Attribute.WIDTH).toString() != null ?
                            getPixelCount(imageAttributSet.getAttribute(HTML.Attribute.WIDTH).toString()) : null;
                    if (attrValuePXCount != null) {
                        extractedAttributes.append(extractedAttributes.toString().trim().isEmpty() ? "" : ",");
                        extractedAttributes.append(HTML.Attribute.WIDTH + "=" + attrValuePXCount);
                    }
                }
                if (imageAttributSet.getAttribute(HTML.Attribute.HEIGHT) != null) {
                    LOG.debug("Validating [" + HTML.Attribute.HEIGHT + "] attribute extracted from Image tag");
                    String attrValuePXCount = imageAttributSet.getAttribute(HTML.Attribute.HEIGHT).toString() != null ?
                            getPixelCount(imageAttributSet.getAttribute(HTML.Attribute.HEIGHT).toString()) : null;
                    if (attrValuePXCount != null) {
                        extractedAttributes.append(extractedAttributes.toString().trim().isEmpty() ? "" : ",");
                        extractedAttributes.append(HTML.Attribute.HEIGHT + "=" + attrValuePXCount);
                    }
                }

                if(!extractedAttributes.toString().trim().isEmpty() &&
                     extractedAttributes.toString().contains(HTML.Attribute.WIDTH.toString()) &&
                     extractedAttributes.toString().contains(HTML.Attribute.HEIGHT.toString())){
                    attributesToApply.append(extractedAttributes.toString());
                }
            }
        }

        // The configured default applies both when tag-provided sizes are switched off and when
        // they yielded no usable pair. A null default gives an empty result.
        if (attributesToApply.toString().trim().isEmpty()) {
            /* Finally, check if defined default image attributes are available*/
            attributesToApply.append(fConfig.getHtmlImageAttributes() != null ? fConfig.getHtmlImageAttributes() : "");
        }

        return attributesToApply.toString();
    }

	/**
	 * Returns the integer before the first "px" (in any case) as a normalised string, or null if
	 * the value cannot be parsed.
	 */
	private String getPixelCount(String attribute) {
		String pixelCount = null;
        if (attribute != null && !attribute.isEmpty()) {
            int pxIndex = attribute.toLowerCase().indexOf("px");
			String clearedAttr;
        	if (pxIndex > -1) {
            	// Only the text before "px" is kept. Example: "100px" gives "100", "007PX" gives
            	// "7", and "100 px" leaves "100 ", which fails because parseInt does not trim.
            	clearedAttr= attribute.substring(0, pxIndex);
			} else
				clearedAttr = attribute;

			try {
                // Decimals such as "12.5" and out-of-range values throw here and end as null.
                // Negative integers parse.
                int pxValue = Integer.parseInt(clearedAttr);
                pixelCount = String.valueOf(pxValue);
            } catch (NumberFormatException nfe) {
                LOG.debug("Attribute value [" + attribute + "] could not be converted "
                        + "to Jira Markdown and will not be applied");
                pixelCount = null;
            }
        }
		return pixelCount;
	}
}
