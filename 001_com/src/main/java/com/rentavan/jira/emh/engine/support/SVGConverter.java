package com.rentavan.jira.emh.engine.support;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.log4j.Logger;

/**
 * 
 * SVG Converter. Performs the conversion of an SVG payload to a JPEG.
 * 
 *
 */
public class SVGConverter {
	private static final Logger LOG = Logger.getLogger(SVGConverter.class);
	
	private SVGConverter(){
		throw new IllegalStateException("Utility class");
	}
	
	/**
	 * Convert a String based SVG into a JPEG image.
	 * 
	 * @param payload		The string-based SVG
	 * @param width			The width of the image to generate
	 * @param height		The height of the image to generate
	 * @return				The bytes of the resulting converted image, or null on failure
	 */
	public static byte[] convertSvgToPng(final String payload, float width, float height) 
	{
		// The returned bytes are JPEG encoded, as produced by JPEGTranscoder.
		final JPEGTranscoder transcoder = new JPEGTranscoder();
		ByteArrayOutputStream ostream;
		TranscoderInput input;
		byte[] data = null;

		// The caller's context class loader is saved here so that the finally block restores it,
		// even when transcoding throws.
		final ClassLoader origCl = Thread.currentThread().getContextClassLoader();
		
		try {
				    ostream = new ByteArrayOutputStream();

					// Batik's own loader is made current so that the named Xerces parser class is
					// resolved from it while transcoding.
					Thread.currentThread().setContextClassLoader(transcoder.getClass().getClassLoader());
					transcoder.addTranscodingHint(JPEGTranscoder.KEY_XML_PARSER_CLASSNAME,
							"org.apache.xerces.parsers.SAXParser");
					// 1.0 is the highest JPEG quality setting.
					transcoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, Float.valueOf(1.0f));
					transcoder.addTranscodingHint(JPEGTranscoder.KEY_WIDTH,width);
					transcoder.addTranscodingHint(JPEGTranscoder.KEY_HEIGHT, height);
					input = new TranscoderInput(new StringReader(payload));

					TranscoderOutput output = new TranscoderOutput(ostream);
					// Perform the transformation and write the results to the output stream
					transcoder.transcode(input, output);

					// Only reached on success. On any exception data stays null, so callers must
					// handle a null result.
					data = ostream.toByteArray();					

				
		} catch (Exception e) {
			LOG.error("Unable to generate PNG from SVG, problem locating XML Parser: "
					+ e.getLocalizedMessage(), e);			
		}finally{
			Thread.currentThread().setContextClassLoader(origCl);
		}
		
		return data;
	}
}
