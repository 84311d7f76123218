package jp.co.seltania.pococa;

public final class R {

    private R() {
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int cyan = 2131034158;
        public static final int purple_200 = 2131034704;
        public static final int purple_500 = 2131034705;
        public static final int purple_700 = 2131034706;
        public static final int teal_200 = 2131034719;
        public static final int teal_700 = 2131034720;
        public static final int white = 2131034723;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher = 2131165316;
        public static final int ic_launcher_background = 2131165317;
        public static final int ic_launcher_foreground = 2131165318;
        public static final int ic_launcher_miyaradi = 2131165319;
        public static final int icon_192x192 = 2131165327;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_settings = 2131230784;
        public static final int progressBar = 2131231025;
        public static final int swiper_for_webview = 2131231098;
        public static final int webView = 2131231158;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class menu {
        public static final int main = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int action_settings = 2131820571;
        public static final int app_name = 2131820573;
        public static final int button_no = 2131820582;
        public static final int button_ok = 2131820583;
        public static final int button_yes = 2131820584;
        public static final int icon_miyaradi = 2131820599;
        public static final int login_id = 2131820610;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_Pococa = 2131886696;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2132017152;
        public static final int data_extraction_rules = 2132017153;

        private xml() {
        }
    }
}
