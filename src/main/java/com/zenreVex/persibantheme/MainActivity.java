/*
 * Driven by two parallel string arrays: launcher_titles fills the list, and launcher_screens gives
 * the class name opened for the same position.
 */
package com.zenreVex.persibantheme;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the audio screens by title and opens the one tapped. */
public class MainActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.launcher_titles)));
	}

	@Override
	protected void onListItemClick(ListView list, View row, int position, long id) {
		// The two arrays must match in length and order; a tapped row beyond the end of
		// launcher_screens throws ArrayIndexOutOfBoundsException.
		startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.launcher_screens)[position]));
	}
}
