/*
 * Two linked spinners pick a province and a city from rows of {code, name} read through
 * ReadDataBase; element 0 is matched against codes and element 1 is shown. Changing the province
 * refills the city spinner. The current city code stays selected when the new province has it;
 * otherwise the first city is selected. provCode and cityCode change only on wheel_sure, so the
 * dialog opens on the last confirmed choice.
 */
package com.evlevio.bestpayclientlite.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.evlevio.bestpayclientlite.R;
import com.evlevio.bestpayclientlite.db.ReadDataBase;

import java.io.IOException;
import java.util.List;

/**
 * Province/city picker. init() loads the table (callers run it off the main thread), CreateDialog()
 * fills the two pickers with the given codes selected; wheel_sure keeps the choice, closes the
 * dialog and sends what=527 to the handler, after which the getters return the choice.
 */
public class WheelDialog extends Dialog {
	private Handler handler;
	private String provCode;
	private String cityCode;
	private ReadDataBase db;
	private List<String[]> provinces;
	private String[] country;
	private String[] city;
	private Spinner countryView;
	private Spinner cityView;

	public WheelDialog(Context context, Handler handler, String provCode, String cityCode) {
		super(context);
		this.handler = handler;
		this.provCode = provCode;
		this.cityCode = cityCode;
	}

	/**
	 * Returns false when the database cannot be opened or holds no provinces. CreateDialog and
	 * getCountryName need init to have returned true, because both use db and provinces.
	 */
	public boolean init() {
		try {
			db = new ReadDataBase(getContext());
		} catch (IOException e) {
			return false;
		}
		provinces = db.getProvinces();
		return !provinces.isEmpty();
	}

	public void CreateDialog() {
		setTitle(R.string.location_button);
		setContentView(R.layout.dialog_city);
		countryView = (Spinner) findViewById(R.id.country);
		cityView = (Spinner) findViewById(R.id.city);
		countryView.setAdapter(adapter(provinces));
		// indexOf falls back to row 0, so an unknown provCode opens on the first province.
		countryView.setSelection(indexOf(provinces, provCode));
		fillCities(countryView.getSelectedItemPosition());
		countryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				fillCities(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		findViewById(R.id.wheel_sure).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The city list is read again for the chosen province, so the city spinner's
				// position points into the same rows that fillCities showed.
				country = provinces.get(countryView.getSelectedItemPosition());
				city = db.getCities(country[0]).get(cityView.getSelectedItemPosition());
				provCode = country[0];
				cityCode = city[0];
				dismiss();
				// Sent after dismiss. The handler then reads the choice through the getters;
				// before this click, country and city are still null.
				handler.sendEmptyMessage(527);
			}
		});
	}

	/** {province name, city name} of the given codes; "" for a code not in the table. */
	public String[] getCountryName(String provCode, String cityCode) {
		return new String[] { name(provinces, provCode), name(db.getCities(provCode), cityCode) };
	}

	public String getCountryName() {
		return country[1];
	}

	public String getCityName() {
		return city[1];
	}

	public String getCountryCode() {
		return country[0];
	}

	public String getCityCode() {
		return city[0];
	}

	// Shows the cities of the province at position, keeping cityCode selected when it is there.
	private void fillCities(int position) {
		List<String[]> cities = db.getCities(provinces.get(position)[0]);
		cityView.setAdapter(adapter(cities));
		cityView.setSelection(indexOf(cities, cityCode));
	}

	private ArrayAdapter<String> adapter(List<String[]> rows) {
		String[] names = new String[rows.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = rows.get(i)[1];
		}
		return new ArrayAdapter<String>(getContext(), R.layout.country_layout, R.id.country_name, names);
	}

	/**
	 * A code that no row carries gives 0, so the first row is selected.
	 */
	private static int indexOf(List<String[]> rows, String code) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i)[0].equals(code)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Linear search like indexOf, but it returns the row's name, and "" when no row matches.
	 */
	private static String name(List<String[]> rows, String code) {
		for (String[] row : rows) {
			if (row[0].equals(code)) {
				return row[1];
			}
		}
		return "";
	}
}
