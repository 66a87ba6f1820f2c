package com.melviza.common.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melviza.common.DBG;
import com.melviza.common.R;

/**
 * Builds and shows alert dialogs for an Activity, picking a phone or tablet layout and a dark or
 * light variant. Each show call creates, shows and returns a new dialog.
 */
public class JoshuaDialog {
  private int extremelyCustomAlertId = 0;
  int alternateTheme = -1;
  boolean light = false;

  private Activity ownerActivity;
  private LayoutInflater layoutInflater;
  private boolean isPhone;
  
  /**
   * Constructor
   * @param ac The owning Activity
   */
  public JoshuaDialog(Activity ac) {
    ownerActivity = ac;
    layoutInflater = ac.getLayoutInflater();
    JoshuaDisplayMetrics tdm = new JoshuaDisplayMetrics(ac);
    // Diagonals up to 6.4 inches count as phones. This is decided once per instance, so later
    // display changes are not picked up.
    isPhone = tdm.sizeInInches <= 6.4f;
  }

  /**
   * Constructor to support alternative themes
   * @param ac The owning Activity
   * @param alternateTheme Alternative theme selector; -1 selects the default theme
   * @param light Use the light layout variant
   */
  public JoshuaDialog(Activity ac, int alternateTheme, boolean light) {
    this(ac);
    this.alternateTheme = alternateTheme;
    this.light  = light;
    if (alternateTheme != -1) {
      themeWrapper = new ContextThemeWrapper(ac, R.style.popup_theme);
    }
  }

  /**
   * Builds a custom alert
   * 
   * @param title The title to apply to the alert
   * @param msg The message to apply to the alert
   * @return An instance of an alert
   */
  private RelativeLayout buildCustomAlert(String title, String msg) {
    int customAlertId;

    // A nonzero id set by the custom-layout show overload wins once and is reset here, so the next
    // call falls back to the standard layouts.
    if (extremelyCustomAlertId != 0) {
      customAlertId = extremelyCustomAlertId;
      extremelyCustomAlertId = 0; // Only apply for the first use
    } else {
      /*
       * This ugly-looking chunk simply selects the correct layout to attempt to use, given
       * whether or not we judge this to be a phone, and whether or not
       * we want a dark or light variant.
       */
      if (isPhone && !light) {
        customAlertId = R.layout.joshua_phone_dialog;
      } else if (isPhone && light) {
        customAlertId = R.layout.joshua_phone_dialog_light;
      } else if (!light) {
        customAlertId = R.layout.joshua_tablet_dialog;
      } else {
        customAlertId = R.layout.joshua_tablet_dialog_light;
      }
    }
    // The layout root must be a RelativeLayout or the cast throws ClassCastException. Inflating
    // with a null parent means the root's layout_ attributes are not applied.
    RelativeLayout a = (RelativeLayout) layoutInflater.inflate(customAlertId, null);

    // Layouts without the title or body view are allowed; the matching text is then skipped.
    TextView tv = (TextView) a.findViewById(R.id.titleTextView);
    if (Build.VERSION.SDK_INT == 9 || Build.VERSION.SDK_INT == 10) {
      /*
       * On SDK 9 and 10 the text is set to white.
       */
      if (tv != null) {
        tv.setText(title);
        tv.setTextColor(Color.WHITE);
      }
      tv = (TextView) a.findViewById(R.id.bodyTextView);
      if (tv != null) {
        tv.setText(msg);
        tv.setTextColor(Color.WHITE);
      }
    } else {
      if (tv != null) {
        tv.setText(title);
      }
      tv = (TextView) a.findViewById(R.id.bodyTextView);
      if (tv != null) {
        tv.setText(msg);
      }
    }

    return a;
  }
  
  @SuppressLint("NewApi")
  private AlertDialog.Builder createBuilder() {
    AlertDialog.Builder builder = null;
    if (Build.VERSION.SDK_INT >= 14) {
      // Any value other than -1 selects popup_theme; the number itself is not otherwise used.
      if (alternateTheme == -1) {
        builder = new AlertDialog.Builder(ownerActivity, 5);
      } else {
        ContextThemeWrapper ctw = new ContextThemeWrapper(ownerActivity, R.style.popup_theme);
        builder = new AlertDialog.Builder(ctw);
      }
    } else {
      builder = new AlertDialog.Builder(ownerActivity);
    }
    return builder;
  }

