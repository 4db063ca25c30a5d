package plan.jiyiho.cn.tally;

/** 资源 ID。 */
public final class R {

    private R() {}

    public static final class style {
        private style() {}
        public static int Theme_Tally = 0x7f0e010f;
    }

    public static final class color {
        private color() {}
        public static int tally_ink = 0x7f050064;
        public static int tally_paper = 0x7f050066;
        public static int ic_launcher_background = 0x7f050040;
        public static int tally_ink_secondary = 0x7f050065;
        public static int tally_violet = 0x7f050067;
        public static int ic_launcher_background_dark = 0x7f050041;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_brand = 0x7f07006c;
        public static int splash_background = 0x7f070084;
        public static int qr_download = 0x7f070083;
        public static int ic_launcher_monochrome = 0x7f070074;
        public static int sponsor_wechat = 0x7f070086;
        public static int ic_tally_notify = 0x7f070075;
        public static int sponsor_alipay = 0x7f070085;
        public static int ic_launcher_foreground = 0x7f070073;
        public static int sponsor_afdian = 0x7f070087;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001e;
        public static int accessibility_service_summary = 0x7f0d001c;
        public static int accessibility_service_description = 0x7f0d001b;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
        public static int tally_accessibility_service = 0x7f100001;
    }
}
