package com.rentavan.lic;

/**
 * DN is the digital certificate detailing a user/server etc
 *
 */
public class DNData
{
	private String	fFirstName;
	private String	fLastName;
	private String	fRegisteredName;
	private String	fOrganisation;
	private String	fStreet;
	private String	fLocation;
	private String	fCountry;
	private String	fState;
	private String	fZip;
	private String	fCity;

	/**
	 * @param firstName
	 * @param lastName
	 * @param organisation
	 * @param street
	 * @param location
	 * @param city
	 * @param state
	 * @param country
	 * @param zip
	 */
	public DNData(String firstName,
		String lastName,
		String organisation,
		String street,
		String location,
		String city,
		String state,
		String country,
		String zip)
	{
		super();
		// Fields take the values passed, null included; no getter substitutes a default.
		this.fFirstName = firstName;
		this.fLastName = lastName;
		this.fOrganisation = organisation;
		this.fStreet = street;
		this.fLocation = location;
		this.fCity = city;
		this.fState = state;
		this.fCountry = country;
		this.fZip = zip;
	}

	/**
	 * @param registeredName
	 * @param organisation
	 * @param street
	 * @param location
	 * @param city
	 * @param state
	 * @param country
	 * @param zip
	 */
	public DNData(String registeredName,
		String organisation,
		String street,
		String location,
		String city,
		String state,
		String country,
		String zip)
	{
		// This form leaves the first and last name null.
		this(null, null, organisation, street, location, city, state, country, zip);
		fRegisteredName = registeredName;
	}
	/**
	 * @param kd
	 */
	public DNData(KeyData kd )
	{
		// This form leaves the registered name null. A null kd throws NullPointerException.
		this.fFirstName = kd.getContactName();
		if ( fFirstName != null) {
			// Split the contact name into first name & last name
			String[] name = fFirstName.split(" ");
			// Splits on single spaces. "Ann Mary Lee" gives first name "Ann" and last name "Mary
			// Lee"; a single word leaves the last name null.
			if ( name.length > 0 ) {
				fFirstName = name[0];
			}
			if ( name.length > 1 ) {
				// Takes everything after the first space. A leading space, as in " Ann", yields an
				// empty first name and last name "Ann".
				fLastName = kd.getContactName().substring(kd.getContactName().indexOf(" ")).trim();
			}
		}
		this.fOrganisation = kd.getOrganisation();
		this.fStreet = kd.getAddr1();
		this.fLocation = kd.getAddr2();
		this.fCity = kd.getCity();
		this.fState = kd.getState();
		this.fCountry = kd.getCountry();
		this.fZip = kd.getZip();
	}
	/**
	 * @return the firstName
	 */
	public String getFirstName()
	{
		return fFirstName;
	}

	/**
	 * @return the lastName
	 */
	public String getLastName()
	{
		return fLastName;
	}

	/**
	 * @return the registered name
	 */
	public String getRegisteredName()
	{
		return fRegisteredName;
	}

	/**
	 * @return the organisation
	 */
	public String getOrganisation()
	{
		return fOrganisation;
	}

	/**
	 * @return the street
	 */
	public String getStreet()
	{
		return fStreet;
	}

	/**
	 * @return the location
	 */
	public String getLocation()
	{
		return fLocation;
	}

	/**
	 * @return the country
	 */
	public String getCountry()
	{
		return fCountry;
	}

	/**
	 * @return the state
	 */
	public String getState()
	{
		return fState;
	}

	/**
	 * @return the zip
	 */
	public String getZip()
	{
		return fZip;
	}

	/**
	 * @return the city
	 */
	public String getCity()
	{
		return fCity;
	}

}
