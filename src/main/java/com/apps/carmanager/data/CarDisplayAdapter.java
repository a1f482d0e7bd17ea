package com.apps.carmanager.data;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.apps.carmanager.R;

/**
 * Raw ArrayAdapter that shows each CarDisplay as one TextView, with its image drawn to the left of
 * the text.
 */
public class CarDisplayAdapter extends ArrayAdapter {
	
	private LayoutInflater inflater;
	
	private static final int RESOURCE = R.layout.car_row;

	public CarDisplayAdapter(Context context, CarDisplay[] objects) {
		super(context, RESOURCE, objects);

		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Check if we've already retrieved the View for this position of
		// the Adapter, if so use it instead of creating a new one
		ViewHolder viewHolder = null;
		if (convertView == null) {
			// Inflate the layout
			convertView = inflater.inflate(RESOURCE, null);

			viewHolder = new ViewHolder();

			// Store Views on ViewHolder
			viewHolder.nameTxVw = (TextView) convertView
					.findViewById(R.id.txtKeyCar);

			// Attach ViewHolder to View
			convertView.setTag(viewHolder);
		} else {
			// Retrieve UI elements from ViewHolder attached to convertView and
			// set new information
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Retrieve the car for this position of the adapter
		CarDisplay car = (CarDisplay) getItem(position);
		// A null item is only logged. The next line would still dereference it.
		if (car == null) {
			Log.e("auto non trovata", Integer.toString(position));
		}
		// Set car information on the View
		viewHolder.nameTxVw.setText(car.getKey());
		// setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
		// its minimum size first. The drawable instance is shared, so every row that uses it gets
		// the same bounds.
		car.getImage().setBounds(0, 0, car.getImage().getMinimumWidth(),
				car.getImage().getMinimumHeight());
		viewHolder.nameTxVw.setCompoundDrawables(car.getImage(), null, null,
				null);
		return convertView;
	}

	static class ViewHolder {
		TextView nameTxVw;
	}

}
