/*
 * Base for the overlay's sub-buttons. It inflates a given layout into itself, fills the image and
 * text from an ASButtonInfo, and registers itself as its own click listener, so each subclass only
 * supplies onClick.
 */
package com568e.portal568play.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressLint("InflateParams")
abstract class ABASButton extends RelativeLayout implements View.OnClickListener {
	
	protected ASButtonInfo btnInfo;
	protected ImageView img;
	protected TextView txt;

	public ABASButton(Context context, ASButtonInfo btnInfo, int layoutId) {
		super(context);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with this view as the root attaches the layout's children directly. That is
		// why the findViewById calls below find them, so the layout must contain both ids.
		inflater.inflate(layoutId, this);
		
		img = (ImageView) findViewById(R.id.sdk568_as_button_img);
		txt = (TextView) findViewById(R.id.sdk568_as_button_text);
		
		txt.setText(btnInfo.getBtnTitle());
		LogUtil.getInstance().log("[ABASButton] getBtnTitle: " + btnInfo.getBtnTitle());
		img.setImageDrawable(btnInfo.getIcon());
		
		this.btnInfo = btnInfo;
		
		this.setClickable(true);
		this.setOnClickListener(this);
	}
}
