package com.ixbera.bluetoothaudioassistant;

public final class R {
    public static final class color {
        public static int ic_launcher_background = 2131034211;
        public static int launch_screen_background = 2131034212;
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
    }

    public static final class drawable {
        public static int launch_background = 2131165526;
        public static int ic_launcher_foreground = 2131165366;
        public static int ic_privacy_shield = 2131165514;
        public static int ic_privacy_info = 2131165512;
        public static int ic_privacy_bluetooth = 2131165511;
        public static int ic_privacy_location = 2131165513;
    }

    public static final class string {
        public static int app_name = 2131689500;

        public static int privacy_consent_title = 2131689692;
        public static int privacy_consent_intro = 2131689684;
        public static int privacy_consent_bluetooth_title = 2131689678;
        public static int privacy_consent_bluetooth_description = 2131689677;
        public static int privacy_consent_location_title = 2131689688;
        public static int privacy_consent_location_description = 2131689687;
        public static int privacy_consent_other_permissions = 2131689689;
        public static int privacy_consent_privacy_policy = 2131689690;
        public static int privacy_consent_user_agreement = 2131689693;
        public static int privacy_consent_links_prefix = 2131689686;
        public static int privacy_consent_links_connector = 2131689685;
        public static int privacy_consent_commitment_title = 2131689681;
        public static int privacy_consent_commitment_body = 2131689680;
        public static int privacy_consent_agree = 2131689675;
        public static int privacy_consent_disagree = 2131689682;
        public static int privacy_consent_agreement_required = 2131689676;
        public static int privacy_consent_save_error = 2131689691;
        public static int privacy_consent_document_error = 2131689683;
        public static int privacy_consent_close = 2131689679;
    }

    public static final class style {
        public static int LaunchTheme = 2131755299;
        public static int NormalTheme = 2131755320;
        public static int PrivacyConsentTheme = 2131755366;
    }

    public static final class xml {
        public static int _generated_res_locale_config = 2131886080;
    }
}
