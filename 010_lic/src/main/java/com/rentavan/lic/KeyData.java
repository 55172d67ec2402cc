/*
 * Holds a licensee's contact name, organisation and postal address as eight independent String
 * properties; nothing is checked, trimmed or derived, and each one stays null until its setter is
 * called.
 */
package com.rentavan.lic;

/**
 * Contact and address details of a licensee, from which DNData is built.
 */
public class KeyData
{
	private String	fContactName;
	private String	fOrganisation;
	/**
	 * The address is kept as two free lines, so a one-line address leaves addr2 null.
	 */
	private String	fAddr1;
	private String	fAddr2;
	private String	fCity;
	private String	fState;
	private String	fCountry;
	/**
	 * Kept as a String, so postcodes with letters or leading zeros are held exactly as given.
	 */
	private String	fZip;

	public String getContactName()
	{
		return fContactName;
	}

	public void setContactName(String contactName)
	{
		fContactName = contactName;
	}

	public String getOrganisation()
	{
		return fOrganisation;
	}

	public void setOrganisation(String organisation)
	{
		fOrganisation = organisation;
	}

	public String getAddr1()
	{
		return fAddr1;
	}

	public void setAddr1(String addr1)
	{
		fAddr1 = addr1;
	}

	public String getAddr2()
	{
		return fAddr2;
	}

	public void setAddr2(String addr2)
	{
		fAddr2 = addr2;
	}

	public String getCity()
	{
		return fCity;
	}

	public void setCity(String city)
	{
		fCity = city;
	}

	public String getState()
	{
		return fState;
	}

	public void setState(String state)
	{
		fState = state;
	}

	public String getCountry()
	{
		return fCountry;
	}

	public void setCountry(String country)
	{
		fCountry = country;
	}

	public String getZip()
	{
		return fZip;
	}

	public void setZip(String zip)
	{
		fZip = zip;
	}

}
