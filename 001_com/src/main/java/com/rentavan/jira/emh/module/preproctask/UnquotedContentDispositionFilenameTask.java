package com.rentavan.jira.emh.module.preproctask;

import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.preproctask.EmailHeaderUtil;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Sometimes a mail client might send an invalid (un-parseable) multi-part content disposition line like
 * so:
 * 
 * 	--94eb2c12d32fc2114e050a17303d
    Content-Type: text/plain; charset=UTF-8
    Content-Transfer-Encoding: quoted-printable

    a test from mail with attachment


    --94eb2c12d32fc2114e050a17303d
    Content-Type: text/plain; charset=US-ASCII; name=testfile.txt
    Content-Disposition: attachment; filename=testfile.txt
    Content-Transfer-Encoding: base64
    X-Attachment-Id: cb5db2de0a919856bd71
    Content-ID: <cb5db2de0a919856bd71>
    
    dGVzdAo=
    --094eb2c12d32fc2C0ec05004e1d3d--
 * 
 * This task fixes the mal-formed Content-Disposition header field:
 * 
 * 			Content-Disposition: attachment; filename=Filename With Spaces.pdf
 * 
 * ...to be correctly quoted
 * 
 * 			Content-Disposition: attachment; filename="Filename With Spaces.pdf"
 *
 * 
 */
public class UnquotedContentDispositionFilenameTask extends AbstractMailHeaderPreProcTask {

	private static final Logger LOG = Logger.getLogger(UnquotedContentDispositionFilenameTask.class);

	public static final String KEY = "jemh-mh-content-disposition-unquoted-filename-task";

	private static final String FILENAME = "filename";

	@Override
	public boolean isFilterPostProccessedMail() {
		return true;
	}

	@Override
	public Set<String> getHeadersHandled() {
		Set<String> handled = new HashSet<String>();
		handled.add("Content-Disposition");
		return handled;
	}

	/**
	 * Empty: this task rewrites the whole content in filterPostProcessedMail instead.
	 */
	@Override
	public void filterHeaders(List<PreProcHeaderBean> headerBeans,
			byte[] mailContent, int profileId) {
	}

	@Override
	public boolean filterPostProcessedMail(EmailHeaderUtil emu, String content) {

		boolean changed = false;

		StringBuilder out = new StringBuilder();

		// readLine drops line terminators and lines are rejoined with "\n", so a rewritten body
		// uses LF endings.
		LineNumberReader lnr = new LineNumberReader(new StringReader(content));
		String line = null;
		try {
			while ((line = lnr.readLine()) != null) {
				if (line.toLowerCase().startsWith("content-disposition:")) {

					StringBuilder disposition = new StringBuilder();
					disposition.append(line);

					// The next line is peeked and reset back, so it is still read on the following
					// pass unless it is joined below. Reading 150 or more chars before reset may make reset fail. The
					// IOException then ends the scan and the body stays unchanged.
					int readAheadMark = 150;
					lnr.mark(readAheadMark);
					String nextLine = lnr.readLine();
					lnr.reset();

					// The continuation is joined with no separator, and only when it holds
					// lower-case "filename".
					if (nextLine != null && nextLine.contains(FILENAME)) {
						disposition.append(nextLine).append("\n");
						lnr.readLine();
					} else {
						disposition.append("\n");
					}

					String dispHeader = disposition.toString().trim();

					// changed is set only when fixupDispositionHeader alters the header. The body
					// is then rewritten.
					if (dispHeader.toLowerCase().contains(FILENAME)) {
						String fixed = fixupDispositionHeader(dispHeader);
						out.append(fixed).append("\n");
						if (!fixed.equals(dispHeader)) {
							changed = true;
						}
					} else {
						out.append(disposition.toString()).append("\n");
					}

				} else {
					out.append(line).append("\n");
				}
			}

			if (changed) {
				// The body is only replaced when a header was fixed, and it is trimmed.
				emu.setUpdatedBody(out.toString().trim());
			}

		} catch (IOException e) {
			LOG.error("IOException during init(): " + e.getLocalizedMessage(), e);
		}

		return changed;
	}

	/*
	 * Checks if the Content-Disposition header contains an unquoted filename - quotes it if so
	 */
	private String fixupDispositionHeader(String disposition) {

		String ret = disposition;

		// find filename index start, store before+filename substring
		int filenameIdx = disposition.toLowerCase().indexOf(FILENAME);

		// The first "filename" wins, so "filename*=" is found too and then left alone by the '='
		// check.
		if (filenameIdx != -1) {

			StringBuilder filenameBuffer = new StringBuilder();
			// start i at end of 'filename' word
			for (int i = filenameIdx + FILENAME.length(); i < disposition.length(); i++) {

				char ch = disposition.charAt(i);

				// The value runs to the next newline, tab, ';' or end, so spaces stay in the
				// name.
				if (ch == '\n' || ch == '\t' || ch == ';') {
					break;
				}
				filenameBuffer.append(ch);
			}
			String suppliedFileName = filenameBuffer.toString().trim();
			// Anything other than '=' after the word leaves the header untouched.
			if (suppliedFileName.startsWith("=")) {
				suppliedFileName = suppliedFileName.substring(1)
						.trim();
			} else {
				return ret;
			}

			// A quote at either end counts as already quoted.
			if (suppliedFileName.startsWith("\"")
					|| suppliedFileName.endsWith("\"")) {
				return ret;
			}

			String prefix = disposition.substring(0, filenameIdx
					+ FILENAME.length());

			String fixedFileName = "=\"" + suppliedFileName + "\"";
			String suffix = disposition.substring(disposition
					.indexOf(suppliedFileName, filenameIdx + FILENAME.length())
					+ suppliedFileName.length());

			// "Content-Disposition: attachment; filename=Filename With Spaces.pdf" gives a prefix
			// ending at "filename", the fixed part "=\"Filename With Spaces.pdf\"" and an empty
			// suffix.
			ret = prefix + fixedFileName + suffix;
			getReport().addMessage(
					"Pre-Processing Tasks",
					"Fixed broken content-disposition on filename: " + ret);
		}
		return ret;
	}

	@Override
	public List<ConfigField> getDefaultConfig() {
		return null;
	}

	@Override
	public List<ConfigField> getDefaultConfig(int profileID) {
		return null;
	}

	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	public String getName() {
		return "Content Disposition Filename with unquoted filenames";
	}

	public String getDescription() {
		return "Filter body content for Content Disposition multparts that are "
				+ "non-compliant and non-parseable (spaces in filenames that are "
				+ "not quoted)";
	}

	public String getWiki() {
		return "https://wiki.example/wiki/spaces/JEMH/pages/18251785/How+To+Use+Pre-Processing+Tasks#Content-Disposition-Filename-with-unquoted-filenames";
	}
}