  /**
   * Positive sends 1, while negative and the fallback Ok both send 0, so a handler cannot tell
   * those two apart. No cancel listener is set, so a back press sends nothing.
   */
  private AlertDialog show(View v, String positiveText, String negativeText, final Handler handler) {
    AlertDialog.Builder b = createBuilder();
    b.setView(v);
    /*
     * NOTE: Going to allow this to work with no positive and negative clauses, although
     * this isn't a connonical usage.
     */
    if (positiveText != null) {
      b.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          if (handler != null) {
            handler.sendEmptyMessage(1);
          }
        }
      });
    }
    if (negativeText != null) {
      b.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          if (handler != null) {
            handler.sendEmptyMessage(0);
          }
        }
      });
    }

    /**
     * Allow for anonymous alerts
     */
    if (positiveText == null && negativeText == null) {
      // With neither label given, a single "Ok" button is added so the dialog can still be closed
      // with a button.
      b.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          if (handler != null) {
            handler.sendEmptyMessage(0);
          }
        }
      });
    }
    AlertDialog a = b.create();
    a.show();
    return a;
  }

  /**
   * Shows a dialog.
   * 
   * @param title
   *          The title of the dialog.
   * @param msg
   *          The body of the dialog.
   * @param handler
   *          The outcome handler for events selected in this dialog.
   */
  public AlertDialog show(String title, String msg, String positiveText, String negativeText, final Handler handler) {
    RelativeLayout dialogLayout = buildCustomAlert(title, msg);
    return show(dialogLayout, positiveText, negativeText, handler);
  }
  
  /**
   * Shows a dialog with a list of items.
   * 
   * @param title
   *          The title of the dialog.
   * @param msg
   *          Not used.
   * @param handler
   *          The outcome handler for events selected in this dialog.
   */
  public AlertDialog show(String title, String msg, CharSequence[] items, final Handler handler) {
    AlertDialog.Builder builder;
    if (themeWrapper != null) {
      builder = new AlertDialog.Builder(themeWrapper);
    } else {
      builder = new AlertDialog.Builder(ownerActivity);
    }
    builder.setTitle(title);
    // An item click sends the item's index as the message what. The list dismisses itself after a
    // click without going through onCancel, so no -1 follows.
    builder.setItems(items, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        DBG.write("onClick(" + id + ")");
        if (handler != null) {
          handler.sendEmptyMessage(id);
        }
      }
    });
    // Cancel calls cancel rather than dismiss so that onCancel below runs and the handler gets -1,
    // the same as a back press.
    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        dialog.cancel();
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface arg0) {
        DBG.write("Cancelled");
        if (handler != null) {
          handler.sendEmptyMessage(-1);
        }
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
    return alert;
  }

  /**
   * Shows a dialog with no event handling. Used best for simple alerts.
   * 
   * @param title The title of the dialog.
   * @param msg The body of the dialog.
   */
  public AlertDialog show(String title, String msg) {
    // All nulls give a single Ok button and no callback.
    return show(title, msg, null, null, null);
  }
  
  /**
   * Shows a dialog intended to support applications that for various reasons have
   * extremely custom dialogs that still need the the usual sorts of information,
   * error handling, etc., etc., exposed. If you are using this for anything else,
   * I would consider that hacking. OK?
   * 
   * @param title The title of the dialog.
   * @param msg The body of the dialog.
   * @param handler The outcome handler for events selected in this dialog.
   * @param dialogId Your custom dialog layout id to use instead of our default
   */
  public AlertDialog show(
      String title,
      String msg, 
      String posOption,
      String negOption,
      final Handler handler,
      int dialogId
  ){
    // Stored for one use only; buildCustomAlert clears it once it has inflated this id.
    extremelyCustomAlertId = dialogId;
    return show(title, msg, posOption, negOption, handler);
  }

  /**
   * Support for the use of themes
   */
  private ContextThemeWrapper themeWrapper;
  
}
