package com.zalmerix.android.toolbox;

public final class R {
    public static final class styleable {
        public static final int[] FlowLayout = new int[] { 0x7F01000E, 0x7F01000F, 0x7F010010, 0x7F010011 };

        public static final int FlowLayout_horizontalSpacing = 0;
        public static final int FlowLayout_verticalSpacing = 1;
        public static final int FlowLayout_orientation = 2;
        public static final int FlowLayout_debugDraw = 3;

        public static final int[] FlowLayout_LayoutParams = new int[] { 0x7F010012, 0x7F010013, 0x7F010014 };

        public static final int FlowLayout_LayoutParams_layout_newLine = 0;
        public static final int FlowLayout_LayoutParams_layout_horizontalSpacing = 1;
        public static final int FlowLayout_LayoutParams_layout_verticalSpacing = 2;

        public static final int[] MapAttrs = new int[] { 0x7F010000, 0x7F010001, 0x7F010002, 0x7F010003, 0x7F010004,
                0x7F010005,
                0x7F010006, 0x7F010007, 0x7F010008, 0x7F010009, 0x7F01000A, 0x7F01000B, 0x7F01000C, 0x7F01000D };

        public static final int MapAttrs_mapType = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraTargetLat = 2;
        public static final int MapAttrs_cameraTargetLng = 3;
        public static final int MapAttrs_cameraTilt = 4;
        public static final int MapAttrs_cameraZoom = 5;
        public static final int MapAttrs_uiCompass = 6;
        public static final int MapAttrs_uiRotateGestures = 7;
        public static final int MapAttrs_uiScrollGestures = 8;
        public static final int MapAttrs_uiTiltGestures = 9;
        public static final int MapAttrs_uiZoomControls = 10;
        public static final int MapAttrs_uiZoomGestures = 11;
        public static final int MapAttrs_useViewLifecycle = 12;
        public static final int MapAttrs_zOrderOnTop = 13;
    }

    public static final class style {
        public static final int AppTheme = 0x7F080000;
        public static final int popup_theme = 0x7F080001;
    }

    public static final class string {
        public static final int app_name = 0x7F070012;
        public static final int auth_client_availability_notification_title = 0x7F07000E;
        public static final int auth_client_play_services_err_notification_msg = 0x7F07000F;
        public static final int auth_client_requested_by_msg = 0x7F070010;
        public static final int common_google_play_services_enable_button = 0x7F070006;
        public static final int common_google_play_services_enable_text = 0x7F070005;
        public static final int common_google_play_services_enable_title = 0x7F070004;
        public static final int common_google_play_services_install_button = 0x7F070003;
        public static final int common_google_play_services_install_text_phone = 0x7F070001;
        public static final int common_google_play_services_install_text_tablet = 0x7F070002;
        public static final int common_google_play_services_install_title = 0x7F070000;
        public static final int common_google_play_services_unknown_issue = 0x7F070009;
        public static final int common_google_play_services_unsupported_text = 0x7F07000B;
        public static final int common_google_play_services_unsupported_title = 0x7F07000A;
        public static final int common_google_play_services_update_button = 0x7F07000C;
        public static final int common_google_play_services_update_text = 0x7F070008;
        public static final int common_google_play_services_update_title = 0x7F070007;
        public static final int common_signin_button_text_long = 0x7F07000D;
        public static final int hello = 0x7F070011;
    }

    public static final class layout {
        public static final int activation = 0x7F040000;
        public static final int image_procurement_activity = 0x7F040028;
        public static final int joshua_phone_dialog = 0x7F04002A;
        public static final int joshua_phone_dialog_light = 0x7F04002B;
        public static final int joshua_tablet_dialog = 0x7F04002C;
        public static final int joshua_tablet_dialog_light = 0x7F04002D;
        public static final int main = 0x7F04002E;
        public static final int password_change_dialog = 0x7F040049;
        public static final int release_notes_dialog = 0x7F04004F;
        public static final int tablet_activation = 0x7F040054;
    }

