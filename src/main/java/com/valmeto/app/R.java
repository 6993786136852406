package com.valmeto.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background;

        static {
            ic_launcher_background = 0x7f060044;
        }
    }

    public static final class drawable {
        private drawable() {}

        public static int focus_background;
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;
        public static int splash;

        static {
            focus_background = 0x7f0800a9;
            ic_launcher_background = 0x7f0800b0;
            ic_launcher_foreground = 0x7f0800b1;
            splash = 0x7f0800c0;
        }
    }

    public static final class layout {
        private layout() {}

        public static int activity_main;

        static {
            activity_main = 0x7f0d001c;
        }
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher;
        public static int ic_launcher_background;
        public static int ic_launcher_foreground;
        public static int ic_launcher_round;

        static {
            ic_launcher = 0x7f0e0000;
            ic_launcher_background = 0x7f0e0001;
            ic_launcher_foreground = 0x7f0e0002;
            ic_launcher_round = 0x7f0e0003;
        }
    }

    public static final class string {
        private string() {}

        public static int app_name;
        public static int custom_url_scheme;
        public static int package_name;
        public static int title_activity_main;

        static {
            app_name = 0x7f10001c;
            custom_url_scheme = 0x7f100025;
            package_name = 0x7f100060;
            title_activity_main = 0x7f100063;
        }
    }

    public static final class style {
        private style() {}

        public static int AppTheme;
        public static int AppTheme_FullScreenPlayer;
        public static int AppTheme_NoActionBar;
        public static int AppTheme_NoActionBarLaunch;

        static {
            AppTheme = 0x7f110005;
            AppTheme_FullScreenPlayer = 0x7f110006;
            AppTheme_NoActionBar = 0x7f110007;
            AppTheme_NoActionBarLaunch = 0x7f110008;
        }
    }

    public static final class xml {
        private xml() {}

        public static int config;
        public static int file_paths;

        static {
            config = 0x7f130000;
            file_paths = 0x7f130001;
        }
    }
}
