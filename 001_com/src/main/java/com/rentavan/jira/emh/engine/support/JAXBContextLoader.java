/*
 * Caches one JAXBContext per list of classes in a process-wide map, and unmarshals XML strings
 * with a context taken from that cache. getContext looks up the key and builds and stores a
 * context on a miss. unmarshall calls it, then parses the string through a SAX reader set to
 * refuse doctype declarations and external entities.
 */
package com.rentavan.jira.emh.engine.support;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Retrieves (singleton) context map for any JAXBContexts, as the creation of a
 * context is the expensive part of doing JAXB operations and should be reused.
 */
public class JAXBContextLoader
{
    private static final Logger LOG = Logger.getLogger( JAXBContextLoader.class );

    public static final String ILLEGAL_XML_CONTENT_MSG = "Problem parsing XML, possibly illegal markup, contact support@plugin-vendor.example for help, providing the file just uploaded. ";

    /**
     * Keyed by Arrays.toString of the class array, so order matters: (A, B) and (B, A) are stored
     * as two separate contexts.
     */
    private final Map<String, JAXBContext> contextMap;

    private JAXBContextLoader()
    {
        LOG.debug( "Initializing JAXBContext loader..." );
        contextMap = new ConcurrentHashMap<String, JAXBContext>();
    }

    public static JAXBContext getContext( Class<?>... classes )
    {
        JAXBContextLoader loader = ContextHolder.LOADER;
        String clazzStr = Arrays.toString( classes );

        // The lookup and the insert are separate steps. Two threads that miss at the same moment
        // each build a context, and the later put replaces the earlier one.
        if( loader.contextMap.containsKey( clazzStr ) )
        {
            return loader.contextMap.get( clazzStr );
        }
        try
        {
            LOG.debug( "Creating new JAXBContext for classes: " + clazzStr );
            JAXBContext context = JAXBContext.newInstance( classes );
            loader.contextMap.put( clazzStr, context );
            return context;
        }
        catch( JAXBException e )
        {
            String msg = "Failed to create new JAXBContext for " + clazzStr;
            LOG.error( msg );
            // The failure is rethrown unchecked, so getContext declares no JAXBException.
            throw new IllegalStateException( msg, e );
        }
    }

    public static Object unmarshall( String possiblyNullXml, Class<?>... classes ) throws JAXBException, ParserConfigurationException, SAXException
    {
        JAXBContext context = JAXBContextLoader.getContext( classes );

        // Disable DTDs and external entities when parsing the supplied XML.
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        spf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        spf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
        // With this feature set, any DOCTYPE in the input makes parsing fail with an exception
        // instead of being processed.
        spf.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );

        SAXSource xmlSource = new SAXSource( spf.newSAXParser().getXMLReader(), new InputSource( new StringReader( possiblyNullXml ) ) );

        Unmarshaller unmarshaller = context.createUnmarshaller();
        return unmarshaller.unmarshal( xmlSource );
    }

    private static class ContextHolder
    {
        /**
         * Created when ContextHolder is first used, which is the first getContext call. JVM class
         * initialization ensures this happens only once across threads.
         */
        static final JAXBContextLoader LOADER = new JAXBContextLoader();
    }
}
