/*
 * Shows a dialog asking for a new password when the device and server passwords disagree, and
 * hands the typed value to its owner. The constructor builds the content, blocks closing by an
 * outside touch or by Back, and shows the dialog at once, so constructing it is enough to display
 * it. In the shown code only the Done button closes it, and only when text was entered.
 */
package com.melviza.common.passwordchange;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melviza.common.DBG;
import com.melviza.common.R;

public class PasswordChangeDialog extends Dialog {

    /**
     * Non-static, so the click handler can call the dialog's dismiss and read its owner.
     */
    class Contents extends LinearLayout {
        final EditText newPasswordEt;
        
        Contents(Context context) {
            super(context);
            
            View v = LayoutInflater.from(context).inflate(R.layout.password_change_dialog, this, true);
            TextView tv = (TextView)v.findViewById(R.id.passwordChangeReasonTextView);
            newPasswordEt = (EditText)v.findViewById(R.id.passwordChangeEditText);
            tv.setText("The password set on this device does not match the password stored on the server, please change password appropriately.");
            
            Button b = (Button)v.findViewById(R.id.passwordChangeDoneButton);
            if (b != null) {
                b.setOnClickListener(new android.view.View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        String newPassword = newPasswordEt.getText().toString();
                        // Empty input is ignored and the dialog stays open; whitespace alone still
                        // counts as text.
                        if (newPassword.length() > 0) {
                            // Dismissal is requested before the owner is told, so the owner may
                            // open another dialog from the callback.
                            dismiss();
                            owner.passwordChangeDialogDismissed(newPassword);
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Read when Done is clicked, not when the listener is created.
     */
    private PasswordChangeDialogOwner owner;

    public PasswordChangeDialog(Context context, PasswordChangeDialogOwner owner) {
        super(context);
        this.owner = owner;
        
        setTitle("Change Password");
        setContentView(new Contents(getContext()));
        setCanceledOnTouchOutside(false);
        
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                DBG.write("Dialog key: "+keyCode);
                // Consuming Back, on both press and release, keeps Back from cancelling the
                // dialog, as the setting above does for a touch outside it.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else
                    return false;
            }
        });
        
        show();
    }
}
