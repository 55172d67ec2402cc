/*
 * Turns a filename format into a filename for one email by substituting placeholders in a fixed
 * order: %Y becomes the sent date as year_month_day, %T the short sent time without colons, %P the
 * sender's personal name or address, and each {pattern} the sent date formatted with that
 * SimpleDateFormat pattern. getFilename passes the string through the four private replacers, each
 * of which returns the new string. The date replacers share one fallback, fDate, which they use
 * whenever the message has no readable sent date. With a null message, the % placeholders are
 * removed and the braces are cut down rather than formatted.
 */
package com.rentavan.jira.emh.engine.support;

import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.TimeLimitedMatcherFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Builds filenames from a format, replacing the %Y, %T and %P placeholders and
 * any {date pattern} placeholder.
 */
public class FilenameFormatBuilder
{
    private static final Logger LOG = Logger.getLogger( FilenameFormatBuilder.class );
    /**
     * Group 1 is reluctant: with several braces each "{...}" is matched on its own. An empty
     * "{}" leaves the group null, and the resulting exception is logged below.
     */
    private static final String REGEXP = "\\{(.+?)?\\}";
    /**
     * Set once when the builder is created, so every fallback within one builder uses that same
     * instant, even if the builder is reused for later messages.
     */
    private Date fDate = new Date();

    /**
     * With a null message, "%Y-%P-{yyyy}.txt" loses %Y and %P to give "--{yyyy}.txt", which
     * replaceDate then cuts down to "{yyyy".
     */
    public String getFilename( Message message, String defaultFilenameFormat, IJEMHDataTypes.FromAddressParseOrder fromAddressParseOrder )
    {
        String filenameFormat = defaultFilenameFormat;

        filenameFormat = replaceY( message, filenameFormat );
        filenameFormat = replaceT( message, filenameFormat );
        filenameFormat = replaceP( message, filenameFormat, fromAddressParseOrder );
        // Brace patterns are replaced last, so their space-to-underscore and colon-to-dash pass
        // also covers text that %T and %P inserted earlier.
        filenameFormat = replaceDate( message, filenameFormat );
        return filenameFormat;
    }

    private String replaceDate( Message message, String filenameFormat )
    {
        if( message != null )
        {
            Pattern pattern = Pattern.compile( REGEXP );
            // The matcher scans the format as it was passed in, while filenameFormat is rewritten
            // inside the loop, so match positions never shift.
            Matcher matcher = TimeLimitedMatcherFactory.matcher( pattern, filenameFormat );

            String cleansedString, matchedString;
            Date sentDate = null;
            SimpleDateFormat sdf;
            try
            {
                // A failure on one placeholder ends the whole loop through the catch below and
                // leaves that brace and any later ones unreplaced. For example, an unknown pattern
                // letter makes SimpleDateFormat throw IllegalArgumentException.
                while( matcher.find() )
                {
                    matchedString = matcher.group( 1 );
                    sdf = new SimpleDateFormat( matchedString );

                    // If the email sent date can't be found use the builder's date.
                    sentDate = null;
                    try
                    {
                        sentDate = message.getSentDate();
                    }
                    catch( Exception e )
                    {
                        // ignore exception
                    }
                    if( sentDate == null )
                    {
                        sentDate = fDate;
                    }

                    cleansedString = sdf.format( sentDate );
                    // String.replace swaps every copy of the same brace text, so a repeated
                    // "{HH:mm}" is formatted once and its later matches find nothing left to
                    // replace.
                    filenameFormat = filenameFormat.replace( "{" + matchedString + "}", cleansedString );
                }
            }
            catch( TimeLimitedMatcherFactory.RegexTimeoutException e )
            {
                // Braces replaced before the timeout stay formatted, and the rest stay as written.
                LOG.warn( "Timeout evaluating regular expression", e );
            }
            catch( Exception e )
            {
                LOG.warn( "Exception evaluating regular expression", e );
            }
            // These rewrite the whole filename, not only the inserted dates, and only when at
            // least one brace placeholder was found. They run after all placeholders are replaced,
            // so a later "{HH:mm}" is still found as written.
            if( sentDate != null )
            {
                // For example, "log {HH:mm}" with a sent time of 14:30 becomes "log 14:30" and
                // then "log_14-30". Neither space nor colon is special in a regex, so replaceAll
                // treats them literally here.
                filenameFormat = filenameFormat.replaceAll( " ", "_" );
                filenameFormat = filenameFormat.replaceAll( ":", "-" );
            }
        }
        else
        // Without a message, reduce the format to the text from the first "{"
        // up to (not including) the first "}".
        {
            // Only the first "{" and the first "}" count, so a "}" that comes before the first "{"
            // leaves the format unchanged.
            int startIdx = filenameFormat.indexOf( '{' );
            int endIdx = filenameFormat.indexOf( '}' );

            if( startIdx != -1 && endIdx != -1 && endIdx > startIdx && endIdx <= filenameFormat.length() )
            {
                filenameFormat = filenameFormat.substring( startIdx, endIdx );
            }
        }
        return filenameFormat;
    }

