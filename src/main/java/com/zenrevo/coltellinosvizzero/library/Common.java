package com.zenrevo.coltellinosvizzero.library;

public class Common {
	//Opens a remote document (a PDF) in an online viewer; takes the document's URL
	public static final String DOCS_GOOGLE_COM = "https://docs.google.com/viewer?url=%s";

	/**
	 * This is true for null as well as "", so callers need no separate null check.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
