package com.brarelia.pos;

public final class R {
    private R() {
    }
    public static final class color {
        private color() {
        }
        public static int colorAccent = 2131034160;
        public static int colorPrimary = 2131034161;
        public static int colorPrimaryDark = 2131034162;
        public static int ic_launcher_background = 2131034222;
    }
    public static final class drawable {
        private drawable() {
        }
        public static int ic_launcher_background = 2131165316;
        public static int ic_launcher_foreground = 2131165317;
        public static int splash = 2131165357;
    }
    public static final class id {
        private id() {
        }
        public static int bridge_view = 2131230820;
    }
    public static final class layout {
        private layout() {
        }
        public static int activity_main = 2131427356;
    }
    public static final class mipmap {
        private mipmap() {
        }
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }
    public static final class raw {
        private raw() {
        }
        public static int new_order = 2131623937;
    }
    public static final class string {
        private string() {
        }
        public static int app_name = 2131689500;
        public static int custom_url_scheme = 2131689534;
        public static int gcm_defaultSenderId = 2131689540;
        public static int google_api_key = 2131689541;
        public static int google_app_id = 2131689542;
        public static int google_crash_reporting_api_key = 2131689543;
        public static int google_storage_bucket = 2131689544;
        public static int package_name = 2131689604;
        public static int project_id = 2131689610;
        public static int title_activity_main = 2131689613;
    }
    public static final class style {
        private style() {
        }
        public static int AppTheme = 2131755016;
        public static int AppTheme_NoActionBar = 2131755017;
        public static int AppTheme_NoActionBarLaunch = 2131755018;
    }
    public static final class xml {
        private xml() {
        }
        public static int config = 2131886080;
        public static int file_paths = 2131886081;
    }
}
