/*
 * Adapts the generic compose state to the vanilla theme. It picks layouts by screen orientation
 * and picks send button images from the current theme. It builds the row shown for each selected
 * contact, and on back it cancels the state machine. The machine is stored when setUIStateMachine
 * is called, and backPressed depends on that call having come first.
 */
package com.zalmerix.android.elsalin.vanilla;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsalin.core.ui.UIStateMachine;
import com.zalmerix.android.elsalin.AntiqueAnonPhotoFactory;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiGenericComposeState;
import com.zalmerix.android.elsalin.LaunchActivity;
import com.zalmerix.android.elsalin.R;

import java.util.Timer;

public class GuiVanillaComposeState extends GuiGenericComposeState {
    private long launchStart;
    private Timer launchTimer;
    private Object syncObj = new Object();
    private AppState appState;

    private UIStateMachine uism;

    public GuiVanillaComposeState(AppState appState, String name) {
        super(appState, name);
        // Sets the on and off images for the contacts and keypad toggles.
        super.setupToggleImagery(R.drawable.vanilla_toggle_contacts_on,
                R.drawable.vanilla_toggle_contacts_off,
                R.drawable.vanilla_toggle_keypad_on,
                R.drawable.vanilla_toggle_keypad_off);
        this.appState = appState;
    }

    @Override
    public int getFilterEntryId(AppState appState) {
        // Only the landscape filter entry uses a vanilla layout; portrait falls back to the paper
        // layout.
        return (appState.orientation == Configuration.ORIENTATION_LANDSCAPE ?
                R.layout.vanilla_compose_landscape_filter_entry :
                R.layout.paper_compose_filter_entry);
    }

    @Override
    public int getLayoutId(AppState appState) {
        return (appState.orientation == Configuration.ORIENTATION_LANDSCAPE ?
                R.layout.vanilla_compose_landscape :
                R.layout.vanilla_compose);
    }

    @Override
    public int getSendButtonId(AppState appState) {
        // Resolves the btn_no_txtImg attribute from the activity's current theme, giving -1 when
        // the theme does not set it.
        int[] attrs = {R.attr.btn_no_txtImg};
        TypedArray ta = appState.activity.obtainStyledAttributes(attrs);
        int id = ta.getResourceId(0, -1);
        // Returns the TypedArray to the framework's pool; the resource id was already read out.
        ta.recycle();
        return id;
    }

    @Override
    public int getSendButtonPressedId(AppState appState) {
        // The pressed and disabled images come from two drawable sets, chosen by whether the
        // original vanilla theme is active.
        return LaunchActivity.currentThemeIsOriginalVanilla(appState.launchActivity) ?
                R.drawable.vanilla_btn_no_txt_pressed :
                R.drawable.vanilla_colours_btn_no_txt_pressed;
    }

    @Override
    public int getSendButtonDisabledId(AppState appState) {
        return LaunchActivity.currentThemeIsOriginalVanilla(appState.launchActivity) ?
                R.drawable.vanilla_btn_no_txt_disabled :
                R.drawable.vanilla_colours_btn_no_txt_disabled;
    }

    @Override
    public boolean backPressed(Activity activity) {
        uism.cancel();
        // Always returns true after cancelling.
        return true;
    }

    @Override
    public SelectedContact createSelectedContact(Bitmap photo, String name, String number) {
        View v = this.appState.layoutInflater.inflate(R.layout.vanilla_compose_contact_entry, null, false);
        ImageView iv = (ImageView)v.findViewById(R.id.photoImageView);
        // Contacts without a photo get one generated from their name, and that photo is also
        // stored in the returned SelectedContact.
        if (photo == null)
            photo = AntiqueAnonPhotoFactory.genAnonPhoto(appState, name);
        iv.setImageBitmap(photo);
        TextView tv = (TextView)v.findViewById(R.id.nameTextView);
        tv.setText(name);
        View coverView = v.findViewById(R.id.coverView);
        // The cover view is tagged with its whole row so a handler that gets only the cover can
        // reach the entry it belongs to.
        coverView.setTag(v);
        ImageView deleteBadgeView = (ImageView) v.findViewById(R.id.deleteBadge);
        deleteBadgeView.setVisibility(View.VISIBLE);
        return new SelectedContact(v, coverView, photo, name, number);
    }

    @Override
    public void sendMessageToNums(String[] nums, String text) {
        this.sendMessageToNumsBasic(nums, text);
    }

    @Override
    public void setUIStateMachine(UIStateMachine uism) {
        super.setUIStateMachine(uism);
        this.uism = uism;
    }


}
