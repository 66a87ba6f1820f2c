/*
 * Shows one sent message in a vertical, right-aligned row built by inflating the sent_message
 * layout into itself. The constructor looks up the text, date, geo and status views once. repop
 * fills in the text and timestamp, hides the geo image, and picks the status icon from the
 * message's flags. Calling repop again lets the same view show another message.
 */
package com.zalmerix.android.elsalin;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsalin.core.inbox.ShortMessage;

public class SentMessageView extends LinearLayout {

	private TextView		msgTextTv;
	private TextView		timestampTv;
	private ImageView		geoIv;
	private ImageView		statusIv;
	private View			view4top;
	private String			text;
	private AppState		appState;
	private int				yOffset;
	
	public void setYOffset(int yOffset) {
		this.yOffset = yOffset;
	}
	
	@SuppressLint("NewApi")
	public int getImageryHeight() {
		// Gives the pixel distance from the top of LinearLayout02 to the bottom of the date, which
		// is only meaningful after layout; getY needs API 11.
		return (int) (timestampTv.getY() + timestampTv.getHeight() - view4top.getY());
	}
	
	public void repop(ShortMessage msg) {
		text = msg.text;
		geoIv.setVisibility(INVISIBLE);
		msgTextTv.setText(text);
		timestampTv.setText(AppState.dateToString(msg.timestamp));
		// A queued message shows the pending icon even if it is also marked delivered. A message
		// that is neither queued nor delivered has its status icon hidden.
		if (msg.queued) {
			statusIv.setBackgroundResource(R.drawable.pending);
			statusIv.setVisibility(VISIBLE);
		} else if (msg.delivered) {
			statusIv.setBackgroundResource(R.drawable.delivered);
			statusIv.setVisibility(VISIBLE);
		} else {
			statusIv.setVisibility(INVISIBLE);
		}		
	}
	
	public SentMessageView(AppState appState, ShortMessage msg) {
		this(appState);
		repop(msg);
	}
	
	public SentMessageView(AppState appState) {
		super(appState.activity);
		setOrientation(VERTICAL);
		setGravity(Gravity.RIGHT);
		appState.layoutInflater.inflate(R.layout.sent_message, this, true);
		geoIv = (ImageView) findViewById(R.id.GeoImage);
		msgTextTv = (TextView) findViewById(R.id.SentText);
		timestampTv = (TextView) findViewById(R.id.SentDate);
		statusIv = (ImageView) findViewById(R.id.DeliveredImage);
		view4top = findViewById(R.id.LinearLayout02);
	}	
}
