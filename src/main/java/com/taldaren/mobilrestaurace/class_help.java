package com.taldaren.mobilrestaurace;

/**
 * One help section: its title and its text.
 */
public class class_help {
	private String nadpis;
	private String text;

	public class_help(String nadpis, String text) {
		this.nadpis = nadpis;
		this.text = text;
	}

	public String getNadpis() {
		return nadpis;
	}

	public String getText() {
		return text;
	}
}
