/*
 * A mutable place holder with setters for each part. The country has a setter but no getter and is
 * read only by getFormattedLocationString; the country code is stored separately and never used in
 * that string.
 */
package net.draveza.objects;

/**
 * A place: coordinates (null while unknown) and the city and country found for them.
 */
public class Location
{
	private Double latitude;
	private Double longitude;
	private String city;
	private String country;
	private String countryCode;

	public Location() { }

	public Double getLatitude()
	{
		return latitude;
	}

	public void setLatitude(Double latitude)
	{
		this.latitude = latitude;
	}

	public Double getLongitude()
	{
		return longitude;
	}

	public void setLongitude(Double longitude)
	{
		this.longitude = longitude;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getCountryCode()
	{
		return countryCode;
	}

	public void setCountryCode(String countryCode)
	{
		this.countryCode = countryCode;
	}

	/**
	 * "City, Country", or whichever of the two is known; null when neither is.
	 */
	public String getFormattedLocationString()
	{
		// "Paris" and "France" give "Paris, France"; only "Paris" gives "Paris"; only "France"
		// gives "France".
		if(city != null && country != null)
			return city + ", " + country;
		if(city != null)
			return city;
		return country;
	}
}
