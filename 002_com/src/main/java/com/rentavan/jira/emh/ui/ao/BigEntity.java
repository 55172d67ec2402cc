/*
 * Base for Active Objects entities whose primary key is an auto-incremented 64-bit ID column.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.PrimaryKey;

public interface BigEntity extends RawEntity<Long> {

    /**
     * A long key lets ids grow past 2,147,483,647, the largest value an int key can hold.
     */
    @AutoIncrement
    @PrimaryKey("ID")
    public long getID();
}
