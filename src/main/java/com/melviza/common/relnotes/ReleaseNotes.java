package com.melviza.common.relnotes;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melviza.common.R;

/**
 * <H1>A Simple Mechanism for Displaying Release Notes
 * </H1>
 * <P>
 * This abstract class provides a simple method to display text formatted release
 * notes within your app.
 * </P>
 * <P>
 * Description lines that exceed 28 characters in length are made to wrap at
 * the first space after 28 characters.
 * </P>
 * <P>
 * The text for the dialog is provided by you in the form of a two dimensional
 * String array. Each inner String array represents a single change, the first
 * element of which is the 'heading', or title of the change. The following
 * elements contain a short description of the change.
 * </P>
 * <P>
 * The (outer) array should be sorted so that the most recent changes appear
 * first. When a stored first line is given, the changes from that heading
 * onwards are left out.
 * </P>
 * <P>
 * The viewing facility provided by this abstract class places the changes in
 * the format: underlined title - description in order, separated from the
 * previous change by a new line.
 * </P>
 */
public abstract class ReleaseNotes {

	/**
	 * <H1>Specifies the Release Notes</H1>
	 * <P>
	 * Your app should override this function using a declaration such as the
	 * following. Description lines are wrapped after a <i>maximum of
	 * twenty-eight</i> characters.
	 * </P>
	 * 
	 * @return the release notes
	 * 
	 * 
	 * 		<pre>
	 *  public String[][] getTextArray() {
	 *    return new String[][] {
	 *        new String[] {
	 *            &quot;Version 4.23&quot;,
	 *            &quot;A quick paragraph documenting &quot;,
	 *            &quot;the change perhaps over &quot;,
	 *            &quot;mutliple lines.&quot;
	 *          },
	 *          new String[] {
	 *            &quot;Version 4.22&quot;,
	 *            &quot;Another shorter paragraph here&quot;
	 *          },
	 *          new String[] {
	 *            &quot;Version 4.21&quot;,
	 *            &quot;Detailed technical stuff here&quot;
	 *          }
	 *      };
	 *  }
	 * </pre>
	 */
	public abstract String[][] getTextArray();

	/**
	 * Heading of the newest change, or "" when there are no changes or the first one is empty.
	 * Passing it back to getTextInternal(String) leaves out that change and every older one.
	 */
	public String getFirstLineInternal() {
		final String[][] text = getTextArray();

		if (text.length == 0 || text[0].length == 0)
			return "";
		return text[0][0];
	}

	public String getTextInternal() {
		return getTextInternal("");
	}

	/**
	 * leaveOutFrom must not be null, and "" shows every change. A heading that compares exactly
	 * equal to it stops the output, so that change and all later ones are left out.
	 */
	public String getTextInternal(String leaveOutFrom) {
		final String[][] text = getTextArray();
		final StringBuffer sb = new StringBuffer();
		boolean finished = false;

		for (int i = 0; i < text.length && !finished; i++) {
			if (leaveOutFrom.length() > 0 && text[i].length > 0
					&& text[i][0].compareTo(leaveOutFrom) == 0) {
				finished = true;
				continue;
			}

			// Every change after the first is preceded by a blank line. An empty inner array adds
			// only that line.
			if (i != 0)
				sb.append("\n");

			for (int j = 0; j < text[i].length; j++) {
				if (j == 0) {
					sb.append(text[i][0] + "\n");
					// The heading is underlined with one '^' per character, so "Version 4.23" gets
					// twelve.
					for (int k = 0; k < text[i][0].length(); k++) {
						sb.append('^');
					}
					sb.append('\n'); // No wordwrap for headings
					continue;
				}

				if (j > 1)
					sb.append("\n"); // Not between title and first line of
										// description

				String s = text[i][j];

				int k;
				int x = 0;
				int y = 0;

				// Each output line starts with a tab. A space is kept while at most 28 characters
				// are on the line. The first space after that becomes the line break and is
				// dropped, so a line holds 29 characters or more. A newline in the text always
				// breaks and resets the count. Words without spaces are never split.
				for (k = 0; k < s.length(); k++) {
					if (x == 0)
						sb.append('\t');
					final char ch = s.charAt(k);
					if (ch != '\n'
							&& (x <= 28 || ch != ' ' && ch != '\n')) {
						sb.append(ch);
						x++;
					} else {
						sb.append('\n');
						x = 0;
						y++;
					}
				}

				// This closes a line that did not end in a break. An empty description string adds
				// no tab or break of its own.
				if (x != 0)
					sb.append('\n');
			}
		}

		return sb.toString();
	}

	/**
	 * The dialog body is built by inflating release_notes_dialog into itself. A missing text view
	 * or button is skipped.
	 */
	private class DialogContent extends LinearLayout {

		private Dialog dialog;

		public DialogContent(Dialog dialog, Context context,
				String leaveOutFrom) {
			super(context);

			this.dialog = dialog;

			// With attachToRoot true the inflater returns this layout, so the lookups below search
			// its inflated children.
			final View v = LayoutInflater.from(context).inflate(
					R.layout.release_notes_dialog, this, true);

			final TextView tv = (TextView) v.findViewById(R.id.relNotesTextView);
			if (tv != null) {
				tv.setMovementMethod(new ScrollingMovementMethod());
				tv.setText(getTextInternal(leaveOutFrom));

				// textSize is read when the view is built, so a later change affects only new
				// dialogs.
				if (textSize != 0)
					tv.setTextSize(textSize);

			}

			final Button b = (Button) v.findViewById(R.id.dismissButton);
			if (b != null) {
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Only the Dialog given to the constructor is closed.
						DialogContent.this.dialog.dismiss();
					}
				});
			}

		}

	};

	public View getDialogViewInternal(Dialog dialog, Context context) {
		return getDialogViewInternal(dialog, context, "");
	}

	public View getDialogViewInternal(Dialog dialog, Context context,
			String leaveOutFrom) {
		return new DialogContent(dialog, context, leaveOutFrom);
	}

	/**
	 * Text size for the release notes; 0 keeps the layout's size.
	 */
	public static float textSize = (float) 0.0;

}
