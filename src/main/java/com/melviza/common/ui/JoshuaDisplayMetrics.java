package com.melviza.common.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

import com.melviza.common.DBG;

/**
 * Physical screen size from pixel counts and per-axis DPI. Example: 480x800 at 240 dpi gives 2.0
 * by 3.33 inches, a 3.89 inch diagonal, and 320 by 533 dp.
 */
public class JoshuaDisplayMetrics {
  public float xDpi;
  public float yDpi;
  public float widthInInches;
  public float heightInInches;
  public float widthInDp;
  public float heightInDp;
  public float sizeInInches;
  
  @SuppressLint("NewApi")
  private static float fixupDpi(DisplayMetrics dm, float dpi) {
    /**
     * "Guess" the pixel density from the given DPI value. If the guess
     * disagrees with the densityDpi reported by the metrics object and that
     * reported value is higher, the reported densityDpi is used instead.
     */
    int lowDpi = 120;
    int medDpi = 160;
    int highDpi = 240;
    int[] possibleValues = {lowDpi, medDpi, highDpi};

    /**
     * Guess what results in the lowest diff.
     */
    int diff = -1;
    int idt = -1;
    for (int i = 0; i < possibleValues.length; i++) {
      // The cast truncates, so 159.9 compares as 159. Example: dpi 150 gives diffs 30, 10 and 90,
      // so the guess is 160.
      int d = possibleValues[i] - (int)dpi;
      d = d < 0 ? -d : d;
      /**
       * Simply seek the lowest diff. Exactly matching the DPI will result
       * in a diff of zero.
       */
      if (i == 0 || d < diff) {
        diff = d;
        idt = possibleValues[i];
      }
    }
    DBG.write("Guessed Density: " + idt);
    DBG.write("Reported Density: " + dm.densityDpi);
    // The guess only drives this check and is never returned. A match keeps the raw dpi. A
    // mismatch swaps in densityDpi only when it is higher, so xdpi 150 with densityDpi 240 returns
    // 240.
    if (idt != dm.densityDpi) {
      /**
       * Cases where the metrics object reports a lower densityDpi are not
       * corrected.
       */
      if (dm.densityDpi > dpi) {
        dpi = dm.densityDpi;
      }
    }
    return dpi;
  }
  private static float getXDpi(DisplayMetrics dm) {
    return fixupDpi(dm, dm.xdpi);
  }
  private static float getYDpi(DisplayMetrics dm) {
    return fixupDpi(dm, dm.ydpi);
  }

  @SuppressLint("NewApi")
  public JoshuaDisplayMetrics(Activity ac) {
    Display display = ac.getWindowManager().getDefaultDisplay();
    DisplayMetrics dm = new DisplayMetrics();
    display.getMetrics(dm);
    
    int width = display.getWidth();
    int height = display.getHeight();
    
    DBG.write("  Width: " + width);
    DBG.write(" Height: " + height);
    DBG.write("Density: " + dm.density + "/" + dm.densityDpi);
    
   
    xDpi = getXDpi(dm);
    yDpi = getYDpi(dm);
    widthInInches = width / xDpi;
    heightInInches = height / yDpi;
    
    DBG.write("  Width: " + widthInInches + " inches");
    DBG.write(" Height: " + heightInInches + " inches");
    
    // 160 dp per inch, the Android baseline density.
    widthInDp = widthInInches * 160f;
    heightInDp = heightInInches * 160f;
    
    DBG.write("  Width: " + widthInDp + " dP");
    DBG.write(" Height: " + heightInDp + " dP");
    
    sizeInInches = (float) Math.sqrt(widthInInches * widthInInches + heightInInches * heightInInches);
    DBG.write("   Size: " + sizeInInches + " inches");
  }
}