    private String replaceY( Message message, String filenameFormat )
    {
        if( message != null )
        {
            if( filenameFormat.indexOf( "%Y" ) != -1 )
            {
                // If the email sent date can't be found use the builder's date.
                Date sentDate = null;
                try
                {
                    sentDate = message.getSentDate();
                }
                catch( Exception e )
                {
                    // ignore exception
                }
                if( sentDate == null )
                {
                    sentDate = fDate;
                }
                Calendar cal = Calendar.getInstance();
                cal.setTime( sentDate );

                int yr = cal.get( Calendar.YEAR );
                // Calendar.MONTH counts from zero, which is why it is incremented. Nothing is
                // zero-padded, so month 3, day 7 gives the year followed by "_3_7".
                int mh = cal.get( Calendar.MONTH );
                ++mh;
                int dy = cal.get( Calendar.DAY_OF_MONTH );
                String date = "" + yr + "_" + mh + "_" + dy;
                filenameFormat = filenameFormat.replace( "%Y", date );
            }
        }
        else
        {
            // With no message the placeholder is simply dropped, and %T and %P are handled the
            // same way below.
            filenameFormat = filenameFormat.replace( "%Y", "" );
        }
        return filenameFormat;
    }

    private String replaceT( Message message, String filenameFormat )
    {
        if( message != null )
        {
            if( filenameFormat.indexOf( "%T" ) != -1 )
            {
                // If the email sent date can't be found use the builder's date.
                Date sentDate = null;
                try
                {
                    sentDate = message.getSentDate();
                }
                catch( Exception e )
                {
                    // ignore exception
                }
                if( sentDate == null )
                {
                    sentDate = fDate;
                }

                // The SHORT style follows the JVM's default locale, so the result varies: a
                // 24-hour locale turns 14:30 into "1430", while a locale that adds a marker gives
                // something like "230 PM", keeping its space.
                DateFormat shortTm = SimpleDateFormat.getTimeInstance( DateFormat.SHORT );
                String time = shortTm.format( sentDate );
                time = time.replace( ":", "" );
                filenameFormat = filenameFormat.replace( "%T", time );
            }
        }
        else
        {
            filenameFormat = filenameFormat.replace( "%T", "" );
        }
        return filenameFormat;
    }

    private String replaceP( Message message, String filenameFormat, IJEMHDataTypes.FromAddressParseOrder fromAddressParseOrder )
    {
        if( message != null )
        {
            if( filenameFormat.indexOf( "%P" ) != -1 )
            {
                InternetAddress addy = null;
                String personal = null;
                try
                {
                    // A MessagingException raised while reading the sender is logged by the catch
                    // below, and %P then stays in the filename unchanged.
                    addy = FromAddressExtractor.getFromAddress( message, fromAddressParseOrder );
                    personal = addy.getPersonal();
                    if( personal != null )
                    {
                        personal = personal.replace( " ", "_" );
                    }
                    else
                    {
                        // Only the personal name has its spaces turned into underscores; the bare
                        // address fallback is inserted as it is.
                        personal = addy.getAddress();
                    }
                    filenameFormat = filenameFormat.replace( "%P", personal );
                }
                catch( MessagingException e )
                {
                    LOG.error( "MessagingException during replaceP: " + e.getLocalizedMessage(), e );
                }
            }
        }
        else
        {
            filenameFormat = filenameFormat.replace( "%P", "" );
        }
        return filenameFormat;
    }

}
