/*
 * Turns a javax.script ScriptEngineFactory into plain strings for display: the two-argument
 * constructor copies the engine name and version and the language name and version through the
 * setters, joins the factory's names into one aliases string, and stores the given source. The
 * no-argument constructor leaves every field null, so a caller can fill it through the setters.
 */
package com.rentavan.jira.emh.api.integration.beans;

import java.util.Iterator;

import javax.script.ScriptEngineFactory;

/**
 * Script engine bean object (used for simple display).
 */
public class ScriptBean
{
    private String engine;
    private String version;
    private String languageName;
    private String languageVer;
    private String aliases;
    /**
     * Typed as Object and filled only by setFactory; neither constructor sets it, so it stays null
     * after building from a factory.
     */
    private Object factory;
    private String source;
    
    public ScriptBean()
    {
    }
    
    public ScriptBean( ScriptEngineFactory f, String source )
    {
        this.setEngine(f.getEngineName());
        this.setVersion(f.getEngineVersion());
        this.setLanguage(f.getLanguageName());
        this.setLanguageVer(f.getLanguageVersion());
        // When getNames() is null or empty, the aliases field is left null rather than set to an
        // empty string.
        if( f.getNames() != null && !(f.getNames()).isEmpty() )
        {
        	StringBuilder sb = new StringBuilder();
        	Iterator<String> iterator = f.getNames().iterator();
            while(iterator.hasNext())
            {
            	sb.append(iterator.next());
            	// The separator is added only when another name follows, so the names js and
            	// javascript yield "js, javascript" with no trailing comma.
            	if(iterator.hasNext()) {
            		sb.append(", ");
            	}
            }
            this.setAliases(sb.toString());
        }
        this.setSource(source);
    }
    
    public String getEngine()
    {
        return engine;
    }
    
    public void setEngine( String engine )
    {
        this.engine = engine;
    }
    
    public String getVersion()
    {
        return version;
    }
    
    public void setVersion( String version )
    {
        this.version = version;
    }
    
    public String getLanguage()
    {
        return languageName;
    }
    
    public void setLanguage( String language )
    {
        this.languageName = language;
    }
    
    public String getLanguageVer()
    {
        return languageVer;
    }
    
    public void setLanguageVer( String languageVer )
    {
        this.languageVer = languageVer;
    }
    
    public String getAliases()
    {
        return aliases;
    }
    
    public void setAliases( String aliases )
    {
        this.aliases = aliases;
    }
    
    public void setFactory( Object o)
    {
        factory = o;
    }
    
    public Object getFactory()
    {
        return factory;
    }

    public String getSource()
    {
        return source;
    }

    public void setSource(String source)
    {
        this.source = source;
    }
}
