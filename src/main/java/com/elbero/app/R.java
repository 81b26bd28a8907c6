package com.elbero.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2131099758;
        public static int launch_background = 2131099759;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131230895;
        public static int ic_launcher_foreground_inset = 2131230896;
        public static int launch_screen_background = 2131230907;
        public static int lianyu_ai_launch_lockup = 2131230908;
        public static int lianyu_launch_screen_background = 2131230909;
        public static int rapport_ai_launch_lockup = 2131230983;
        public static int rapport_launch_copyright = 2131230984;
        public static int splash = 2131230985;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492894;
        public static int launch_screen = 2131492916;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623937;
        public static int ic_launcher_foreground = 2131623938;
        public static int ic_launcher_round = 2131623939;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755038;
        public static int custom_url_scheme = 2131755075;
        public static int package_name = 2131755203;
        public static int title_activity_main = 2131755216;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820555;
        public static int AppTheme_NoActionBar = 2131820556;
        public static int AppTheme_NoActionBarLaunch = 2131820557;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int config = 2131951617;
        public static int data_extraction_rules = 2131951618;
        public static int file_paths = 2131951619;
        public static int locales_config = 2131951621;
    }
}
