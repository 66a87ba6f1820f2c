/*
 * Shows one received message in a vertical, left-aligned row built by inflating the
 * received_message layout into itself. The constructor looks up the child views once, and repop
 * fills in the text and formatted timestamp and hides the geo image. Calling repop again lets the
 * same view show another message.
 */
package com.zalmerix.android.elsalin;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsalin.core.inbox.ShortMessage;

public class ReceivedMessageView extends LinearLayout {

	private TextView		msgTextTv;
	private TextView		timestampTv;
	private ImageView		geoIv;
	private View			view4top;
	private String			text;
	private AppState		appState;
	private int				yOffset;
	
	public void setYOffset(int yOffset) {
		this.yOffset = yOffset;
	}
	
	@SuppressLint("NewApi")
	public int getImageryHeight() {
		return (int) (timestampTv.getY() + timestampTv.getHeight() - view4top.getY());
	}
	
	public void repop(ShortMessage msg) {
		text = msg.text;
		geoIv.setVisibility(INVISIBLE);
		msgTextTv.setText(text);
		timestampTv.setText(AppState.dateToString(msg.timestamp));

	}
	
	public ReceivedMessageView(AppState appState, ShortMessage msg) {
		this(appState);
		repop(msg);
	}
	
	public ReceivedMessageView(AppState appState) {
		super(appState.activity);
		this.appState = appState;
		setOrientation(VERTICAL);
		setGravity(Gravity.LEFT);
		appState.layoutInflater.inflate(R.layout.received_message, this, true);
		geoIv = (ImageView) findViewById(R.id.GeoImage);
		msgTextTv = (TextView) findViewById(R.id.ReceivedText);
		// Received text gets the app's receive typeface.
		appState.setRxTypeface(msgTextTv);
		timestampTv = (TextView) findViewById(R.id.ReceivedDate);
		view4top = findViewById(R.id.LinearLayout02);
	}	
}
