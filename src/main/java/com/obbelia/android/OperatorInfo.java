/*
 * Holds mobile country and network codes; 0 means not known.
 */
package com.obbelia.android;

public class OperatorInfo {
	public int mcc = 0;
	public int mnc = 0;
}
