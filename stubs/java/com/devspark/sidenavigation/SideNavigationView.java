/*
 * Stand-in for the side-menu library com.devspark.sidenavigation, which no package registry
 * serves. Only what the app calls: a view placed over a screen's content that lists the items of
 * a menu resource (title and icon), stays hidden until toggleMenu(), and on a tap hides itself and
 * hands the item's id to the callback.
 */
package com.devspark.sidenavigation;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SideNavigationView extends LinearLayout {

	public enum Mode {
		LEFT, RIGHT
	}

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final ListView listView;
	private final List<Integer> itemIds = new ArrayList<Integer>();
	private final List<Integer> itemIcons = new ArrayList<Integer>();
	private ISideNavigationCallback callback;

	public SideNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		listView = new ListView(context);
		listView.setBackgroundColor(Color.rgb(240, 240, 240));
		int width = (int) (240 * getResources().getDisplayMetrics().density);
		addView(listView, new LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setVisibility(GONE);
				if (callback != null)
					callback.onSideNavigationItemClick(itemIds.get(position));
			}
		});
		setVisibility(GONE);
	}

	/**
	 * Reads the &lt;item&gt; elements of the menu resource: android:id, android:title and
	 * android:icon.
	 */
	public void setMenuItems(int menu) {
		List<String> titles = new ArrayList<String>();
		itemIds.clear();
		itemIcons.clear();
		XmlResourceParser parser = getResources().getXml(menu);
		try {
			for (int event = parser.next(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlResourceParser.START_TAG && "item".equals(parser.getName())) {
					itemIds.add(parser.getAttributeResourceValue(ANDROID_NS, "id", 0));
					itemIcons.add(parser.getAttributeResourceValue(ANDROID_NS, "icon", 0));
					int title = parser.getAttributeResourceValue(ANDROID_NS, "title", 0);
					titles.add(title != 0 ? getContext().getString(title) : parser.getAttributeValue(ANDROID_NS, "title"));
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Unreadable menu resource " + menu, e);
		} finally {
			parser.close();
		}
		listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, titles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				row.setTextColor(Color.BLACK);
				row.setCompoundDrawablesWithIntrinsicBounds(itemIcons.get(position), 0, 0, 0);
				return row;
			}
		});
	}

	public void setMenuClickCallback(ISideNavigationCallback callback) {
		this.callback = callback;
	}

	public void setMode(Mode mode) {
		setGravity(mode == Mode.LEFT ? Gravity.LEFT : Gravity.RIGHT);
	}

	public void toggleMenu() {
		setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
	}
}
