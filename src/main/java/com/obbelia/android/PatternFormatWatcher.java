package com.obbelia.android;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

/**
 * Inserts separators into typed text so it follows a group pattern. For example, chunks of 4 with
 * '-' turn "12345" into "1234-5". Characters past the pattern's maxLength are dropped.
 */
public class PatternFormatWatcher implements TextWatcher {
	private char separator;
	private GroupPattern[] groups;
	private int changeStart = -1;
	private boolean backspace;
	private boolean appendingAtEnd;
	/**
	 * Guards against re-entry, because edits made in afterTextChanged call this watcher again.
	 */
	private boolean editing = false;

	public PatternFormatWatcher(char separator, GroupPattern[] groups) {
		this.groups = groups;
		this.separator = separator;
	}
	
	public PatternFormatWatcher(char separator, int chunkSize, int chunks) {
		this(separator, new GroupPattern[] { new GroupPattern(chunkSize, chunks) });
	}

	@Override
	public synchronized void afterTextChanged(Editable e) {		
		if (!editing) {
			String text = e.toString();
			editing = true;
			// this may lead to stack overflow, this is why we break the chain by
			// using editing flag
			for (GroupPattern group: groups) {
				// format the text with the first group pattern that matches it
				if (group.matches(text)) {
					// case: user inserted character to the last position,
					// a separator is appended (characters are shifted to the right later)
					if (appendingAtEnd && (e.length() + 1 < group.maxLength)) {					
						e.append(separator);
					} else if (changeStart > 0) {
						if (backspace) {
							if (changeStart - 1 < e.length()) {
								e.delete(changeStart - 1, changeStart);
							}
						} else {
							if (changeStart < e.length()) { 
								e.delete(changeStart, changeStart + 1);							
							}
						}
					}	
					
					if (e.length() != 0) {												
						int currentGroup = 0;
						int actualGroupLength = 0;
						// Starts true, so a leading separator and a second separator in a row are
						// both dropped.
						boolean separatorExpected = true;
						int len = e.length();						
						for (int i = 0; i < len; i++) {					
							if (e.charAt(i) == separator) {
								// A separator is kept only if it closes a full group and is not
								// the last character once the length reaches maxLength.
								if (separatorExpected || (actualGroupLength % group.groupSizes[currentGroup] != 0) || ((len >= group.maxLength) && (i + 1 == len))) {
									// delete current separator, it's not needed
									e.delete(i, i + 1);
									len--;
									i--;
								} else {
									if (actualGroupLength > 0) {
										currentGroup++;
									}
									actualGroupLength = 0;
									if (currentGroup >= group.groupSizes.length) {
										break;
									}
								}
								separatorExpected = true;
							} else {
								// i counts separators too. With 3 groups of 4, maxLength is 14, so
								// characters from index 14 on are removed.
								if (i >= group.maxLength) {
									// remove redundant character
									e.delete(i, i + 1);
									len--;
									i--;
								} else {							
									// When a group is full, a separator goes before this
									// character. i++ steps over the inserted separator.
									if ((actualGroupLength > 0)  && (actualGroupLength % group.groupSizes[currentGroup] == 0)) {
										// add separator										
										e.insert(i, Character.toString(separator), 0, 1);
										i++;
										len++;
										currentGroup++;
										actualGroupLength = 0;
										if (currentGroup >= group.groupSizes.length) {
											break;
										}
									} else {
										separatorExpected = false;
									}
									actualGroupLength++;
								}
							}					
						}							
					}
					// Only the first matching pattern is applied.
					break;
				}
			}		
			editing = false;		
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		if (!editing) {
			int selectionStart = Selection.getSelectionStart(s);
			int selectionEnd = Selection.getSelectionEnd(s);
			// check if a single separator is being removed
			if ((count == 1) && (after == 0) && (s.length() > 1) && (s.charAt(start) == separator) && (selectionStart == selectionEnd)) {			
				changeStart = start;
				// if the cursor is at the end of separator and backspace key is being pressed we need to remove
				// the other part of separator also, user will expect it
				backspace = selectionStart == start + 1;
				appendingAtEnd = false;
			} else {
				// -1 means there is no separator deletion for afterTextChanged to complete.
				changeStart = -1;
				// user added character is at the end of input box
				appendingAtEnd = (after == 1) && (start == s.length()) && (selectionStart == selectionEnd);
			}		
		}		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
}
