/*
 * Builds the activation layout inside the user's activity and formats the code field as three
 * groups of three digits joined by dashes while the user types. When the button is pressed, it
 * passes the entered text to ActivationCode and reports success back through
 * ActivationUser.activationProcessed.
 */
package com.melviza.common.activation;

import android.app.Activity;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.melviza.common.R;

public class ActivationScreen
{
    private Activity activity;
    private EditText codeEt;
    private ActivationUser user;
    
    public void clearDisplay()
    {
        display("");
    }
    
    @SuppressWarnings("deprecation")
	private void display(String oldText)
    {
        Integer.parseInt(Build.VERSION.SDK);
            
        int layoutId = R.layout.activation;
        activity.setContentView(layoutId);
              
        codeEt = (EditText)activity.findViewById(R.id.codeEditText);
        if (codeEt != null) {
            codeEt.setText(oldText);
            // Calling setText inside afterTextChanged re-enters this listener, so oldSize is
            // updated before each setText to let the nested call see the new length.
            codeEt.addTextChangedListener(new TextWatcher() {
                
                // Length seen on the previous callback, used to tell typing apart from deleting.
                int oldSize = -1;
                
                public void afterTextChanged(Editable s)
                {
                    String str = s.toString();
                    
                    int newSize = str.length();
                    
                    // The limit of 11 is nine digits plus two dashes. Any extra text is cut off
                    // and the cursor is moved to the end.
                    if (newSize > 11) {
                        codeEt.setText(str.substring(0, 11));
                        codeEt.setSelection(codeEt.getText().toString().length());                        
                    }
                    else if (newSize < 11) {
                        // When the text grows to length 3 or 7, a dash is appended, so "12"
                        // becoming "123" turns into "123-". The nested call at length 4 only
                        // records the size.
                        if ((newSize % 4) == 3) {
                            if (newSize > oldSize) {
                                oldSize = newSize;
                                codeEt.setText(str + "-");
                                codeEt.setSelection(codeEt.getText().toString().length());
                            }
                            else {
                                oldSize = newSize;
                            }
                        }
                        else if (newSize != 0 && (newSize % 4) == 0 && newSize < oldSize) {
                            oldSize = newSize;
                            codeEt.setText(str.substring(0, str.length()-1));
                            codeEt.setSelection(codeEt.getText().toString().length());
                        }
                        else {
                            oldSize = newSize;
                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after)
                {
                }

                public void onTextChanged(CharSequence s, int start,
                        int before, int count)
                {
                }               
            });
        }

        Button button = (Button)activity.findViewById(R.id.activateButton);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v)
                {
                    String c = "";
                    if (codeEt != null) {
                        c = codeEt.getText().toString();
                        // The field is cleared before processing, so the code is not shown again
                        // if activation fails.
                        codeEt.setText("");
                    }
                    // This call waits for the network exchange, or about five seconds for an
                    // invalid code, before the callback runs.
                    if (ActivationCode.processActivationCode(user.getActivity(), c))
                        user.activationProcessed();
                }
            });
        }
    }

    public ActivationScreen(ActivationUser user)
    {
        activity = user.getActivity();
        this.user = user;
    }
}
