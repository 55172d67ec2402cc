package com.rentavan.jira.emh.api.pm;

import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;

import java.util.Collection;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A model object containing the return information from the execution of a rule script,
 * including whether the rule matched.
 *
 */
@XmlRootElement(name="ScriptRuleResult")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ScriptRuleResult extends ScriptResult
{
    /**
     * Same value as ScriptResult.RESULT_KEY, which it hides. Changing one alone makes the keys
     * differ across result types.
     */
    public static final String RESULT_KEY = "result";

    /**
     * boolean flag indicating whether the script rule matched.
     */
    private boolean           match;

    /**
     * IJEMHFPAuditEventEntiyDef outcome value set during the script processing.
     */
    private IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome;

    /**
     * String details for the outcome value (if it was set).
     */
    private String            outcomeReason;

    /**
     * Map containing the result of the evaluated script.
     * This Map contains the data contained in variables map after script
     * execution was completed.
     */
    private Map<String, Object> map;

    /**
     * Collection of Map of remaining result(s) conforming to the same structure in <code>map</code>.
     */
    private Collection<Map<String, Object>> additionalSets;


    /**
     * match defaults to false, so a bean built this way reads as not matched until setMatch(true)
     * is called.
     */
    public ScriptRuleResult()
    {
    }

    /**
     *
     * @param isMatch - boolean flag indicating whether this is a match
     * @param consoleLog - console log for messages logged as a result of script processing
     * @param exceptionMsg - exception message for script exceptions
     */
    public ScriptRuleResult(final boolean isMatch, final String consoleLog, final String exceptionMsg)
    {
        super(consoleLog, exceptionMsg);
        // Only match, the log and the exception message are set here. Outcome, reason, map and
        // additional sets stay null.
        this.match = isMatch;
    }

    /**
     *
     * @return whether the script rule matched.
     */
    public boolean isMatch()
    {
        return match;
    }

    /**
     * Set whether the script rule matched
     * @param val - boolean to set as the match value
     */
    public void setMatch( boolean val )
    {
        this.match = val;
    }

    /**
     * (Persistable) Map containing the result of the evaluated script.
     * This Map contains the data contained in variables map after script
     * execution was completed.
     *
     * @param map - persistable map value of the variables map at the end of processing a script.
     */
    public void setMap( Map<String, Object> map )
    {
        // The map is kept by reference, so later changes to it by the caller show through getMap.
        this.map = map;
    }

    /**
     *
     * @return (persistable) Map containing the result of the evaluated script.
     */
    public Map<String, Object> getMap()
    {
        return map;
    }

    /**
     * A collection of remaining persistable rule evaluated collections (map of objects).
     * @param sets - to store against the list member of this rule script result.
     */
    public void setAdditionalResultSets(Collection<Map<String, Object>> sets )
    {
        // Kept apart from map. Both null and an empty collection are possible, so readers must
        // handle both.
        this.additionalSets = sets;
    }

    /**
     * @return Collection<Map> of remaining rule evaluated collections (map of objects)
     */
    public Collection<Map<String, Object>> getAdditionalResultSets()
    {
        return additionalSets;
    }

    /**
     * @return IJEMHFPAuditEventEntiyDef outcome value set during the script processing
     */
    public IJEMHFPAuditEventEntiyDef.ProcessingOutcome getOutcome()
    {
        return outcome;
    }

    /**
     * @param outcome to set against the script rule
     */
    public void setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome)
    {
        this.outcome = outcome;
    }

    /**
     * @return outcome reason set by the script
     */
    public String getOutcomeReason()
    {
        // Independent of outcome. A reason can be set without an outcome and is not cleared when
        // the outcome changes.
        return outcomeReason;
    }

    /**
     * @param outcomeReason to set to the script rule
     */
    public void setOutcomeReason(String outcomeReason)
    {
        this.outcomeReason = outcomeReason;
    }
}
