package fr.bravalin.androidwearcrashreport.wear;

public final class R {
    private R() {}

    public static final class attr {
        public static final int buttonSize = 2130968666;
        public static final int circleCrop = 2130968673;
        public static final int colorScheme = 2130968698;
        public static final int imageAspectRatio = 2130968774;
        public static final int imageAspectRatioAdjust = 2130968775;
        public static final int scopeUris = 2130968884;

        private attr() {
        }
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131099704;
        public static final int common_google_signin_btn_text_dark_default = 2131099705;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099706;
        public static final int common_google_signin_btn_text_dark_focused = 2131099707;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099708;
        public static final int common_google_signin_btn_text_light = 2131099709;
        public static final int common_google_signin_btn_text_light_default = 2131099710;
        public static final int common_google_signin_btn_text_light_disabled = 2131099711;
        public static final int common_google_signin_btn_text_light_focused = 2131099712;
        public static final int common_google_signin_btn_text_light_pressed = 2131099713;
        public static final int common_google_signin_btn_tint = 2131099714;

        private color() {
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131230946;
        public static final int common_google_signin_btn_icon_dark = 2131230947;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230948;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230949;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131230950;
        public static final int common_google_signin_btn_icon_disabled = 2131230951;
        public static final int common_google_signin_btn_icon_light = 2131230952;
        public static final int common_google_signin_btn_icon_light_focused = 2131230953;
        public static final int common_google_signin_btn_icon_light_normal = 2131230954;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131230955;
        public static final int common_google_signin_btn_text_dark = 2131230956;
        public static final int common_google_signin_btn_text_dark_focused = 2131230957;
        public static final int common_google_signin_btn_text_dark_normal = 2131230958;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131230959;
        public static final int common_google_signin_btn_text_disabled = 2131230960;
        public static final int common_google_signin_btn_text_light = 2131230961;
        public static final int common_google_signin_btn_text_light_focused = 2131230962;
        public static final int common_google_signin_btn_text_light_normal = 2131230963;
        public static final int common_google_signin_btn_text_light_normal_background = 2131230964;
        public static final int googleg_disabled_color_18 = 2131230970;
        public static final int googleg_standard_color_18 = 2131230971;

        private drawable() {
        }
    }

    public static final class id {
        public static final int adjust_height = 2131361839;
        public static final int adjust_width = 2131361840;
        public static final int auto = 2131361846;
        public static final int center = 2131361856;
        public static final int dark = 2131361876;
        public static final int icon_only = 2131361903;
        public static final int light = 2131361926;
        public static final int none = 2131361947;
        public static final int normal = 2131361948;
        public static final int radio = 2131361963;
        public static final int standard = 2131362015;
        public static final int text = 2131362022;
        public static final int text2 = 2131362023;
        public static final int wide = 2131362094;
        public static final int wrap_content = 2131362104;

        private id() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427338;

        private integer() {
        }
    }

    public static final class string {
        public static final int common_google_play_services_enable_button = 2131820619;
        public static final int common_google_play_services_enable_text = 2131820620;
        public static final int common_google_play_services_enable_title = 2131820621;
        public static final int common_google_play_services_install_button = 2131820622;
        public static final int common_google_play_services_install_text = 2131820623;
        public static final int common_google_play_services_install_title = 2131820624;
        public static final int common_google_play_services_notification_channel_name = 2131820625;
        public static final int common_google_play_services_notification_ticker = 2131820626;
        public static final int common_google_play_services_unknown_issue = 2131820627;
        public static final int common_google_play_services_unsupported_text = 2131820628;
        public static final int common_google_play_services_update_button = 2131820629;
        public static final int common_google_play_services_update_text = 2131820630;
        public static final int common_google_play_services_update_title = 2131820631;
        public static final int common_google_play_services_updating_text = 2131820632;
        public static final int common_google_play_services_wear_update_text = 2131820633;
        public static final int common_open_on_phone = 2131820634;
        public static final int common_signin_button_text = 2131820635;
        public static final int common_signin_button_text_long = 2131820636;

        private string() {
        }
    }

    public static final class styleable {
        public static final int[] LoadingImageView = new int[]{2130968673, 2130968774, 2130968775};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = new int[]{2130968666, 2130968698, 2130968884};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        private styleable() {
        }
    }
}
