/*
 * Serves the wizard's data. The constructor fills an in-memory SQLite database from the language's
 * wizard.sql asset, and the other methods query its boxes, listvalues and products tables. Boxes
 * form a tree through their parent column, and a box's next box is its lowest-positioned child.
 * Choices and variables from steps are kept by box id and by name, and productValues turns the
 * bound choices into a filter on products. setCurrentBox must be called before isLastStep.
 */
package com.zenrevo.coltellinosvizzero.library;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class WizardManager {
	private SQLiteDatabase db = SQLiteDatabase.create(null);
	private BLBox currentBox = null;
	/**
	 * Insertion order fixes the order of fields in the product query; answering a box again
	 * replaces its choice and keeps its original place.
	 */
	private LinkedHashMap<Integer, UserChoice> userChoices = new LinkedHashMap<Integer, UserChoice>();
	private HashMap<String, UserVariable> userVariables = new HashMap<String, UserVariable>();

	//Loads <language>/wizard.sql from the assets, one SQL statement a line
	public WizardManager(Context context, String language) {
		String filename = String.format("%s/wizard.sql", language);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Each non-blank line runs as its own statement, so every statement must fit on
				// one line. A read error stops loading and is only logged.
				if (!Common.isEmpty(line.trim())) db.execSQL(line);
			}
			reader.close();
		} catch (IOException e) {
			Logger.LogException("WizardManager", String.format("Filename:%s error:%s", filename, e.getMessage()));
		}
	}

	private BLBox boxWithQuery(String sql, String[] args) {
		Cursor box = db.rawQuery(sql, args);
		BLBox result = null;
		// Only the query's first row is used; with no row the result is null and no list values
		// are read.
		if (box.moveToFirst()) {
			Cursor values = db.rawQuery("SELECT * FROM listvalues WHERE box = ? ORDER BY position",
					new String[] { box.getString(box.getColumnIndexOrThrow("id")) });
			result = new BLBox(box, values);
			values.close();
		}
		box.close();
		return result;
	}

	public BLBox firstBox() {
		return boxWithQuery("SELECT * FROM boxes WHERE parent IS NULL ORDER BY position LIMIT 1", null);
	}

	//The box's first child, null when it has none
	public BLBox nextBox(BLBox box) {
		return boxWithQuery("SELECT * FROM boxes WHERE parent = ? ORDER BY position LIMIT 1", new String[] { String.valueOf(box.boxId()) });
	}

	public boolean boxHasChildren(BLBox box) {
		return DatabaseUtils.queryNumEntries(db, "boxes", "parent = ?", new String[] { String.valueOf(box.boxId()) }) > 0;
	}

	public void setCurrentBox(BLBox box) {
		currentBox = box;
	}

	public boolean isLastStep() {
		return !boxHasChildren(currentBox);
	}

	public void addUserChoice(UserChoice choice) {
		userChoices.put(choice.boxId, choice);
	}

	public void addUserVariable(UserVariable variable) {
		userVariables.put(variable.name, variable);
	}

	public String userVariableValueWithName(String name) {
		UserVariable variable = userVariables.get(name);
		return variable == null ? "" : variable.value;
	}

	//The products that match every bound choice, each a HashMap<String, Object> of column name to value
	public ArrayList<Object> productValues() {
		String where = "";
		ArrayList<String> args = new ArrayList<String>();
		for (UserChoice choice : userChoices.values()) {
			if (choice.unbound) continue;
			where += String.format("%s %s IN (%s)", where.isEmpty() ? " WHERE" : " AND", choice.sqlField,
					TextUtils.join(",", Collections.nCopies(choice.selectedValues.length, "?")));
			Collections.addAll(args, choice.selectedValues);
		}
		ArrayList<Object> products = new ArrayList<Object>();
		Cursor c = db.rawQuery("SELECT * FROM products" + where, args.toArray(new String[0]));
		while (c.moveToNext()) {
			HashMap<String, Object> product = new HashMap<String, Object>();
			for (int i = 0; i < c.getColumnCount(); i++) {
				product.put(c.getColumnName(i), c.getString(i));
			}
			products.add(product);
		}
		c.close();
		return products;
	}
}
