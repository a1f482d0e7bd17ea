/*
 * Shows a panel as VISIBLE or hides it as GONE, so a hidden panel takes no layout space.
 */
package com.apps.carmanager.utility;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class SHRGarage {
	public static void setLayoutAnim_slidedown(ViewGroup panel, Context ctx) {
		
		panel.setVisibility(View.VISIBLE);
	}

	public static void setLayoutAnim_slideup(ViewGroup panel, Context ctx) {

		panel.setVisibility(View.GONE);
	}
}
