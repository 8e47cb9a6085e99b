package cn.bralatix;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_trail = 0x7f010001;
        public static int ic_notification = 0x7f010000;
    }

    public static final class raw {
        private raw() {}
        public static int dev_ca = 0x7f020000;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f050001;
        public static int data_extraction_rules = 0x7f050000;
    }

    public static final class string {
        private string() {}
        public static int auto_update_check = 0x7f030000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f040000;
    }
}
