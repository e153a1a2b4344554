package ro.lanlalia.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorPrimary = 0x7f060031;

        public static int splashscreen_background = 0x7f0603b3;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f0800e4;

        public static int rn_edit_text_material = 0x7f080189;

        public static int splashscreen_logo = 0x7f08018a;
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port = 0x7f0b0047;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0f0000;

        public static int ic_launcher_round = 0x7f0f0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f11001e;

        public static int react_native_dev_server_ip = 0x7f110123;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f12000d;

        public static int Theme_App_SplashScreen = 0x7f12027f;
    }

}
