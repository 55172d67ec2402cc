/*
 * Renders an audit event's processing report as HTML. It loads a Velocity template from the
 * classpath, turns the event and its report into JSON objects, and merges them through the
 * injected velocity manager together with the Jira base URL. One render path reads the report
 * stored on the event. The other uses a report supplied by the caller and empties the event's own
 * copy. Both expose this object to the template as "action", which lets the template call
 * formatDate, and both log any exception and return null instead of throwing.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.adapter.jackson.ObjectMapper;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.engine.support.AuditingUtils;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.ui.ao.FakeAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultJEMHReportManager implements IJEMHReportManager {

	private static final Logger LOG = Logger.getLogger(DefaultJEMHReportManager.class);

	private static final String REPORT_TEMPLATE_PATH = "templates/com/rentavan/jira/jemh/auditing/html-report/html-report.vm";
	
	/**
	 * SimpleDateFormat keeps mutable state between calls, so formatDate synchronizes on this
	 * instance around each use. The pattern gives day, abbreviated month, four-digit year and
	 * 24-hour time.
	 */
	private final DateFormat DATE_FORMAT = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");

	private final IJEMHVelocityManager fVelocityManager;

/**
	 * Constructor.
	 *
	 * @param velocityManager a VelocityManager instance
	 */
	@Autowired
	public DefaultJEMHReportManager(IJEMHVelocityManager velocityManager) {
		fVelocityManager = velocityManager;
	}

	@Override
	public String renderTemplate(JEMHAuditEventEntity event) throws VelocityException {
		String ret = null;
        String auditReportStr = null;
        String auditEventStr = null;
		// Try-with-resources closes the stream on every path. A missing template throws an
		// IOException that lands in the generic catch below, so the caller gets null.
		try (InputStream is = getClass().getClassLoader().getResourceAsStream(REPORT_TEMPLATE_PATH)) {
			if (is == null) {
				throw new IOException("Cannot find html-report.vm on classpath");
			} else {
                // The report JSON comes from the entity overload of getAuditEventReportAsJson, so
                // an event with no stored report still renders, showing placeholder hints.
                auditReportStr = getAuditEventReportAsJson(event);
				auditEventStr = AuditingUtils.getAuditEventAsJSON(event);
				JSONObject eventJson = new JSONObject(auditEventStr);
				JSONObject reportJson = new JSONObject(auditReportStr);
				Map<String, Object> contextParameters = new HashMap<>();
				// Exposes this manager to the template so that the template can call formatDate on
				// timestamps.
				contextParameters.put("action", this);
				contextParameters.put("event", eventJson);
				contextParameters.put("report", reportJson);
				String bodyTemplate = IOUtils.toString(is, StandardCharsets.UTF_8);
				String baseUrl = ComponentAccessor.getApplicationProperties().getDefaultBackedText(
						"jira.baseurl");
				ret = fVelocityManager.getEncodedBodyForContent(bodyTemplate, baseUrl, contextParameters);
			}
		} catch (JSONException mape) {
			// Both raw strings are logged so a malformed stored report can be inspected; each is
			// still null if the failure came before it was produced.
			LOG.error("JSONException, failed to render Report due to: " + mape.getLocalizedMessage() + "\n[auditReport] :\n" + auditEventStr + "\n[auditReport] :\n" + auditReportStr, mape);
		} catch (Exception ioe) {
			LOG.error("Unhandled Exception, failed to render Report", ioe);
		}
		return ret;
	}
	
	@Override
	public String renderTemplate(JEMHAuditEventEntity event, IJEMHInboundReport report) {
		int eventId = event.getID();
		String ret = null;
        String auditReportStr = null;
        String auditEventStr = null;
		try (InputStream is = getClass().getClassLoader().getResourceAsStream(REPORT_TEMPLATE_PATH)) {
			if (is != null) {
				Map<String, Object> contextParameters = new HashMap<>();
				contextParameters.put("action", this);
                auditReportStr = getAuditEventReportAsJson(report);
				JSONObject reportJson = new JSONObject(auditReportStr);
				contextParameters.put("report", reportJson);
				// The copy's report is replaced by an empty JSON object, so the event JSON carries
				// no stored report and the template takes its report only from the supplied one.
				FakeAuditEventEntity fakeEvent = new FakeAuditEventEntity(event);
				fakeEvent.setReport("{}");
				fakeEvent.setId(eventId);
				auditEventStr = AuditingUtils.getAuditEventAsJSON(fakeEvent);
				JSONObject eventJson = new JSONObject(auditEventStr);
				contextParameters.put("event", eventJson);
				// The numeric id is also passed on its own, next to the event JSON.
				contextParameters.put("eventId", eventId);
				String bodyTemplate = IOUtils.toString(is, StandardCharsets.UTF_8);
				String baseUrl = ComponentAccessor.getApplicationProperties().getDefaultBackedText(
						"jira.baseurl");
				ret = fVelocityManager.getEncodedBodyForContent(bodyTemplate, baseUrl, contextParameters);
			} else {
				// Unlike the other overload, a missing template is logged here directly, and null
				// is returned.
				LOG.error("Report template not found: " + REPORT_TEMPLATE_PATH);
			}
		} catch (JSONException mape) {
			LOG.error("JSONException, failed to render Report due to: " + mape.getLocalizedMessage() + "\n[auditReport] :\n" + auditEventStr + "\n[auditReport] :\n" + auditReportStr, mape);
		} catch (Exception e) {
			LOG.error("Unhandled Exception, failed to render Report due to: " + e.getClass().getName(), e);
		}
		return ret;
	}

    @Override
    public String getAuditEventReportAsJson(final IJEMHInboundReport report) throws JSONException {
        // Serializes the report's bean properties to a JSON string, using a new Jackson mapper on
        // each call.
        return new ObjectMapper().writeValueAsString(report);
    }

    @Override
    public String getAuditEventReportAsJson(final JEMHAuditEventEntity entity) throws JSONException {
        String reportStr = entity.getReport();
        final String ret;
        if (reportStr != null) {
            // Parsing and then re-serializing checks that the stored text is valid JSON; invalid
            // text throws JSONException to the caller.
            ret = new JSONObject(reportStr).toString();
        } else {
            // With no stored report, a placeholder report carrying two Hints messages is
            // serialized instead, so the template still renders with an explanation. The second
            // hint points to database character-set guidance.
            IJEMHInboundReport tmpReport = new InboundMailProcessingReport();
            tmpReport.addMessage("Hints", "The Report for this audit event could not be found. More details as to why no report was created could be found in the JEMH log.");
            tmpReport.addMessage("Hints", "Databases such as mysql have problems with multi-byte UTF-8 characters.  See Atlassian docs on enabling limited UTF-8 character support: " +
                    "https://confluence.atlassian.com/kb/how-to-fix-the-collation-and-character-set-of-a-mysql-database-manually-744326173.html");
            ret = new ObjectMapper().writeValueAsString(tmpReport);
        }

        return ret;
    }

	public String formatDate(long millis) {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(new Date(millis));
		}
	}

}
