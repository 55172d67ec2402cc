/*
 * Plain holder of a user's name, full name and email, with no behavior.
 */
package com.rentavan.jira.emh.engine;

public class FakeUser
{
    public String name;
    public String fullName;  
    public String email;
}
