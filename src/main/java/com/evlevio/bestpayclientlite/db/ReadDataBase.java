/*
 * The whole asset is loaded once in the constructor, and province and city queries scan that
 * in-memory list, so each call walks every row and returns a new list.
 */
package com.evlevio.bestpayclientlite.db;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The province/city table, read from assets/area.txt: one "code name" pair a line. A code ending
 * in 0000 is a province; any other code is a city of the province with the same first two digits.
 * Rows are {code, name}.
 */
public class ReadDataBase {
	private ArrayList<String[]> rows = new ArrayList<String[]>();

	public ReadDataBase(Context context) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("area.txt"), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				// Splits only at the first run of whitespace, so a name containing spaces stays
				// whole; blank or one-token lines give fewer than two parts and are dropped.
				String[] row = line.trim().split("\\s+", 2);
				if (row.length == 2) {
					rows.add(row);
				}
			}
		} finally {
			in.close();
		}
	}

	public List<String[]> getProvinces() {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] row : rows) {
			if (row[0].endsWith("0000")) {
				list.add(row);
			}
		}
		return list;
	}

	public List<String[]> getCities(String provinceCode) {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] row : rows) {
			// regionMatches compares the first two characters: with code 110000, row 110100
			// matches and 120100 does not, and a provinceCode shorter than two characters matches
			// nothing.
			if (!row[0].endsWith("0000") && row[0].regionMatches(0, provinceCode, 0, 2)) {
				list.add(row);
			}
		}
		return list;
	}
}
