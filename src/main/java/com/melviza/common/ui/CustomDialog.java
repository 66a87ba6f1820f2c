/*
 * Builds an AlertDialog around an inflated layout: RawMaterials names the activity, layout and
 * button texts, TextSettings fill text or image views, and each button press is reported to an
 * optional Handler before the dialog is cancelled. prepareCustomDialog inflates and wires
 * everything without showing it; showCustomDialog does the same and then shows it. Outcomes arrive
 * as Message.what values equal to the three button constants, passed to handleMessage directly, so
 * the handler runs on the thread delivering the click, not through its message queue.
 */
package com.melviza.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melviza.common.DBG;

public class CustomDialog {

	/**
	 * Values put in Message.what for the outcome handler, one per button kind.
	 */
	public static final int POSITIVE_BUTTON_PRESSED = 1;
	public static final int NEGATIVE_BUTTON_PRESSED = 0;
	public static final int NEUTRAL_BUTTON_PRESSED = -1;

	/**
	 * <H2>A Class For Tending To All Your Raw Material Needs</H2> Holds the
	 * activity, the layout of the dialog, the contents of its views and the
	 * button texts (a null text leaves that button out).
	 * <P>
	 * If you want to set the content of an imageview within your layout (a
	 * Bitmap) then just use a <code>CustomDialog.TextSetting</code> for that
	 * view.
	 */
	public static class RawMaterials {

		Activity activity;
		int viewId;
		TextSetting[] textSettings;
		String pveText;
		String nveTxt;
		String neuTxt;

		public RawMaterials(Activity activity, int viewId,
				TextSetting[] textSettings, String pveText, String nveTxt,
				String neuTxt) {
			this.activity = activity;
			this.viewId = viewId;
			this.textSettings = textSettings;
			this.pveText = pveText;
			this.nveTxt = nveTxt;
			this.neuTxt = neuTxt;
		}

		/**
		 * Leaves out the neutral button by passing a null text.
		 */
		public RawMaterials(Activity activity, int viewId,
				TextSetting[] textSettings, String pveText, String nveTxt) {
			this(activity, viewId, textSettings, pveText, nveTxt, null);
		}

	}

	/**
	 * Content for one view of the layout: text for a TextView, or a bitmap for an ImageView when
	 * built with the Bitmap constructor, which sets forImageView.
	 */
	public static class TextSetting {

		boolean forImageView;
		int id;
		String text;
		Bitmap bitmap;

		public TextSetting(int id, String text) {
			this.id = id;
			this.text = text;
		}

		public TextSetting(int id, Bitmap bitmap) {
			this.forImageView = true;
			this.id = id;
			this.bitmap = bitmap;
		}

	}

	/**
	 * Inflates the layout with no parent and fills each view named in textSettings; ids not found
	 * in the layout are skipped. textSettings must not be null, since its length is read.
	 */
	private static RelativeLayout buildCustomAlert(RawMaterials rm) {

		RelativeLayout rl = (RelativeLayout) rm.activity.getLayoutInflater()
				.inflate(rm.viewId, null);

		for (int i = 0; i < rm.textSettings.length; i++) {
			if (rm.textSettings[i].forImageView) {
				ImageView iv = (ImageView) rl
						.findViewById(rm.textSettings[i].id);
				if (iv != null) {
					iv.setImageBitmap(rm.textSettings[i].bitmap);
				}
			} else {
				TextView tv = (TextView) rl.findViewById(rm.textSettings[i].id);
				if (tv != null) {
					tv.setText(rm.textSettings[i].text);
				}
			}
		}

		return rl;
	}

	/**
	 * Builds through prepareCustomDialog and shows at once; the returned dialog lets the caller
	 * dismiss it later.
	 */
	public static AlertDialog showCustomDialog(RawMaterials rawMaterials,
			final Handler outcomeHandler) {

		AlertDialog customDialog = null;
		
		customDialog = prepareCustomDialog(rawMaterials, outcomeHandler);
		customDialog.show();

		return customDialog;
	}

	public static AlertDialog prepareCustomDialog(RawMaterials rawMaterials,
			final Handler outcomeHandler) {
		AlertDialog customDialog;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(
				rawMaterials.activity);

		View alertView = buildCustomAlert(rawMaterials);

		builder.setView(alertView);

		// Each button is added only when its text is non-null; with all three null the dialog has
		// no buttons.
		if (rawMaterials.pveText != null) {
			builder.setPositiveButton(rawMaterials.pveText,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							DBG.write("Positive Button pressed in Custom Dialog");
							if (outcomeHandler != null) {
								Message m = new Message();
								m.what = POSITIVE_BUTTON_PRESSED;
								outcomeHandler.handleMessage(m);
							}
							// The handler is told the outcome before cancel, so it runs while the
							// dialog is still open.
							dialog.cancel();
						}
					});
		}

		if (rawMaterials.nveTxt != null) {
			builder.setNegativeButton(rawMaterials.nveTxt,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							DBG.write("Negative Button pressed in Custom Dialog");
							if (outcomeHandler != null) {
								Message m = new Message();
								m.what = NEGATIVE_BUTTON_PRESSED;
								outcomeHandler.handleMessage(m);
							}
							dialog.cancel();
						}
					});
		}

		if (rawMaterials.neuTxt != null) {
			builder.setNeutralButton(rawMaterials.neuTxt,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							DBG.write("Neutral Button pressed in Custom Dialog");
							if (outcomeHandler != null) {
								Message m = new Message();
								m.what = NEUTRAL_BUTTON_PRESSED;
								outcomeHandler.handleMessage(m);
							}
							dialog.cancel();
						}
					});
		}

		customDialog = builder.create();
		return customDialog;
	}

}
