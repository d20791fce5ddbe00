package com.obbelia.android;

/**
 * A US state or territory with its two-letter code and, for some, a list of city names. cities is
 * null for entries built without one.
 */
public class UsState
{
	public static UsState[] getUsStates()
	{
		return getStatesByCountry("US");
	}

	/**
	 * Searches only the US entries and ignores case. A null code or no match returns null.
	 */
	public static UsState findByCode(String code)
	{
		if (code != null)
		{
			for (UsState state : getUsStates())
			{
				if (state.code.equalsIgnoreCase(code))
				{
					return state;
				}
			}
		}
		return null;
	}

	/**
	 * Only "US", in any case, has data. Any other country, or null, returns null rather than an
	 * empty array. The shared array itself is returned, so writes by a caller affect every later
	 * lookup.
	 */
	public static UsState[] getStatesByCountry(String country)
	{
		return country != null && country.equalsIgnoreCase("US") ? STATES : null;
	}

	public final String country;
	public final String name;
	public final String code;
	public final String[] cities;

	public String getDisplayName()
	{
		// Only the first character stays upper case. Example: "NEW YORK" gives "New york", and
		// "DISTRICT OF COLUMBIA" gives "District of columbia".
		return name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
	}

	private UsState(String country, String name, String code)
	{
		this(country, name, code, null);
	}

	private UsState(String country, String name, String code, String[] cities)
	{
		this.country = country;
		this.name = name;
		this.code = code;
		this.cities = cities;
	}

