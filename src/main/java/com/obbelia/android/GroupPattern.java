/*
 * Holds group sizes and the longest separated text they allow.
 */
package com.obbelia.android;

public class GroupPattern {
	public GroupPattern(int[] groupSizes) {
		// One separator sits between each pair of groups, so sizes {4,4,4} give 2 + 12 = 14.
		int maxLength = groupSizes.length - 1;
		for (int size: groupSizes) {
			maxLength += size;			
		}
		this.groupSizes = groupSizes;
		this.maxLength = maxLength;
	}
	
	public GroupPattern(int chunkSize, int chunks) {
		groupSizes = new int[chunks];
		maxLength = chunkSize * chunks + (chunks - 1);
		for (int i = 0; i < chunks; i++) {
			groupSizes[i] = chunkSize;
		}
	}
	
	public boolean matches(String text) {
		return true;
	}
	
	public final int[] groupSizes;
	public final int maxLength;
}
