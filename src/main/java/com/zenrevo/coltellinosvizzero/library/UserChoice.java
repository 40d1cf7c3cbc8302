/*
 * The values picked at one box; productValues filters sqlField by them unless unbound is set.
 */
package com.zenrevo.coltellinosvizzero.library;

public class UserChoice {
	public int boxId;
	public String sqlField;
	public boolean unbound;
	public String[] selectedValues;
}
