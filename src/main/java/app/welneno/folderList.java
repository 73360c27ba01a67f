/*
 * Shows the folder names from the intent's "SerializableFolder" extra as a list, and opens
 * VariableBox on the tapped folder with its name and its position.
 */
package app.welneno;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the folders found at sync; a tap opens VariableBox on that folder.
 */
public class folderList extends ListActivity {

	SerializableFolder sFol;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sFol = (SerializableFolder) getIntent().getSerializableExtra("SerializableFolder");
		// Without the extra, the list is simply empty.
		if (sFol == null) {
			sFol = new SerializableFolder();
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.address_list, sFol.getFolNames()));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, VariableBox.class);
		// The row position is passed as the folder's num, so the list order must match the order
		// in which the names were added.
		intent.putExtra("num", position);
		intent.putExtra("name", sFol.getFolNames().get(position));
		startActivity(intent);
	}
}
