package com.velvetor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvetor.dbprovider.DBManager;
import com.velvetor.dbprovider.DBOpenHelper;

import java.util.ArrayList;

/**
 * Choosing the city by hand: a province, then one of its cities, from gb2260 in the bundled city
 * database. Returns "cityname" as province and city, e.g. "广东省深圳市"; closed without a choice it
 * returns no data.
 */
public class provinceList extends Activity {
	private DBOpenHelper dbOpenHelper;
	private ArrayList<String> ids = new ArrayList<String>();
	private ArrayList<String> names = new ArrayList<String>();
	private String province;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new DBManager(this).copyDatabase();
		dbOpenHelper = new DBOpenHelper(this, DBManager.DB_NAME);
		showProvinces();
	}

	private void showProvinces() {
		province = null;
		ListView listView = show(R.layout.activity_provincelist, R.id.listview_province, "选择省份",
				dbOpenHelper.getProvinces());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showCities(ids.get(position), names.get(position));
			}
		});
	}

	private void showCities(String provinceId, String provinceName) {
		ListView listView = show(R.layout.activity_citylist, R.id.listview_city, provinceName,
				dbOpenHelper.getCities(provinceId));
		province = provinceName;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("cityname", province + names.get(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	/** Shows a layout with the rows of the cursor (id, name) in its list. */
	private ListView show(int layout, int listId, String title, Cursor cursor) {
		setContentView(layout);
		((TextView) findViewById(R.id.title_textView)).setText(title);
		findViewById(R.id.back_imageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		ids.clear();
		names.clear();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			ids.add(cursor.getString(0));
			names.add(cursor.getString(1));
		}
		cursor.close();
		ListView listView = (ListView) findViewById(listId);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		return listView;
	}

	/** Back from the cities goes to the provinces. */
	@Override
	public void onBackPressed() {
		if (province != null)
			showProvinces();
		else
			super.onBackPressed();
	}
}
