package com.rentavan.jira.emh.ui.ao;

import java.sql.Timestamp;

import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Active Objects {@link Entity} for recording last incoming / outgoing message timestamps
 * and errors.
 *
 */
@Table("healthcheck")
public interface JEMHHealthcheckEntity extends JEMHEntity
{
    public void setLastMsgSent(Timestamp t);
    public Timestamp getLastMsgSent();

    public void setLastMsgRcvd(Timestamp t);
    public Timestamp getLastMsgRcvd();

    /**
     * -1 is the value of StringLength.UNLIMITED, so error text of any length goes into a text
     * column.
     */
    @StringLength(-1)
    public String getLastMsgSentError();
    public void setLastMsgSentError(String sError);

    @StringLength(-1)
    public String getLastMsgRcvdError();
    public void setLastMsgRcvdError(String sError);

}
