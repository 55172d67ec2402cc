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
     * Unlimited, so error text of any length goes into a text column.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getLastMsgSentError();
    public void setLastMsgSentError(String sError);

    @StringLength(StringLength.UNLIMITED)
    public String getLastMsgRcvdError();
    public void setLastMsgRcvdError(String sError);

}
