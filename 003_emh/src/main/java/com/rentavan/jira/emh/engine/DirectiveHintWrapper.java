package com.rentavan.jira.emh.engine;

import java.util.Iterator;
import java.util.List;

/**
 * Groups the hints produced for one issue with its key and a rejected flag. Setting the hints
 * raises the flag if any hint caused a rejection.
 */
public class DirectiveHintWrapper
{

    private List<DirectiveHint> fHints = null;
    private String fIssueKey;
    private boolean fRejected = false;
    
    public DirectiveHintWrapper() {
    }
    
    public void setIssueKey(String key) {
        this.fIssueKey = key;
    }
    
    public String getIssueKey() {
        return this.fIssueKey;
    }

    public List<DirectiveHint> getHints()
    {
        return fHints;
    }

    public void setHints(List<DirectiveHint> hints)
    {
        this.fHints = hints;
        // This scan only ever sets rejected to true, so a list with no rejecting hint leaves an
        // earlier true in place. The list must be non-null, since it is iterated right after being
        // stored.
        for(Iterator<DirectiveHint> iterator = hints.iterator(); iterator.hasNext();)
        {
            DirectiveHint directiveHint = iterator.next();
            if(directiveHint.getCausedRejection()) {
                setRejected(true);
                break;
            }
            
            
        }
    }
    
    public void setRejected(boolean rejected) {
        this.fRejected = rejected;
    }
    
    public boolean getRejected() {
        return this.fRejected;
    }
}
