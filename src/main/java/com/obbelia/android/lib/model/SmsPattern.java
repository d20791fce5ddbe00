package com.obbelia.android.lib.model;

import java.io.Serializable;
import java.util.regex.Pattern;

public class SmsPattern implements Serializable {
	private boolean required;
	private Pattern pattern;
	private String name;
	private String text;

	public SmsPattern(String name, String text, boolean required, Pattern pattern) {
		this.name = name;
		this.text = text;
		this.required = required;
		this.pattern = pattern;

	}

	public void setText(String text) {
		this.text = text;
	}

	public String getName() {
		return name;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public String getText() {
		return text;
	}

	public boolean isRequired() {
		return required;
	}
}
