/*
 * Adapts a list of Bitmaps to a grid, one cell per bitmap: each cell is inflated from the given
 * layout resource, whose root must be an ImageView, and shows the bitmap at its position.
 */
package app.welneno;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Shows each background of BackgroundList's grid in the given cell layout (an ImageView).
 */
public class BitmapAdapter extends ArrayAdapter<Bitmap> {

	private int resourceId;
	private LayoutInflater inflater;

	public BitmapAdapter(Context context, int resource, ArrayList<Bitmap> objects) {
		super(context, resource, objects);
		resourceId = resource;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a cell with nothing to recycle is inflated; attachToRoot is false so the
		// AdapterView attaches the returned view itself.
		if (convertView == null) {
			convertView = inflater.inflate(resourceId, parent, false);
		}
		((ImageView) convertView).setImageBitmap(getItem(position));
		return convertView;
	}
}
