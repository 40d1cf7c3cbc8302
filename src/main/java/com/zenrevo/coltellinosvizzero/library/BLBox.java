/*
 * Holds one wizard step read from the database, unchanged after construction. The constructor
 * copies a box row's columns into fields, turning NULL text into empty strings, then reads a
 * second cursor's rows as the box's list values. The methods render the visible values as HTML for
 * combo, radio and link controls, render every value as a label with a hidden input, and map a
 * typed number to a list value.
 */
package com.zenrevo.coltellinosvizzero.library;

import android.database.Cursor;

import java.util.ArrayList;

public class BLBox {
	private static class ListValue {
		String label;
		String value;
		boolean visible;
	}

	private int boxId;
	private int boxType;
	/**
	 * Kept as the raw integer because the navigation code tests it for 0 and for 2.
	 */
	private int visible;
	private boolean hideNextButton;
	private String caption;
	private String description;
	private String iconImage;
	private String layoutImage;
	private String sqlField;
	private String variableName;
	private String htmlFile;
	private String onValue;
	private String offValue;
	private ArrayList<ListValue> listValues = new ArrayList<ListValue>();

	//box is positioned on a row of the boxes table, values holds that box's list values in order
	public BLBox(Cursor box, Cursor values) {
		boxId = box.getInt(box.getColumnIndexOrThrow("id"));
		boxType = box.getInt(box.getColumnIndexOrThrow("type"));
		visible = box.getInt(box.getColumnIndexOrThrow("visible"));
		hideNextButton = box.getInt(box.getColumnIndexOrThrow("hidenext")) != 0;
		caption = string(box, "caption");
		description = string(box, "description");
		iconImage = string(box, "iconimage");
		layoutImage = string(box, "layoutimage");
		sqlField = string(box, "sqlfield");
		variableName = string(box, "variablename");
		htmlFile = string(box, "htmlfile");
		onValue = string(box, "onvalue");
		offValue = string(box, "offvalue");
		// Reads from the cursor's current position onward, so values must sit before its first
		// row, as a fresh query does; rows already passed are skipped.
		while (values.moveToNext()) {
			ListValue lv = new ListValue();
			lv.label = string(values, "label");
			lv.value = string(values, "value");
			lv.visible = values.getInt(values.getColumnIndexOrThrow("visible")) != 0;
			listValues.add(lv);
		}
	}

	/**
	 * SQL NULL becomes an empty string, so callers need no null checks; an unknown column throws
	 * IllegalArgumentException.
	 */
	private static String string(Cursor c, String column) {
		String s = c.getString(c.getColumnIndexOrThrow(column));
		return s == null ? "" : s;
	}

	public int boxId() { return boxId; }
	public int boxType() { return boxType; }
	public int visible() { return visible; }
	public boolean hideNextButton() { return hideNextButton; }
	public String caption() { return caption; }
	public String description() { return description; }
	public String iconImage() { return iconImage; }
	public String layoutImage() { return layoutImage; }
	public String sqlField() { return sqlField; }
	public String variableName() { return variableName; }
	public String htmlFile() { return htmlFile; }
	public String onValue() { return onValue; }
	public String offValue() { return offValue; }

	public int numberOfListValues() {
		return listValues.size();
	}

	public int numberOfVisibleListValues() {
		int count = 0;
		for (ListValue lv : listValues) {
			if (lv.visible) count++;
		}
		return count;
	}

	//Joins the visible values, each written with the format's %1$s as value and %2$s as label
	private String visibleValues(String format) {
		StringBuilder s = new StringBuilder();
		for (ListValue lv : listValues) {
			if (lv.visible) s.append(String.format(format, lv.value, lv.label));
		}
		return s.toString();
	}

	public String comboValues() {
		// Example: value small with label Small gives <option value="small">Small</option>
		// followed by a newline.
		return visibleValues("<option value=\"%1$s\">%2$s</option>\n");
	}

	public String radioValues() {
		return visibleValues("<input type=\"radio\" name=\"radio\" value=\"%1$s\" />%2$s<br />\n");
	}

	public String listValuesAsLinks() {
		return visibleValues("<a href=\"%1$s\">%2$s</a><br />\n");
	}

	public String listValuesAsLabels() {
		StringBuilder s = new StringBuilder();
		for (ListValue lv : listValues) {
			// Unlike the other renderers, this includes hidden values, and the label comes first
			// in the arguments.
			s.append(String.format("%s<input type=\"hidden\" id=\"hid\" value=\"%s\" />\n", lv.label, lv.value));
		}
		return s.toString();
	}

	//The first list value that is at least the typed number: the step the input rounds up to
	public String calcResult(String input) {
		try {
			// Example with list values 5, 10, 20: input 7 gives 10, 5 gives 5, and 21 matches none
			// and gives an empty string. Non-numeric input, or a non-numeric value reached in the
			// loop, is logged and also gives an empty string. Values are checked in list order, so
			// they must ascend for the match to be the smallest one.
			double number = Double.parseDouble(input);
			for (ListValue lv : listValues) {
				if (Double.parseDouble(lv.value) >= number) return lv.value;
			}
		} catch (NumberFormatException e) {
			Logger.LogException("BLBox", String.format("calcResult: %s", e.getMessage()));
		}
		return "";
	}
}
