/*
 * Holds the title and subtitle a list row last showed.
 */
package com.obbelia.android;

public class ChoiceViewTag {	
	public String title;
	public String subtitle;
}
