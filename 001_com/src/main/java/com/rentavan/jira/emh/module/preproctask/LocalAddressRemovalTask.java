/*
 * Removes bare names without an '@domain' from address header values, both plain entries such as
 * 'admin' and bracketed ones such as '<ops>'. init reads the configured catch email headers, and
 * getHeadersHandled combines them with To, From and Cc. filterHeader rewrites a value when its
 * header name is in that set or matches a catch header ignoring case. The value is unfolded,
 * wrapped in commas, scanned with a lookahead pattern, and each bare entry found is cut out; the
 * removed names are listed in the inbound report.
 */
package com.rentavan.jira.emh.module.preproctask;

import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.InitFailureException;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;

/**
 * Filters out local-only addresses (no @domain) from the From/To/Cc headers and the configured catch email headers.
 */
public class LocalAddressRemovalTask extends AbstractMailHeaderPreProcTask
{
    
    // matches comma delimited names without a domain, plain or in angle brackets
    private final static String LOCAL_ADDRESS_ONLY_REGEX = "(?=((,\\s*[A-Za-z_]+\\s*,)|(,\\s*<[A-Za-z_]+>\\s*,)))";
    /**
     * Catch email header names from the runtime config, set in init and null before it.
     */
    private String[] fCatchEmailHeaders;
    private IJEMHInboundReport fReport;
    
        @Override
        public void init(IJEMHRuntimeConfig config, IJEMHInboundReport report, List<ConfigField> fields) throws InitFailureException
        {
                super.init(config, report, fields);
            fCatchEmailHeaders = config.getCatchEmailHeaders();
            fReport = report;
        }

        @Override
        public Set<String> getHeadersHandled()
        {
             // A new set is built on each call; catch header names are trimmed before being added,
             // and before init only To, From and Cc are returned.
             Set<String> handledHeaders = new HashSet<String>();
             handledHeaders.add(SMTPHeaders.HEADERS.To.name());
             handledHeaders.add(SMTPHeaders.HEADERS.From.name());
             handledHeaders.add(SMTPHeaders.HEADERS.Cc.name());

             if (fCatchEmailHeaders != null) {
                     for (String aHeader : fCatchEmailHeaders) {
                         String hdr = aHeader.trim();
                         if(!handledHeaders.contains(hdr)) {
                             handledHeaders.add(hdr);
                         }
                     }
            }
            return handledHeaders;
        }

        @Override
        public void filterHeaders(List<PreProcHeaderBean> anEvent, byte[] aMessageBytes, int profileId)
        {
            // NO-OP - see filterHeader()
        }

        @Override
        public String filterHeader(String header, String incomingValue, IJEMHRuntimeConfig config, List<ConfigField> taskConfig)
        {
            String postFilteredHeader = incomingValue;
            // isBccHeaderMatch ignores case while isHeaderHandled compares exactly, so a catch
            // header arriving in another casing is still filtered.
            if ((isBccHeaderMatch(header) || isHeaderHandled(header)) && incomingValue != null)
            {
                   // unfold Address header fields (if any) which may have a CRLF and whitespace
                   postFilteredHeader = MimeUtility.unfold(postFilteredHeader);
                   // need a comma at both ends to 'anchor' the commas in the regexp
                   postFilteredHeader = "," + postFilteredHeader + ",";
                   // The pattern is a zero-width lookahead with a capturing group, so find()
                   // reports an entry without consuming it and neighbouring entries can share a
                   // comma; with ',X, admin, <ops>,' it captures ', admin,' and then ', <ops>,'.
                   Pattern thePattern = Pattern.compile(LOCAL_ADDRESS_ONLY_REGEX);
                   Matcher matcher = thePattern.matcher(postFilteredHeader);
                   List<String> matches = new ArrayList<String>();
                   while (matcher.find())
                   {
                           String match = matcher.group(1);
                           matches.add(match.replaceAll(",", "").trim());
                           // replace removes every literal occurrence of the captured text from
                           // the working copy while the matcher scans the unmodified string; the
                           // example above ends as ',X,' with 'admin' and '<ops>' recorded.
                           postFilteredHeader = postFilteredHeader.replace(match, ",");
                   }
                   // Strips the anchoring commas added above, leaving 'X' for the example.
                   if (postFilteredHeader.length() > 0 && postFilteredHeader.charAt(0) == ',') {
                           postFilteredHeader = postFilteredHeader.substring(1);
                   }
                   if (postFilteredHeader.length() > 0 && postFilteredHeader.charAt(postFilteredHeader.length() - 1) == ',') {
                           postFilteredHeader = postFilteredHeader.substring(0, postFilteredHeader.length() - 1);
                   }


                   // Any length difference from the original value, including one caused only by
                   // unfolding, adds a report line.
                   if (postFilteredHeader.length() != incomingValue.length())
                   {
                           fReport.addMessage("Pre-Processing Tasks", "[" + getName() + "] replaced local only addresses: "
                                           + EMHStringUtils.toCSV(matches));
                   }
            }
            return postFilteredHeader;
        }


        /**
         * Rebuilds the set through getHeadersHandled and compares each name with the header
         * exactly, case included.
         */
        private boolean isHeaderHandled(String header) 
        {
           boolean headerIsHandled = false;
           if(getHeadersHandled() != null)
           {
                 for(String handledHeader :getHeadersHandled())
                 {
                        if(handledHeader.equals(header))
                        {
                           headerIsHandled = true;
                           break;
                        }
                 }
           }
           return headerIsHandled;
        }

        /**
         * Trims the incoming header name and compares it, ignoring case, with each configured
         * catch header; false when none are configured.
         */
        private boolean isBccHeaderMatch(String header)
        {
            // true when the header is one of the configured catch email headers
            boolean match = false;
            if (fCatchEmailHeaders != null && fCatchEmailHeaders.length > 0)
        {
                    for (String fCatchEmailHeader : fCatchEmailHeaders)
            {
                        if (fCatchEmailHeader.equalsIgnoreCase(header.trim()))
                        {
                                    match = true;
                            break;
                        }
                    }
            }
            return match;
        }

        @Override
        public List<ConfigField> getDefaultConfig()
        {
            // currently not configurable
            return null;
        }

        @Override
        public List<ConfigField> getDefaultConfig(int profileID)
        {
                return null;
        }

        @Override
        public String getKey()
        {
            return "jemh-local-address-remover";
        }

        @Override
        public String getName()
        {
            return "Local Address Removal Task";
        }

        public String getDescription()
        {
            return "Filters From, To and Cc/Bcc addresses for local only email addresses (missing @domain) and removes them";
        }

        public String getWiki()
        {
            return "https://docs.example/wiki/spaces/JEMH/pages/18251785/How+To+Use+Pre-Processing+Tasks";
        }

}
