package app.lorlavel.sj;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f090003;
        public static int connect = 0x7f09000d;
        public static int device_title = 0x7f090010;
        public static int disconnect = 0x7f090011;
        public static int home_title = 0x7f090013;
        public static int pair = 0x7f09005a;
        public static int retry = 0x7f09005d;
        public static int settings_title = 0x7f09005f;
        public static int unknown = 0x7f09006a;
    }

    public static final class style {
        private style() {}

        public static int Theme_Skyadb = 0x7f0a0009;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0c0000;
    }
}
