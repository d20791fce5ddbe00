package com.obbelia.android;

/**
 * A US state or territory with its two-letter code and, for some, a list of city names. cities is
 * null for entries built without one.
 */
public class CardState
{
	public static CardState[] getUsStates()
	{
		return getStatesByCountry("US");
	}

	/**
	 * Searches only the US entries and ignores case. A null code or no match returns null.
	 */
	public static CardState findByCode(String code)
	{
		if (code != null)
		{
			for (CardState state : getUsStates())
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
	public static CardState[] getStatesByCountry(String country)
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

	private CardState(String country, String name, String code)
	{
		this(country, name, code, null);
	}

	private CardState(String country, String name, String code, String[] cities)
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
	private static final CardState[] STATES = {
		new CardState("US", "ALABAMA", "AL", new String[] {"Birmingham", "Huntsville", "Mobile", "Montgomery", "Tuscaloosa"}),
		new CardState("US", "ALASKA", "AK", new String[] {"Anchorage", "Fairbanks"}),
		new CardState("US", "AMERICAN SAMOA", "AS"),
		new CardState("US", "ARIZONA", "AZ", new String[] {"Chandler", "Glendale", "Mesa", "Phoenix", "Tucson"}),
		new CardState("US", "ARKANSAS", "AR", new String[] {"Fayetteville", "Fort Smith", "Little Rock"}),
		new CardState("US", "CALIFORNIA", "CA", new String[] {"Anaheim", "Bakersfield", "Chula Vista", "Fontana", "Fremont", "Fresno", "Irvine", "Long Beach", "Los Angeles", "Modesto", "Oakland", "Oxnard", "Riverside", "Sacramento", "San Bernardino", "San Diego", "San Francisco", "San Jose", "Santa Ana", "Stockton"}),
		new CardState("US", "COLORADO", "CO", new String[] {"Aurora", "Colorado Springs", "Denver"}),
		new CardState("US", "CONNECTICUT", "CT", new String[] {"Bridgeport", "Hartford", "New Haven"}),
		new CardState("US", "DELAWARE", "DE", new String[] {"Wilmington"}),
		new CardState("US", "DISTRICT OF COLUMBIA", "DC", new String[] {"Washington"}),
		new CardState("US", "FEDERATED STATES OF MICRONESIA", "FM"),
		new CardState("US", "FLORIDA", "FL", new String[] {"Hialeah", "Jacksonville", "Miami", "Orlando", "St. Petersburg", "Tallahassee", "Tampa"}),
		new CardState("US", "GEORGIA", "GA", new String[] {"Atlanta", "Augusta", "Columbus", "Savannah"}),
		new CardState("US", "GUAM GU", "GU"),
		new CardState("US", "HAWAII", "HI", new String[] {"Honolulu"}),
		new CardState("US", "IDAHO", "ID", new String[] {"Boise"}),
		new CardState("US", "ILLINOIS", "IL", new String[] {"Aurora", "Chicago", "Rockford"}),
		new CardState("US", "INDIANA", "IN", new String[] {"Evansville", "Fort Wayne", "Indianapolis"}),
		new CardState("US", "IOWA", "IA", new String[] {"Des Moines"}),
		new CardState("US", "KANSAS", "KS", new String[] {"Kansas City", "Overland Park", "Wichita"}),
		new CardState("US", "KENTUCKY", "KY", new String[] {"Lexington", "Louisville"}),
		new CardState("US", "LOUISIANA", "LA", new String[] {"Baton Rouge", "New Orleans", "Shreveport"}),
		new CardState("US", "MAINE", "ME", new String[] {"Portland"}),
		new CardState("US", "MARSHALL ISLANDS", "MH"),
		new CardState("US", "MARYLAND", "MD", new String[] {"Baltimore"}),
		new CardState("US", "MASSACHUSETTS", "MA", new String[] {"Boston", "Cambridge", "Lowell", "Springfield", "Worcester"}),
		new CardState("US", "MICHIGAN", "MI", new String[] {"Detroit", "Grand Rapids"}),
		new CardState("US", "MINNESOTA", "MN", new String[] {"Minneapolis", "Saint Paul"}),
		new CardState("US", "MISSISSIPPI", "MS", new String[] {"Jackson"}),
		new CardState("US", "MISSOURI", "MO", new String[] {"Kansas City", "Springfield", "St. Louis"}),
		new CardState("US", "MONTANA", "MT", new String[] {"Billings"}),
		new CardState("US", "NEBRASKA", "NE", new String[] {"Lincoln", "Omaha"}),
		new CardState("US", "NEVADA", "NV", new String[] {"Henderson", "Las Vegas", "Reno"}),
		new CardState("US", "NEW HAMPSHIRE", "NH", new String[] {"Manchester"}),
		new CardState("US", "NEW JERSEY", "NJ", new String[] {"Jersey City", "Newark"}),
		new CardState("US", "NEW MEXICO", "NM", new String[] {"Albuquerque"}),
		new CardState("US", "NEW YORK", "NY", new String[] {"New York"}),
		new CardState("US", "NORTH CAROLINA", "NC", new String[] {"Charlotte", "Durham", "Fayetteville", "Greensboro", "Raleigh", "Winston-Salem"}),
		new CardState("US", "NORTH DAKOTA", "ND", new String[] {"Fargo"}),
		new CardState("US", "NORTHERN MARIANA ISLANDS", "MP"),
		new CardState("US", "OHIO", "OH", new String[] {"Akron", "Cincinnati", "Cleveland", "Columbus", "Dayton", "Toledo"}),
		new CardState("US", "OKLAHOMA", "OK", new String[] {"Oklahoma City", "Tulsa"}),
		new CardState("US", "OREGON", "OR", new String[] {"Eugene", "Portland", "Salem"}),
		new CardState("US", "PALAU", "PW"),
		new CardState("US", "PENNSYLVANIA", "PA", new String[] {"Allentown", "Philadelphia", "Pittsburgh"}),
		new CardState("US", "PUERTO RICO", "PR", new String[] {"San Juan"}),
		new CardState("US", "RHODE ISLAND", "RI", new String[] {"Providence", "Warwick"}),
		new CardState("US", "SOUTH CAROLINA", "SC", new String[] {"Charleston", "Columbia", "North Charleston"}),
		new CardState("US", "SOUTH DAKOTA", "SD", new String[] {"Sioux Falls"}),
		new CardState("US", "TENNESSEE", "TN", new String[] {"Chattanooga", "Clarksville", "Knoxville", "Memphis", "Nashville"}),
		new CardState("US", "TEXAS", "TX", new String[] {"Arlington", "Austin", "Corpus Christi", "Dallas", "El Paso", "Fort Worth", "Houston", "Laredo", "Plano", "San Antonio"}),
		new CardState("US", "UTAH", "UT", new String[] {"Provo", "Salt Lake City", "West Valley City"}),
		new CardState("US", "VERMONT", "VT", new String[] {"Burlington"}),
		new CardState("US", "VIRGIN ISLANDS", "VI"),
		new CardState("US", "VIRGINIA", "VA", new String[] {"Alexandria", "Chesapeake", "Hampton", "Newport News", "Norfolk", "Richmond", "Virginia Beach"}),
		new CardState("US", "WASHINGTON", "WA", new String[] {"Bellevue", "Everett", "Kent", "Redmond", "Seattle", "Spokane", "Tacoma", "Vancouver"}),
		new CardState("US", "WEST VIRGINIA", "WV", new String[] {"Charleston", "Huntington"}),
		new CardState("US", "WISCONSIN", "WI", new String[] {"Green Bay", "Madison", "Milwaukee"}),
		new CardState("US", "WYOMING", "WY", new String[] {"Casper", "Cheyenne"})
		};
}
