/*
 * Lets a calling activity obtain a cropped image. Static launchers start this activity with a
 * CAMERA or GALLERY action, the destination file URI as data and an ASPECT_RATIO extra. onResume
 * starts the camera or picker, and onActivityResult records the chosen image so that the following
 * onResume builds the cropping screen. That screen decodes a downsampled bitmap, and the inner
 * CropView draws it fitted to the canvas under a shaded frame, which the touch listener moves or
 * resizes at the fixed aspect. OK maps the frame back to bitmap pixels and writes a PNG to the
 * destination, and every exit reports through passBackResult, which finishes the activity.
 */
package com.melviza.common.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Region;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melviza.common.DBG;
import com.melviza.common.R;
import com.melviza.common.ui.BitmapShrinker;
import com.melviza.common.ui.DisplaySize;
import com.melviza.common.ui.JoshuaDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ImageProcurementActivity extends Activity {
	/**
	 * Request codes for the two child activities; onActivityResult uses them to decide where the
	 * selected image URI comes from.
	 */
	static final private int CAMERA_CAPTURE = 1001;
	static final private int PHOTO_PICKER = 1002;

	private int activityResult = Activity.RESULT_CANCELED;

	// Persistent state variables:
	private boolean captured;
	/**
	 * Set when a child activity returns anything but RESULT_OK, or when the user cancels; the next
	 * onResume then finishes with a cancelled result.
	 */
	private boolean aborted;
	private boolean cropped;
	/**
	 * Downsampled working bitmap: CropView draws it, the rotate button replaces it, and OK crops
	 * from it.
	 */
	private Bitmap fullBitmap;

	private DisplayMetrics displayMetrics;
	/**
	 * Canvas size recorded on the first draw of each CropView and -1 until then; OK needs these
	 * values to undo the screen-to-bitmap mapping.
	 */
	private int canvasW = -1;
	private int canvasH = -1;
	/**
	 * Handle circle radius in pixels (10dp); a press within three radii of a handle starts a
	 * resize.
	 */
	private int radius = -1;

	/**
	 * Crop frame in canvas pixels. A cropLeft of -1 means the initial frame has not been computed
	 * yet, and each CropView constructor resets all four edges to -1.
	 */
	private int cropLeft;
	private int cropRight;
	private int cropTop;
	private int cropBottom;
	/**
	 * Canvas rectangle that the bitmap is drawn into, set by calcBounds; moves and resizes keep
	 * the frame inside it.
	 */
	private int minL, minT, maxR, maxB;
	/**
	 * Required width/height ratio of the crop frame, read from the ASPECT_RATIO extra.
	 */
	private float aspect = 1.0f;
	private CropView cropView;
	private View touchView;
	private ImageView largePhotoIv;
	/**
	 * Destination file URI taken from the intent data: the camera writes its capture here, and the
	 * cropped PNG later overwrites it.
	 */
	private Uri outputUri;
	/**
	 * Guards theInstance, which holds this activity from its onCreate until its own onDestroy.
	 */
	private static Object syncObj = new Object();
	private static ImageProcurementActivity theInstance;

	private static final String CAMERA_ACTION = "CAMERA";
	private static final String GALLERY_ACTION = "GALLERY";

	private RelativeLayout rootLayout;
	private JoshuaDialog joshuaDialog;
	/**
	 * Image to crop: either the camera's output URI or the URI the picker returned.
	 */
	private Uri selectedImageUri;

	/**
	 * Builds an explicit intent for this activity, where the action picks camera or gallery in
	 * onResume, the data is the output file and the bundle carries the aspect. The caller gets the
	 * outcome in its onActivityResult under requestCode.
	 */
	static private void launchCameraOrPicker(Activity parent, Uri destUri, int requestCode, boolean camera, float aspect) throws ActivityNotFoundException {
		Intent newActivity = new Intent();
		DBG.write("Uri: '" + destUri.toString() + "'");

		newActivity.setClass(parent.getBaseContext(), com.melviza.common.media.ImageProcurementActivity.class);
		newActivity.setAction(camera ? CAMERA_ACTION : GALLERY_ACTION);
		newActivity.setData(destUri);

		// Add the aspect ratio to the extra bundle
		Bundle mBundle = new Bundle();
		mBundle.putFloat("ASPECT_RATIO", aspect);
		newActivity.putExtras(mBundle);

		parent.startActivityForResult(newActivity, requestCode);
	}

	static public void launchCamera(Activity parent, Uri destUri, int requestCode, float aspect) throws ActivityNotFoundException {
		launchCameraOrPicker(parent, destUri, requestCode, true, aspect);
	}

	/**
	 * Without an aspect the frame is square (1.0); the same default applies to launchGallery
	 * below.
	 */
	static public void launchCamera(Activity parent, Uri destUri, int requestCode) throws ActivityNotFoundException {
		launchCameraOrPicker(parent, destUri, requestCode, true, 1.0f);
	}

	static public void launchGallery(Activity parent, Uri destUri, int requestCode, float aspect) throws ActivityNotFoundException {
		launchCameraOrPicker(parent, destUri, requestCode, false, aspect);
	}

	static public void launchGallery(Activity parent, Uri destUri, int requestCode) throws ActivityNotFoundException {
		launchCameraOrPicker(parent, destUri, requestCode, false, 1.0f);
	}

	/**
	 * Adds up getLeft offsets along the parent chain until the parent is the root view, giving the
	 * view's x offset within the root.
	 */
	private int getRelativeLeft(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getLeft();
		else
			return myView.getLeft() + getRelativeLeft((View) myView.getParent());
	}

	/**
	 * Same walk as getRelativeLeft, but for the y offset; it only feeds calcBounds' debug output.
	 */
	private int getRelativeTop(View myView) {
		if (myView.getParent() == myView.getRootView())
			return myView.getTop();
		else
			return myView.getTop() + getRelativeTop((View) myView.getParent());
	}

	/**
	 * Asks any installed picker for an image; the result arrives in onActivityResult under
	 * PHOTO_PICKER.
	 */
	private void launchGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, PHOTO_PICKER);
	}

	private void launchCamera() {
		try {
			Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera write the full image to outputUri, so onActivityResult
			// reads that URI rather than the returned data.
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

			startActivityForResult(captureIntent, CAMERA_CAPTURE);
		} catch (ActivityNotFoundException ex) {
			joshuaDialog.show("Error", "Capturing images from\na Camera is\nnot supported on\nthis device");
		}
	}

	/**
	 * Ends with RESULT_OK or RESULT_CANCELED. On failure the file at outputUri's path is deleted,
	 * so a cancelled request leaves no partial image behind. When this activity is embedded in a
	 * parent, the result is set on the parent instead.
	 */
	void passBackResult(boolean ok) {
		int result = ok ?  RESULT_OK : RESULT_CANCELED;

		if (!ok) {
			File f = new File(outputUri.getPath());
			f.delete();
		}
		if (getParent() == null)
			setResult(result);
		else
			getParent().setResult(result);
		finish();
	}

	/**
	 * Draws the bitmap fitted to the canvas, shades everything outside the crop frame, and draws
	 * the frame with four edge handles. All its state lives in the enclosing activity's fields.
	 */
	public class CropView extends View {
		Paint paint = new Paint();

		public CropView(Context context) {
			super(context);
			// Resetting cropLeft to -1 makes the next onDraw recompute the bounds and the initial
			// frame; this is how a rotation gets a fresh frame.
			cropLeft = cropRight = cropTop = cropBottom = -1;
		}

		public CropView(Context context, AttributeSet attrs) {
			super(context, attrs);
			cropLeft = cropRight = cropTop = cropBottom = -1;
		}

		public CropView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			cropLeft = cropRight = cropTop = cropBottom = -1;
		}
		/**
		 * Fits the bitmap into the canvas keeping its proportions and centres it on the other
		 * axis; pm is bitmap pixels per canvas pixel. Example: canvas 1000x1000, bitmap 800x400:
		 * bAsp 2 > 1, pm 0.8, drawn height 500, so minL 0, maxR 999, minT 250, maxB 750.
		 */
		void calcBounds(Canvas canvas) {
			float x1, x2, y1, y2, pm;
			int bw = fullBitmap.getWidth();
			int bh = fullBitmap.getHeight();

			float bAsp = (float) bw / (float) bh;
			float cAsp = (float) canvasW / (float) canvasH;

			// Set bitmap display parameters based on aspect...
			if (bAsp > cAsp) {
				// The bitmap is relatively wider than the canvas, so it spans the full width and
				// is centred vertically.
				pm = ((float) bw / (float) (canvasW));
				x1 = 0.0f;
				x2 = canvasW - 1;
				y1 = ((float) canvasH / 2.0f) - ((float) bh / pm / 2.0f);
				y2 = ((float) canvasH / 2.0f) + ((float) bh / pm / 2.0f);
			} else {
				// Otherwise it spans the full height and is centred horizontally.
				pm = ((float) bh / (float) (canvasH));
				x1 = (canvasW / 2) - ((float) bw / pm / 2.0f);
				x2 = (canvasW / 2) + ((float) bw / pm / 2.0f);
				y1 = 0.0f;
				y2 = canvasH - 1;
			}

			DBG.write("PM: " + pm);
			DBG.write("bw: " + bw);
			DBG.write("bh: " + bh);
			DBG.write("TOP: " + getRelativeTop(this));
			minL = (int) (x1);
			minT = (int) (y1);
			maxR = (int) (x2);
			maxB = (int) (y2);

			DBG.write("minL: " + minL);
			DBG.write("minT: " + minT);
			DBG.write("maxR: " + maxR);
			DBG.write("maxB: " + maxB);
		}

		@Override
		public void onDraw(Canvas canvas) {
			int cw = canvas.getWidth();
			int ch = canvas.getHeight();

			// First draw since this view was created: record the canvas size, lay out the bitmap,
			// and pick the largest centred frame of the required aspect.
			if (cropLeft == -1) {
				DBG.write("Canvas is " + canvas.getWidth() + "x" + canvas.getHeight());
				canvasW = cw;
				canvasH = ch;
				calcBounds(canvas);

				radius = DisplaySize.dpToPixels(displayMetrics, 10);

				// Work out whether our initial guess for the crop box dimension is based on the width or the height...
				if ((float) (maxR-minL) / (float) (maxB-minT) > aspect) {
					// Set dimensions along the vertical axis:
					cropTop = minT;
					cropBottom = maxB;

					// Continuing the calcBounds example with aspect 1: the 999x500 drawn area is
					// wider than 1, so the frame takes the full 250..750 height, and tmp 250
					// around the centre 500 gives left 250 and right 750.
					int tmp = (int) (((float) (cropBottom - cropTop) * aspect) / 2.0f);

					cropLeft = cw / 2 - tmp;
					cropRight = cw / 2 + tmp;
				} else {
					// Set dimensions along the horizontal axis:
					cropLeft = minL;
					cropRight = maxR;

					// Full-width case: the height is the width divided by the aspect, centred on
					// the canvas middle.
					int tmp = (int) (((float) (cropRight - cropLeft) / aspect) / 2.0f);

					cropTop = ch / 2 - tmp;
					cropBottom = ch / 2 + tmp;
				}
			}

			// Draw the image itself...
			canvas.save();
			// clipRect with REPLACE discards the previous clip, so each shading step below sets
			// its own region from scratch.
			canvas.clipRect(0.0f, 0.0f, cw, ch, Region.Op.REPLACE);
			canvas.drawColor(Color.TRANSPARENT);
			// The whole bitmap is stretched into the fitted rectangle from calcBounds.
			Rect rSrc = new Rect(0, 0, fullBitmap.getWidth(), fullBitmap.getHeight());
			Rect rDst = new Rect(minL, minT, maxR, maxB);
			canvas.drawBitmap(fullBitmap, rSrc, rDst, null);

			// Darken the top of the image...
			canvas.clipRect(0.0f, 0.0f, cw, cropTop, Region.Op.REPLACE);
			// 0x80000000 is half-transparent black, so the shaded strips still show the image.
			canvas.drawColor(0x80000000);

			// Darken the bottom of the image...
			canvas.clipRect(0.0f, cropBottom, cw, ch, Region.Op.REPLACE);
			canvas.drawColor(0x80000000);

			// Darken the left of the image...
			canvas.clipRect(0.0f, cropTop, cropLeft, cropBottom, Region.Op.REPLACE);
			// The side strips span only cropTop..cropBottom, so they do not overlap the top and
			// bottom strips and shade those corners twice.
			canvas.drawColor(0x80000000);

			// Darken the right of the image...
			canvas.clipRect(cropRight, cropTop, cw, cropBottom, Region.Op.REPLACE);
			canvas.drawColor(0x80000000);

			// Draw the outline of the crop region...
			canvas.clipRect(0.0f, 0.0f, cw, ch, Region.Op.REPLACE);
			paint.setColor(Color.CYAN);
			paint.setStrokeWidth(5.0f);
			paint.setStyle(Paint.Style.STROKE);
			Path p = new Path();
			p.addRect(cropLeft, cropTop, cropRight, cropBottom, Path.Direction.CW);
			canvas.drawPath(p, paint);

			// Draw the resize controls:
			paint.setStyle(Paint.Style.FILL);

			// Handles sit at the midpoints of the four edges; the touch listener tests the same
			// points.
			int mx = cropLeft + (cropRight-cropLeft)/2;
			int my = cropTop + (cropBottom-cropTop)/2;

			canvas.drawCircle(mx, cropTop, radius, paint);
			canvas.drawCircle(mx, cropBottom, radius, paint);
			canvas.drawCircle(cropLeft, my, radius, paint);
			canvas.drawCircle(cropRight, my, radius, paint);


			canvas.restore();
		}
	}

	/**
	 * Replaces any existing CropView in the touch frame with a new one. Construction resets the
	 * frame fields, so bounds and frame are recomputed on its first draw.
	 */
	private void addCropView() {
		FrameLayout fl = (FrameLayout) rootLayout.findViewById(R.id.touchFrame);

		// Remove the crop view component if it already exists
		if (cropView != null) {
			fl.removeView(cropView);
		}

		cropView = new CropView(this);
		fl.addView(cropView);
		cropView.setOnTouchListener(recropTouchListener);
	}

	/**
	 * Inflates the cropping layout, loads the selected image and wires the rotate, OK and cancel
	 * buttons. onResume calls it on every resume after a capture, so image, rotation and frame are
	 * rebuilt each time.
	 */
	private void showCroppingUi() {
		setContentView(R.layout.image_procurement_activity);
		rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);

		largePhotoIv = (ImageView) rootLayout.findViewById(R.id.largePhotoImageView);
		// The ImageView stays invisible; the CropView does the visible drawing.
		largePhotoIv.setVisibility(View.INVISIBLE);

		// Decoding starts at 1/4 scale. The loop reloads at a finer scale while the longer side is
		// under 512 pixels and the sample can still shrink.
		int inSample = 4;

		do {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = inSample;

			String urlStrLc = selectedImageUri.toString().toLowerCase();

			try {
				// Web URLs are read through a URLConnection; every other scheme goes through the
				// content resolver.
				if (urlStrLc.startsWith("http://") || urlStrLc.startsWith("https://")) {
					DBG.write("Need to load via network from: '" + selectedImageUri.toString() + "'");

					URL url = new URL(selectedImageUri.toString());
					URLConnection conn = url.openConnection();
					InputStream is = conn.getInputStream();

					fullBitmap = BitmapFactory.decodeStream(is, null, opts);				
					is.close();
				} else {
					// Use the content resolver to open the file:
					InputStream is = getContentResolver().openInputStream(selectedImageUri);
					fullBitmap = BitmapFactory.decodeStream(is, null, opts);
					is.close();
				}
			} catch (MalformedURLException e) {
				DBG.write("URL Exception for '" + selectedImageUri.toString());
				fullBitmap = null;
			} catch (IOException ioe) {
				DBG.write("Failed to load '" + selectedImageUri + "': " + ioe.getMessage());
				ioe.printStackTrace();
				fullBitmap = null;
			}

			// A failed read, or a stream BitmapFactory cannot decode, ends the activity as
			// cancelled.
			if (fullBitmap == null) {
				passBackResult(false);
				return;
			}

			// Work out what our max dimension is:
			int tmp = fullBitmap.getWidth() > fullBitmap.getHeight() ? fullBitmap.getWidth() : fullBitmap.getHeight();

			if (inSample == 1 || tmp >= 512) break;

			// Work out what the smallest sample is that is > 512px
			while (tmp < 512 && inSample > 1){
				tmp *= 2;
				inSample /=2;
			}
		} while (true);

		DBG.write("Downsampled image is " + fullBitmap.getWidth() + "x" + fullBitmap.getHeight());

		largePhotoIv.setImageBitmap(fullBitmap);
		addCropView();

		Button button = (Button) rootLayout.findViewById(R.id.rotateButton);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Matrix m = new Matrix();
				DBG.write("Pre-Rotation: " + fullBitmap.getWidth() + "x" + fullBitmap.getHeight());

				// Rotates 90 degrees about the centre; createBitmap sizes the result to the
				// rotated bounds, so width and height swap.
				m.setRotate(90, ((float) fullBitmap.getWidth()) / 2.0f, ((float)fullBitmap.getHeight()) / 2.0f);
				

				try {
					Bitmap b2 = Bitmap.createBitmap(fullBitmap, 0, 0, fullBitmap.getWidth(), fullBitmap.getHeight(), m, true);

					// createBitmap can hand back the source itself, so the old bitmap is recycled
					// only when a new one was made.
					if (b2 != fullBitmap) {
						fullBitmap.recycle();
						fullBitmap = b2;
					}
				} catch (OutOfMemoryError ex) {
					throw ex;
				}
					DBG.write("Post-Rotation: " + fullBitmap.getWidth() + "x" + fullBitmap.getHeight());

				// A new CropView forces the fit and the frame to be recomputed for the swapped
				// dimensions.
				addCropView();
			}

		});

		button = (Button) rootLayout.findViewById(R.id.okButton);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Converts the frame from canvas pixels to bitmap pixels, then crops, shrinks and
				// writes a PNG to outputUri's path.
				aborted = false;

				int bw = fullBitmap.getWidth();
				int bh = fullBitmap.getHeight();

				// Calculate the aspect ratio of the bitmap and canvas
				// so we can work out how to map the selection onto
				// the pixels of the original image.
				float bAsp = (float) bw / (float) bh;
				float cAsp = (float) canvasW / (float) canvasH;
				float pm, lf, rf, tf, bf;

				DBG.write("Bitmap aspect ratio: " + bAsp); 
				DBG.write("Canvas aspect ratio: " + cAsp); 
				DBG.write("l t r b: " + cropLeft + " " + cropTop + " " + cropRight + " " + cropBottom);
				DBG.write("Bitmap size: " + bw + "x" + bh);
				DBG.write("Canvas size: " + canvasW + "x" + canvasH);
				// Each edge becomes a distance from the canvas centre, with left and top measured
				// leftward and upward. The bitmap is drawn centred, so the same distances scaled
				// by pm apply around the bitmap centre. This overwrites the frame fields, and the
				// activity finishes right after.
				cropLeft = canvasW / 2 - cropLeft;
				cropRight -= canvasW / 2;
				cropTop = canvasH / 2 - cropTop;
				cropBottom -= canvasH / 2;


				if (bAsp > cAsp) {
					pm = ((float) bw / (float) (canvasW));
				} else {
					pm = ((float) bh / (float) (canvasH));
				}

				// Example from calcBounds: canvas 1000x1000, bitmap 800x400, frame 250..750. All
				// four distances are 250 and pm is 0.8, so lf 200, rf 600, tf 0 and bf 400, which
				// is clamped to 399 below.
				lf = (bw / 2) - ((float)cropLeft * pm);
				tf = (bh / 2) - ((float)cropTop * pm);
				rf = (bw / 2) + ((float)cropRight * pm);
				bf = (bh / 2) + ((float)cropBottom * pm);


				// Make sure we don't use pixel values that are off the edge of the bitmap:
				if (lf < 0) lf = 0;
				if (tf < 0) tf = 0;
				if (rf >= bw) rf = (float) (bw - 1);
				if (bf >= bh) bf = (float) (bh - 1);

				DBG.write("Crop Dimensions: " + lf + " " + tf + " " + rf + " " + bf);

				// The crop width and height are the float spans truncated to int, so the example
				// yields a 400x399 region before shrinking.
				Bitmap croppedBitmap = BitmapShrinker.shrink(Bitmap.createBitmap(fullBitmap, (int) lf, (int) tf, (int) (rf - lf), (int) (bf - tf)), 512);

				try {
					FileOutputStream out = new FileOutputStream(outputUri.getPath());
					boolean written;
					try {
						// PNG is lossless, so the quality value 90 has no effect. A false return
						// becomes an IOException so that it takes the same failure path.
						written = croppedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
					} finally {
						out.close();
					}
					if (!written) throw new IOException("PNG not written");
				} catch (Exception e) {
					e.printStackTrace();
					passBackResult(false);
					return;
				}

				passBackResult(true);
			}			
		});


		button = (Button) rootLayout.findViewById(R.id.cancelButton);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				aborted = true;

				passBackResult(false);				
			}			
		});
	}

	/**
	 * Touch handler for the CropView: a press near an edge handle resizes that edge, and a press
	 * inside the frame moves it. Each move event applies the delta since the previous event.
	 */
	private OnTouchListener recropTouchListener = new OnTouchListener() {
		private float x0, y0;
		private boolean moving, resizing;
		private boolean resizeL, resizeT, resizeR, resizeB;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				x0 = x;
				y0 = y;

				resizeL = resizeT = resizeR = resizeB = false;
				resizing = false;
				moving = false;

				// See if any of our separation points top/bottom/left/right are within the touch radius:
				for (int i=0; i<4 && !resizing; i++) {
					float px=0.0f, py=0.0f;

					// Work out where the coords for each of the resize points:
					// 0: left
					// 1: top
					// 2: right
					// 3: bottom
					switch (i) {
					case 0:
						px = cropLeft;
						py = cropTop + (cropBottom-cropTop)/2;
						break;
					case 1:
						px = cropLeft + (cropRight-cropLeft)/2;
						py = cropTop;
						break;
					case 2:
						px = cropRight;
						py = cropTop + (cropBottom-cropTop)/2;
						break;
					case 3:
						px = cropLeft + (cropRight-cropLeft)/2;
						py = cropBottom;
						break;
					}

					float dst = (float) Math.sqrt((px-x)*(px-x) + (py-y)*(py-y));

					if (dst < 3 * radius) {
						resizing = true;

						if (i==0)
							resizeL=true;
						else if (i==1)
							resizeT=true;
						else if (i==2)
							resizeR=true;
						else if (i==3)
							resizeB=true;
					}
				}

				// Handle hits take priority. A press outside both the handles and the frame does
				// nothing until the next down.
				if (!resizing && x0 >= cropLeft && x0 <= cropRight && y0>= cropTop && y0 <= cropBottom) {
					moving = true;
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// dx and dy are measured from the previous event, because x0 and y0 are updated
				// after every move.
				float dx = x - x0;
				float dy = y - y0;
				// The pre-move frame is saved so that an invalid resize can be undone in full.
				int l1,t1,r1,b1;

				l1=cropLeft;
				t1=cropTop;
				r1=cropRight;
				b1=cropBottom;

				if (resizing) {
					float w = (float) (cropRight-cropLeft);
					float h = (float)(cropBottom-cropTop);

					float ratio = aspect;
					if (resizeL) {
						cropLeft = (int) (cropLeft + dx);
						w += dx;
					} else if (resizeT) {
						cropTop = (int) (cropTop + dy);
						h += dy;
					} else if (resizeR) {
						cropRight = (int) (cropRight + dx);
						w += dx;
					} else if (resizeB) {
						cropBottom = (int) (cropBottom + dy);
						h += dy;
					}

					// Modify the X or Y dimension that was not changed
					// to match the original aspect ratio:
					float h1 = cropBottom - cropTop;
					float w1 = cropRight - cropLeft;

					// Only one edge moved, so either the height or the width differs from before.
					// The other axis is corrected by the whole mismatch, split evenly between its
					// two edges. Example: width 300, ratio 1, old height 200 gives delta 100, so
					// top moves up 50 and bottom down 50.
					if (resizeT || resizeB) {
						// H was changed, so adjust W:
						float delta = (ratio * h1) - w;
						// Compound assignment truncates the float result back to int. With delta
						// 101, a left edge at 200 lands on 149 and a right edge at 600 on 650, so
						// the two sides move by 51 and 50.
						cropLeft -= delta / 2.0f;
						cropRight += delta / 2.0f;
					} else {
						float delta = (w1 / ratio) - h;

						cropTop -= delta / 2.0f;
						cropBottom += delta / 2.0f;
					}

					// See if we are now too big:
					if (cropRight >= canvasW) {
						float delta = 1 + (cropRight - canvasW);
						cropRight -= delta;
						cropLeft -= delta;
					} else if (cropLeft < 0) {
						float delta = -cropLeft;
						cropLeft += delta;
						cropRight += delta;
					}

					if (cropBottom >= canvasH) {
						float delta = 1 + (cropBottom - canvasH);
						cropBottom -= delta;
						cropTop -= delta;
					} else if (cropTop < 0) {
						float delta = -cropTop;

						cropTop += delta;
						cropBottom += delta;
					}


					// The dimensions must be at least 100 pixels:
					if (cropLeft < minL || cropTop < minT || cropRight >= maxR || cropBottom >= maxB
							|| cropLeft > cropRight - 100 | cropTop > cropBottom - 100) {
						cropLeft = l1;
						cropTop = t1;
						cropRight = r1;
						cropBottom = b1;
					}

					v.invalidate();
				}
				if (moving) {
					DBG.write("MOVE: dx: " + dx + " dy: " + dy);

					// Note: The top/left corner of the canvas is 0,0.
					// Negative dx moves the box left, positive dx moves it right.
					// Negative dy moves the box up, positive dy moves it down.

					if ((dx < 0.0f && -dx <= cropLeft) || (dx > 0.0f && cropRight + dx < canvasW)) {
						cropLeft += dx;
						cropRight += dx;
					}

					if ((dy < 0.0f && -dy <= cropTop) || (dy > 0.0f && cropBottom + dy < canvasH)) {
						cropTop += dy;
						cropBottom += dy;
					}

					// The frame is then shifted, keeping its size, until it lies within the drawn
					// image rectangle.
					if (cropLeft < minL) {
						cropRight += (minL - cropLeft);
						cropLeft += (minL - cropLeft);
					}
					if (cropRight > maxR) {
						cropLeft -= (cropRight - maxR);
						cropRight -= (cropRight - maxR);
					}
					if (cropTop < minT) {
						cropBottom += (minT - cropTop);
						cropTop += (minT - cropTop);
					}
					if (cropBottom > maxB) {
						cropTop -= (cropBottom - maxB);
						cropBottom -= (cropBottom - maxB);
					}

					v.invalidate();
				}
				x0 = x;
				y0 = y;
			} else {
				// Up, cancel and any other action end the gesture.
				moving = false;
				resizing = false;
			}

			return true;
		}
	};

	/**
	 * Back cancels the whole request, rather than returning to the camera or picker, and consumes
	 * the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			passBackResult(false);
			ret=true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DBG.write("onCreate()");
		super.onCreate(savedInstanceState);

		synchronized (syncObj) {
			theInstance = this;
		}

		// getExtras must not be null; the static launchers ensure this by always adding a bundle.
		aspect = getIntent().getExtras().getFloat("ASPECT_RATIO", 1.0f);
		DBG.write("ASPECT RATIO READ AS: " + aspect);

		joshuaDialog = new JoshuaDialog(this);

		captured = false;
		aborted = false;
		cropped = false;

		displayMetrics = DisplaySize.getDisplayMetrics(this);

		outputUri = this.getIntent().getData();

		DBG.write("The URI: " + outputUri.toString());

	}

	/**
	 * Acts as the state machine. It runs after onCreate and again after each child activity
	 * returns, and onActivityResult has already set aborted or captured by then.
	 */
	@Override
	public void onResume() {
		DBG.write("onResume()");
		super.onResume();

		if (aborted) {
			// The camera has returned no image or been aborted, we should end this activity with
			// a cancelled status code
			DBG.write("Aborted");
			passBackResult(false);
		} else if (!captured) {
			// Launch the capture activity
			// Get the current state of the intent:
			if (this.getIntent().getAction().compareTo(CAMERA_ACTION) == 0)
				launchCamera();
			else
				launchGallery();
		} else {
			// Reached on every resume after a capture, not only the first, so the cropping screen
			// is rebuilt each time.
			if (!cropped) {
				showCroppingUi();
			} else {
				DBG.write("I don't know what is going on");
			}
		}
	}

	@Override
	public void onPause() {
		DBG.write("onPause()");
		super.onPause();
	}

	@Override
	public void onStop() {
		DBG.write("onStop()");
		super.onStop();
	}

	@Override
	public void onRestart() {
		DBG.write("onRestart()");
		super.onRestart();
	}

	/**
	 * Clears theInstance only if it still points here, so a newer instance registered in its own
	 * onCreate is kept.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		synchronized (syncObj) {
			if (theInstance == this) theInstance = null;
		}
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		DBG.write("onActivityResult(): " + requestCode + "/" + resultCode + "[" + RESULT_OK + "]");

		// -1 is RESULT_OK. Any other code, including a user cancel, marks the request aborted so
		// that onResume finishes it. The camera's image is in outputUri, and the picker's image is
		// in data's URI.
		if (resultCode != -1) { 
			aborted = true;
		} else if (requestCode == CAMERA_CAPTURE) {
			captured = true;
			selectedImageUri = outputUri;
		} else if (requestCode == PHOTO_PICKER) {
			captured = true;
			selectedImageUri = data.getData();
		} 
	}
}
