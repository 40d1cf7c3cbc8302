/*
 * A named value set by a step and looked up by name in WizardManager.
 */
package com.zenrevo.coltellinosvizzero.library;

public class UserVariable {
	public String name;
	public String value;
}
