/*
 * Cuts horizontal strips out of tall paper background bitmaps so that stacked inbox entries show
 * one continuous paper texture, and builds the entry views for the inbox with those strips. The
 * constructor decodes the backgrounds, widens the brown paper to the screen width if needed, and
 * stretches the brown and note paper to heights that are multiples of entryHeightGuess.
 * extractStrip maps a vertical offset into a bitmap, wrapping past the bottom back to a repeat
 * row, and keeps recent strips in a per-bitmap StripCache. AsyncBuilder makes one
 * PaperInboxRibbonEntry per thread in the background, then attaches them and adds brown filler
 * views above and below.
 */
package com.zalmerix.android.elsalin.paper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.melviza.common.DBG;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class PaperInboxHelper{
  private AppState appState;

  /**
   * Screen width in pixels, set by the constructor; extractStrip uses it to turn a displayed brown
   * strip height into source rows of a bitmap that will be drawn this wide.
   */
  private int brownWidth = 0;

  private Bitmap threadBgPaper;
  private Bitmap brownPaper;
  private Bitmap notePaper;
  private Bitmap foldedNotePaper;

  /**
   * Each cache holds strips of one bitmap only, so keys built from row and height never collide
   * across bitmaps.
   */
  private StripCache brownCache = new StripCache("Brown");
  private StripCache noteCache = new StripCache("Note");
  private StripCache threadCache = new StripCache("Thread");

  /* Rough layout guesses. */
  private int entryHeightGuess = 120;
  /**
   * Repeat row for the note paper: with 0, offsets past the bottom cycle through the whole bitmap
   * again.
   */
  private int notePaperOffset = 0;
  private int foldedNoteOffset = 316;

  public class AsyncBuilder extends AsyncTask<String, Void, String> {
    /**
     * Only onPostExecute checks this flag, so cancelBuild stops the views being attached but not
     * their construction in doInBackground.
     */
    private boolean cancelled;
    private ArrayList<ViewGroup> vgAl = new ArrayList<ViewGroup>();
    private Activity activity;
    private boolean forInbox;
    private ScrollView owningScrollView;
    private LinearLayout targetLl;

    AsyncBuilder(Activity activity, boolean forInbox, ScrollView owningScrollView, LinearLayout targetLl){
      this.activity = activity;
      this.forInbox = forInbox;
      this.owningScrollView = owningScrollView;
      this.targetLl = targetLl;
    }
    protected void onPreExecute() {
    }

    protected String doInBackground(String... params) {
      // Offset into the paper pattern for the current entry; it grows by entryHeightGuess per
      // thread, so with 120 the third entry takes rows from 240 on and continues the second
      // entry's paper.
      int y = 0;
      for(int i = 0; i < appState.inbox.threads.length; i++){
        PaperInboxRibbonEntry pire = new PaperInboxRibbonEntry(appState, appState.inbox.threads[i], this.owningScrollView);
        ViewGroup vg = pire.getViewGroup();
        View paperView = pire.getMessageView();
        Bitmap bg = getBrownPaper(y);
        vg.setBackgroundDrawable(new BitmapDrawable(this.activity.getResources(), bg));
        // The note paper strip uses the same offset as the brown one, so both textures stay in
        // step from entry to entry.
        if(this.forInbox){
          bg = getNotePaper(y);
          paperView.setBackgroundDrawable(new BitmapDrawable(this.activity.getResources(), bg));
        }
        else {
          paperView.setVisibility(View.INVISIBLE);

        }
        y += PaperInboxHelper.this.entryHeightGuess;
        vgAl.add(vg);
      }

      return null;
    }

    protected void onProgressUpdate(Void... values) {
    }

    protected void onPostExecute(String result) {
      if(!this.cancelled){
        // Entries are added in thread order, which is also the order their paper offsets were
        // assigned.
        ViewGroup[] vgAr = vgAl.toArray(new ViewGroup[0]);
        for(int i = 0; i < vgAr.length; i++){
          targetLl.addView(vgAr[i]);
        }
        // With no threads vgAr is empty and there is no entry to size the strips from.
        if(vgAr.length == 0) return;
        final ViewGroup lastInboxEntry = vgAr[vgAr.length - 1];
        /*
         * Once the scroll view has been laid out, add a brown footer to the inbox
         */
        this.owningScrollView.post(new Runnable(){
          @Override
          public void run(){
            DBG.write("Set view to be "+owningScrollView.getWidth()+"x"+owningScrollView.getHeight());
            View v = new View(appState.activity);
            // The footer fills the viewport minus one entry, e.g. an 800 px scroll view with a 120
            // px last entry gives a 680 px footer.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(owningScrollView.getWidth(), owningScrollView.getHeight() - lastInboxEntry.getHeight());
            v.setLayoutParams(lp);

            // Its paper starts at the list's current height, so the brown texture carries on below
            // the last entry.
            Bitmap bg = getBrownPaper(targetLl.getHeight(), owningScrollView.getHeight() - lastInboxEntry.getHeight());
            v.setBackgroundDrawable(new BitmapDrawable(appState.activity.getResources(), bg));
            targetLl.addView(v);

            // Add a half height brown strip at the top.
            v = new View(appState.activity);
            lp = new ViewGroup.LayoutParams(owningScrollView.getWidth(), lastInboxEntry.getHeight() / 2);
            v.setLayoutParams(lp);
            // A negative offset is mapped by extractStrip to the bottom of the bitmap: with a 1200
            // row bitmap and a 120 px entry, -60 becomes row 1140, the rows that precede offset 0
            // in the repeating pattern.
            bg = getBrownPaper(-(lastInboxEntry.getHeight()/2), lastInboxEntry.getHeight()/2);
            v.setBackgroundDrawable(new BitmapDrawable(appState.activity.getResources(), bg));
            // Index 0 places this strip above the first entry.
            targetLl.addView(v, 0);

          }
        });
      }
    }

    public void cancelBuild(){
      this.cancelled = true;
    }


  }

  /**
   * Returns h rows starting at the row that y maps to; w above 0 is the width the strip will be
   * drawn at, and repeatPoint is the row the pattern restarts from after the bottom. Results are
   * cached and may be handed to several callers.
   */
  private Bitmap extractStrip(StripCache cache, Bitmap src, int y, int w, int h, int repeatPoint){
    float xFactor = 1;
    int srcH = src.getHeight();
    int srcW = src.getWidth();
    // Width > 0 means we're scaling by exactly w / src.getWidth().
    if(w > 0){
      // E.g. w 1080 and srcW 720 give xFactor 1.5, so a 120 px displayed strip needs only 80
      // source rows.
      xFactor = ((float)w)/((float)srcW);
      h = (int)(h / xFactor);
    }

    // Now, identify where we need to start taking a strip...
    if(y < 0) y = srcH + (y % srcH);

    // Source row where the strip begins.
    int y1;
    if(y < srcH){
      // if y is before the end of the bitmap, we're done.  It can extend past the end of the bitmap, we'll fill in where necessary.
      y1 = y;
    }
    else {
      // We're in the repeat part of the drawable.  So take whatever the modulo is (i.e. how far into the strip we are)
      y = y - srcH;
      // Past the bottom, offsets cycle through rows repeatPoint to srcH-1: with srcH 1200 and
      // repeatPoint 200, y 1500 becomes 300 and then row 200 + 300 % 1000 = 500.
      y1 = repeatPoint + (y % (srcH - repeatPoint));
    }

    Bitmap res = cache.lookup(y1, h);
    if(res == null){
      // A strip that crosses the bottom is stitched from the last rem rows plus h-rem rows
      // starting at repeatPoint, e.g. y1 1140 and h 120 take rows 1140-1199 then 0-59; the second
      // piece is read in one run, so h-rem must fit below repeatPoint.
      if(y1 + h > srcH){
        DBG.write("Whoa, want "+h+" but y is "+y+" and actual height is "+srcH);
        int rem = srcH - y1;
        res = Bitmap.createBitmap(srcW, h, src.getConfig());
        DBG.write("Make a bitmap ("+res.getWidth()+"x"+res.getHeight()+")");
        Canvas c = new Canvas(res);
        Rect rDst = new Rect(0, 0, srcW, rem);
        Rect rSrc = new Rect(0, y1, srcW, y1 + rem);
        c.drawBitmap(src, rSrc, rDst, null);
        rDst = new Rect(0, rem, srcW, h);
        rSrc = new Rect(0, repeatPoint, srcW, h - rem + repeatPoint);
        c.drawBitmap(src, rSrc, rDst, null);
      }
      else {
        DBG.write("Make a simple bitmap (0,"+y1+") ("+src.getWidth()+"x"+h+") in "+cache.getName());
        res = Bitmap.createBitmap(src, 0, y1, src.getWidth(), h);
      }
      // Keyed by the mapped row, so y 60 and y 1260 on a 1200 row bitmap reuse the same strip.
      cache.store(res, y1, h);
    }
    return res;

  }

  /**
   * Thread backgrounds always start at the top, keep their natural width and repeat the whole
   * bitmap.
   */
  public Bitmap getThreadBg(int height){
    return extractStrip(this.threadCache, this.threadBgPaper, 0, -1, height, 0);
  }
  public Bitmap getBrownPaper(int y, int height){
    return extractStrip(this.brownCache, this.brownPaper, y, brownWidth, height, 0);
  }
  public Bitmap getBrownPaper(int y){
    return getBrownPaper(y, this.entryHeightGuess);
  }

  public Bitmap  getNotePaper(int y, int height){
    return extractStrip(this.noteCache, this.notePaper, y, -1, height, notePaperOffset);
  }
  private Bitmap  getNotePaper(int y){
    return getNotePaper(y, this.entryHeightGuess);
  }

  public void cancelBuild(){

  }

  public AsyncBuilder buildInbox(Activity activity, boolean forInbox){
    return null;
  }

  /**
   * Scales the source rectangle (0,0,srcW,srcH) into a new newW by newH bitmap; a rectangle
   * smaller than src crops before scaling.
   */
  private Bitmap resizeBitmap(Bitmap src, int srcW, int srcH, int newW, int newH){
    Bitmap dst = Bitmap.createBitmap(newW, newH, src.getConfig());
    Canvas c = new Canvas(dst);
    Rect rDst = new Rect(0, 0, newW, newH);
    Rect rSrc = new Rect(0, 0, srcW, srcH);
    c.drawBitmap(src, rSrc, rDst, null);
    return dst;
  }

  private Bitmap resizeBitmap(Bitmap src, int newW, int newH){
    return resizeBitmap(src, src.getWidth(), src.getHeight(), newW, newH);
  }

  private Bitmap resize(Bitmap src, float xScale, float yScale){
    int w = src.getWidth();
    int h = src.getHeight();
    int w1 = (int)(w * xScale);
    int h1 = (int)(h * yScale);
    return resizeBitmap(src, w, h, w1, h1);
  }
  /**
   * Stretches both axes by newH/h but keeps the width by reading only the left w/scale columns:
   * 720x1150 to 1200 rows reads a 690x1150 region into 720x1200.
   */
  private Bitmap resizeVertically(Bitmap src, int newH){
    int w = src.getWidth();
    int h = src.getHeight();
    float scale = ((float)newH)/((float)h);
    int w1 = w;
    int h1 = newH;
    DBG.write("Scaling from "+w+"x"+h+" to "+w+"x"+h1+" scale("+scale+")");;
    w = (int)(w / scale);
    return resizeBitmap(src, w, h, w1, h1);
  }

  private Bitmap rescaleToIntegralHeight(Bitmap src, int divisor){
    int srcW = src.getWidth();
    int srcH = src.getHeight();

    // Rows needed to reach the next multiple of divisor, e.g. 1150 with divisor 120 gives 50,
    // making 1200; the outer modulo makes it 0 when already a multiple. Offsets step by
    // entryHeightGuess, so on such a bitmap an entry strip starting at a multiple of it never
    // crosses the bottom.
    int extra = (divisor - (srcH % divisor)) % divisor;
    Bitmap dst;
    if(extra == 0) dst = src;
    else dst = resizeVertically(src, srcH + extra);
    return dst;
  }

  public PaperInboxHelper(AppState appState){
    this.appState = appState;

    BitmapFactory.Options options = new BitmapFactory.Options();

    // Setting inScaled to false gives us the real image bounds.
    options.inScaled = false;
    this.brownPaper = BitmapFactory.decodeResource(appState.resources, R.drawable.paper_brown_bg, options);
    DBG.write("brownPaper: "+this.brownPaper.getWidth()+"x"+this.brownPaper.getHeight());
    // Decoded without options, so these use the platform's density scaling.
    this.notePaper = BitmapFactory.decodeResource(appState.resources, R.drawable.paper_white_paper_roll);
    this.foldedNotePaper = BitmapFactory.decodeResource(appState.resources, R.drawable.note_paper_folded);
    this.threadBgPaper = BitmapFactory.decodeResource(appState.resources, R.drawable.paper_white_paper_per_msg);


    this.brownWidth = appState.displayMetrics.widthPixels;
    // Only narrower images are enlarged, and by the same factor on both axes, so the texture keeps
    // its proportions.
    if(this.brownPaper.getWidth() < this.brownWidth){
      float scale = ((float)brownWidth)/((float)this.brownPaper.getWidth());
      this.brownPaper = resize(this.brownPaper, scale, scale);
    }
    // Height rounding comes after the width scaling so it applies to the final bitmap.
    this.brownPaper = this.rescaleToIntegralHeight(this.brownPaper, this.entryHeightGuess);
    this.notePaper = this.rescaleToIntegralHeight(this.notePaper, this.entryHeightGuess);

  }

  /**
   * Bounded cache of at most 20 strips, evicted in insertion order; lookups do not refresh an
   * entry's age.
   */
  private class StripCache {
    private Hashtable<String, Bitmap> stripHash = new Hashtable<String, Bitmap>();
    private Vector<String> keys = new Vector<String>();
    private String name;
    StripCache(String name){
      this.name = name;
    }

    String makeKey(int y, int h){
      return y+":"+h;
    }
    Bitmap lookup(int y, int h){
      return stripHash.get(makeKey(y, h));
    }

    void store(Bitmap bm, int y, int h){
      String key = makeKey(y, h);
      stripHash.put(key, bm);
      keys.add(key);
      while(keys.size() > 20){
        String key1 = keys.remove(0);
        stripHash.remove(key1);
      }
    }
    String getName(){
      return this.name;
    }

  }

}