	/**
	 * Kept in name order for display. Codes must stay unique, because findByCode returns the first
	 * match. Some names repeat across states, such as Portland or Kansas City, so a city alone
	 * does not identify a state.
	 */
	private static final UsState[] STATES = {
		new UsState("US", "ALABAMA", "AL", new String[] {"Birmingham", "Huntsville", "Mobile", "Montgomery", "Tuscaloosa"}),
		new UsState("US", "ALASKA", "AK", new String[] {"Anchorage", "Fairbanks"}),
		new UsState("US", "AMERICAN SAMOA", "AS"),
		new UsState("US", "ARIZONA", "AZ", new String[] {"Chandler", "Glendale", "Mesa", "Phoenix", "Tucson"}),
		new UsState("US", "ARKANSAS", "AR", new String[] {"Fayetteville", "Fort Smith", "Little Rock"}),
		new UsState("US", "CALIFORNIA", "CA", new String[] {"Anaheim", "Bakersfield", "Chula Vista", "Fontana", "Fremont", "Fresno", "Irvine", "Long Beach", "Los Angeles", "Modesto", "Oakland", "Oxnard", "Riverside", "Sacramento", "San Bernardino", "San Diego", "San Francisco", "San Jose", "Santa Ana", "Stockton"}),
		new UsState("US", "COLORADO", "CO", new String[] {"Aurora", "Colorado Springs", "Denver"}),
		new UsState("US", "CONNECTICUT", "CT", new String[] {"Bridgeport", "Hartford", "New Haven"}),
		new UsState("US", "DELAWARE", "DE", new String[] {"Wilmington"}),
		new UsState("US", "DISTRICT OF COLUMBIA", "DC", new String[] {"Washington"}),
		new UsState("US", "FEDERATED STATES OF MICRONESIA", "FM"),
		new UsState("US", "FLORIDA", "FL", new String[] {"Hialeah", "Jacksonville", "Miami", "Orlando", "St. Petersburg", "Tallahassee", "Tampa"}),
		new UsState("US", "GEORGIA", "GA", new String[] {"Atlanta", "Augusta", "Columbus", "Savannah"}),
		new UsState("US", "GUAM GU", "GU"),
		new UsState("US", "HAWAII", "HI", new String[] {"Honolulu"}),
		new UsState("US", "IDAHO", "ID", new String[] {"Boise"}),
		new UsState("US", "ILLINOIS", "IL", new String[] {"Aurora", "Chicago", "Rockford"}),
		new UsState("US", "INDIANA", "IN", new String[] {"Evansville", "Fort Wayne", "Indianapolis"}),
		new UsState("US", "IOWA", "IA", new String[] {"Des Moines"}),
		new UsState("US", "KANSAS", "KS", new String[] {"Kansas City", "Overland Park", "Wichita"}),
		new UsState("US", "KENTUCKY", "KY", new String[] {"Lexington", "Louisville"}),
		new UsState("US", "LOUISIANA", "LA", new String[] {"Baton Rouge", "New Orleans", "Shreveport"}),
		new UsState("US", "MAINE", "ME", new String[] {"Portland"}),
		new UsState("US", "MARSHALL ISLANDS", "MH"),
		new UsState("US", "MARYLAND", "MD", new String[] {"Baltimore"}),
		new UsState("US", "MASSACHUSETTS", "MA", new String[] {"Boston", "Cambridge", "Lowell", "Springfield", "Worcester"}),
		new UsState("US", "MICHIGAN", "MI", new String[] {"Detroit", "Grand Rapids"}),
		new UsState("US", "MINNESOTA", "MN", new String[] {"Minneapolis", "Saint Paul"}),
		new UsState("US", "MISSISSIPPI", "MS", new String[] {"Jackson"}),
		new UsState("US", "MISSOURI", "MO", new String[] {"Kansas City", "Springfield", "St. Louis"}),
		new UsState("US", "MONTANA", "MT", new String[] {"Billings"}),
		new UsState("US", "NEBRASKA", "NE", new String[] {"Lincoln", "Omaha"}),
		new UsState("US", "NEVADA", "NV", new String[] {"Henderson", "Las Vegas", "Reno"}),
		new UsState("US", "NEW HAMPSHIRE", "NH", new String[] {"Manchester"}),
		new UsState("US", "NEW JERSEY", "NJ", new String[] {"Jersey City", "Newark"}),
		new UsState("US", "NEW MEXICO", "NM", new String[] {"Albuquerque"}),
		new UsState("US", "NEW YORK", "NY", new String[] {"New York"}),
		new UsState("US", "NORTH CAROLINA", "NC", new String[] {"Charlotte", "Durham", "Fayetteville", "Greensboro", "Raleigh", "Winston-Salem"}),
		new UsState("US", "NORTH DAKOTA", "ND", new String[] {"Fargo"}),
		new UsState("US", "NORTHERN MARIANA ISLANDS", "MP"),
		new UsState("US", "OHIO", "OH", new String[] {"Akron", "Cincinnati", "Cleveland", "Columbus", "Dayton", "Toledo"}),
		new UsState("US", "OKLAHOMA", "OK", new String[] {"Oklahoma City", "Tulsa"}),
		new UsState("US", "OREGON", "OR", new String[] {"Eugene", "Portland", "Salem"}),
		new UsState("US", "PALAU", "PW"),
		new UsState("US", "PENNSYLVANIA", "PA", new String[] {"Allentown", "Philadelphia", "Pittsburgh"}),
		new UsState("US", "PUERTO RICO", "PR", new String[] {"San Juan"}),
		new UsState("US", "RHODE ISLAND", "RI", new String[] {"Providence", "Warwick"}),
		new UsState("US", "SOUTH CAROLINA", "SC", new String[] {"Charleston", "Columbia", "North Charleston"}),
		new UsState("US", "SOUTH DAKOTA", "SD", new String[] {"Sioux Falls"}),
		new UsState("US", "TENNESSEE", "TN", new String[] {"Chattanooga", "Clarksville", "Knoxville", "Memphis", "Nashville"}),
		new UsState("US", "TEXAS", "TX", new String[] {"Arlington", "Austin", "Corpus Christi", "Dallas", "El Paso", "Fort Worth", "Houston", "Laredo", "Plano", "San Antonio"}),
		new UsState("US", "UTAH", "UT", new String[] {"Provo", "Salt Lake City", "West Valley City"}),
		new UsState("US", "VERMONT", "VT", new String[] {"Burlington"}),
		new UsState("US", "VIRGIN ISLANDS", "VI"),
		new UsState("US", "VIRGINIA", "VA", new String[] {"Alexandria", "Chesapeake", "Hampton", "Newport News", "Norfolk", "Richmond", "Virginia Beach"}),
		new UsState("US", "WASHINGTON", "WA", new String[] {"Bellevue", "Everett", "Kent", "Redmond", "Seattle", "Spokane", "Tacoma", "Vancouver"}),
		new UsState("US", "WEST VIRGINIA", "WV", new String[] {"Charleston", "Huntington"}),
		new UsState("US", "WISCONSIN", "WI", new String[] {"Green Bay", "Madison", "Milwaukee"}),
		new UsState("US", "WYOMING", "WY", new String[] {"Casper", "Cheyenne"})
		};
}
