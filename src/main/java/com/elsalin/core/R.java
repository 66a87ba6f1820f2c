package com.elsalin.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class string {
    	public static final int app_name = 0x7f070012;
        public static final int auth_client_availability_notification_title=0x7f07000e;
        public static final int auth_client_play_services_err_notification_msg=0x7f07000f;
        public static final int auth_client_requested_by_msg=0x7f070010;
        public static final int common_google_play_services_enable_button=0x7f070006;
        public static final int common_google_play_services_enable_text=0x7f070005;
        public static final int common_google_play_services_enable_title=0x7f070004;
        public static final int common_google_play_services_install_button=0x7f070003;
        public static final int common_google_play_services_install_text_phone=0x7f070001;
        public static final int common_google_play_services_install_text_tablet=0x7f070002;
        public static final int common_google_play_services_install_title=0x7f070000;
        public static final int common_google_play_services_unknown_issue=0x7f070009;
        public static final int common_google_play_services_unsupported_text=0x7f07000b;
        public static final int common_google_play_services_unsupported_title=0x7f07000a;
        public static final int common_google_play_services_update_button=0x7f07000c;
        public static final int common_google_play_services_update_text=0x7f070008;
        public static final int common_google_play_services_update_title=0x7f070007;
        public static final int common_signin_button_text_long=0x7f07000d;
        public static final int hello=0x7f070011;
    }
    
    public static final class id {
        public static final int activateButton=0x7f060009;
        public static final int bodyTextView=0x7f06000b;
        public static final int cancelButton=0x7f06007f;
        public static final int centreLine=0x7f0600ad;
        public static final int codeEditText=0x7f060008;
        public static final int dismissButton=0x7f0600cb;
        public static final int horizontal=0x7f060005;
        public static final int hybrid=0x7f060004;
        public static final int largePhotoImageView=0x7f06007d;
        public static final int none=0x7f060000;
        public static final int normal=0x7f060001;
        public static final int okButton=0x7f060080;
        public static final int passwordChangeDoneButton=0x7f0600b0;
        public static final int passwordChangeEditText=0x7f0600af;
        public static final int passwordChangeReasonTextView=0x7f0600ae;
        public static final int relNotesTextView=0x7f0600cc;
        public static final int relativeLayout1=0x7f0600ac;
        public static final int rootLayout=0x7f06001c;
        public static final int rotateButton=0x7f060081;
        public static final int satellite=0x7f060002;
        public static final int sepView1=0x7f06000e;
        public static final int terrain=0x7f060003;
        public static final int textView1=0x7f060007;
        public static final int titleTextView=0x7f06000a;
        public static final int touchFrame=0x7f06007e;
        public static final int vertical=0x7f060006;
    }
    
    public static final class drawable {
        public static final int goog_action_settings_holo_dark=0x7f020068;
        public static final int goog_av_play_holo_dark=0x7f020069;
        public static final int goog_content_discard_holo_dark=0x7f02006a;
        public static final int goog_content_discard_holo_light=0x7f02006b;
        public static final int goog_content_edit_holo_dark=0x7f02006c;
        public static final int goog_content_edit_holo_light=0x7f02006d;
        public static final int goog_device_access_network_wifi_holo_light=0x7f02006e;
        public static final int goog_location_web_site_holo_light=0x7f02006f;
        public static final int goog_social_add_group_holo_dark=0x7f020070;
        public static final int goog_social_chat_holo_dark=0x7f020071;
        public static final int goog_social_group_holo_dark=0x7f020072;
        public static final int goog_social_person_holo_dark=0x7f020073;
        public static final int goog_social_send_now_holo_dark=0x7f020074;
        public static final int goog_social_send_now_holo_light=0x7f020075;
        public static final int icon=0x7f0200b4;
        public static final int ipa_blank_contact=0x7f0200b5;
        public static final int paper_plane_icon_notify_1=0x7f0200f6;
    }
    
    public static final class color {
        public static final int back_color=0x7f090000;
    }
    
    public static final class layout {
        public static final int activation=0x7f040000;
        public static final int image_procurement_activity=0x7f040028;
        public static final int joshua_phone_dialog=0x7f04002a;
        public static final int joshua_phone_dialog_light=0x7f04002b;
        public static final int joshua_tablet_dialog=0x7f04002c;
        public static final int joshua_tablet_dialog_light=0x7f04002d;
        public static final int main=0x7f04002e;
        public static final int password_change_dialog=0x7f040049;
        public static final int release_notes_dialog=0x7f04004f;
        public static final int tablet_activation=0x7f040054;
    }
    
    public static final class style {
    	public static final int AppTheme = 0x7f080000;
    	public static final int popup_theme=0x7f080001;
    	public static final int AppBaseTheme=0x7f080002;
    }
    
    public static final class styleable
    {
        public static final int[] FlowLayout = { 0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011 };
        
        public static final int FlowLayout_horizontalSpacing=0;
        public static final int FlowLayout_verticalSpacing=1;
        public static final int FlowLayout_orientation=2;
        public static final int FlowLayout_debugDraw=3;
        
        public static final int[] FlowLayout_LayoutParams = { 0x7f010012, 0x7f010013, 0x7f010014 };
        
        public static final int FlowLayout_LayoutParams_layout_newLine=0;
        public static final int FlowLayout_LayoutParams_layout_horizontalSpacing=1;
        public static final int FlowLayout_LayoutParams_layout_verticalSpacing=2;
        
        public static final int[] MapAttrs =
        {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
            0x7f01000c, 0x7f01000d
        };
        
        public static final int MapAttrs_mapType=0;
        public static final int MapAttrs_cameraBearing=1;
        public static final int MapAttrs_cameraTargetLat=2;
        public static final int MapAttrs_cameraTargetLng=3;
        public static final int MapAttrs_cameraTilt=4;
        public static final int MapAttrs_cameraZoom=5;
        public static final int MapAttrs_uiCompass=6;
        public static final int MapAttrs_uiRotateGestures=7;
        public static final int MapAttrs_uiScrollGestures=8;
        public static final int MapAttrs_uiTiltGestures=9;
        public static final int MapAttrs_uiZoomControls=10;
        public static final int MapAttrs_uiZoomGestures=11;
        public static final int MapAttrs_useViewLifecycle=12;
        public static final int MapAttrs_zOrderOnTop=13;
    }
    
    public static final class attr
    {
        public static final int horizontalSpacing=0x7f01000e;
        public static final int verticalSpacing=0x7f01000f;
        public static final int orientation=0x7f010010;
        public static final int debugDraw=0x7f010011;
        public static final int layout_newLine=0x7f010012;
        public static final int layout_horizontalSpacing=0x7f010013;
        public static final int layout_verticalSpacing=0x7f010014;
        public static final int mapType=0x7f010000;
        public static final int cameraBearing=0x7f010001;
        public static final int cameraTargetLat=0x7f010002;
        public static final int cameraTargetLng=0x7f010003;
        public static final int cameraTilt=0x7f010004;
        public static final int cameraZoom=0x7f010005;
        public static final int uiCompass=0x7f010006;
        public static final int uiRotateGestures=0x7f010007;
        public static final int uiScrollGestures=0x7f010008;
        public static final int uiTiltGestures=0x7f010009;
        public static final int uiZoomControls=0x7f01000a;
        public static final int uiZoomGestures=0x7f01000b;
        public static final int useViewLifecycle=0x7f01000c;
        public static final int zOrderOnTop=0x7f01000d;
    }
}
