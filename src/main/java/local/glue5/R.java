package local.glue5;

public final class R {
    private R() {}

    public static final class drawable {
        public static int vibe_logo = 0x7f05002c;
        public static int vibe_telegram = 0x7f05002d;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {}
    }

    public static final class string {
        public static int gcm_defaultSenderId = 0x7f0b001e;
        public static int google_api_key = 0x7f0b001f;
        public static int google_app_id = 0x7f0b0020;
        public static int google_crash_reporting_api_key = 0x7f0b0021;
        public static int google_storage_bucket = 0x7f0b0022;
        public static int project_id = 0x7f0b0031;
        public static int vibe_name = 0x7f0b003a;

        private string() {}
    }

    public static final class style {
        public static int VibeLaunchTheme = 0x7f0c0006;

        private style() {}
    }
}