    public static final class id {
        public static final int activateButton = 0x7F060009;
        public static final int bodyTextView = 0x7F06000B;
        public static final int cancelButton = 0x7F06007F;
        public static final int centreLine = 0x7F0600AD;
        public static final int codeEditText = 0x7F060008;
        public static final int dismissButton = 0x7F0600CB;
        public static final int horizontal = 0x7F060005;
        public static final int hybrid = 0x7F060004;
        public static final int largePhotoImageView = 0x7F06007D;
        public static final int normal = 0x7F060001;
        public static final int none = 0x7F060000;
        public static final int okButton = 0x7F060080;
        public static final int passwordChangeDoneButton = 0x7F0600B0;
        public static final int passwordChangeEditText = 0x7F0600AF;
        public static final int passwordChangeReasonTextView = 0x7F0600AE;
        public static final int relNotesTextView = 0x7F0600CC;
        public static final int relativeLayout1 = 0x7F0600AC;
        public static final int rootLayout = 0x7F06001C;
        public static final int rotateButton = 0x7F060081;
        public static final int satellite = 0x7F060002;
        public static final int sepView1 = 0x7F06000E;
        public static final int terrain = 0x7F060003;
        public static final int textView1 = 0x7F060007;
        public static final int titleTextView = 0x7F06000A;
        public static final int touchFrame = 0x7F06007E;
        public static final int vertical = 0x7F060006;
    }

    public static final class drawable {
        public static final int goog_action_settings_holo_dark = 0x7F020068;
        public static final int goog_av_play_holo_dark = 0x7F020069;
        public static final int goog_content_discard_holo_dark = 0x7F02006A;
        public static final int goog_content_discard_holo_light = 0x7F02006B;
        public static final int goog_content_edit_holo_dark = 0x7F02006C;
        public static final int goog_content_edit_holo_light = 0x7F02006D;
        public static final int goog_device_access_network_wifi_holo_light = 0x7F02006E;
        public static final int goog_location_web_site_holo_light = 0x7F02006F;
        public static final int goog_social_add_group_holo_dark = 0x7F020070;
        public static final int goog_social_chat_holo_dark = 0x7F020071;
        public static final int goog_social_group_holo_dark = 0x7F020072;
        public static final int goog_social_person_holo_dark = 0x7F020073;
        public static final int goog_social_send_now_holo_dark = 0x7F020074;
        public static final int goog_social_send_now_holo_light = 0x7F020075;
        public static final int icon = 0x7F0200B4;
        public static final int ipa_blank_contact = 0x7F0200B5;
    }

    public static final class color {
        public static final int back_color = 0x7F090000;
    }

    public static final class attr {
        public static final int cameraBearing = 0x7F010001;
        public static final int cameraTargetLat = 0x7F010002;
        public static final int cameraTargetLng = 0x7F010003;
        public static final int cameraTilt = 0x7F010004;
        public static final int cameraZoom = 0x7F010005;
        public static final int debugDraw = 0x7F010011;
        public static final int horizontalSpacing = 0x7F01000E;
        public static final int layout_horizontalSpacing = 0x7F010013;
        public static final int layout_newLine = 0x7F010012;
        public static final int layout_verticalSpacing = 0x7F010014;
        public static final int mapType = 0x7F010000;
        public static final int orientation = 0x7F010010;
        public static final int uiCompass = 0x7F010006;
        public static final int uiRotateGestures = 0x7F010007;
        public static final int uiScrollGestures = 0x7F010008;
        public static final int uiTiltGestures = 0x7F010009;
        public static final int uiZoomControls = 0x7F01000A;
        public static final int uiZoomGestures = 0x7F01000B;
        public static final int useViewLifecycle = 0x7F01000C;
        public static final int verticalSpacing = 0x7F01000F;
        public static final int zOrderOnTop = 0x7F01000D;
    }
}
