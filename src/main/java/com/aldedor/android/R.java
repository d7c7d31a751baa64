package com.aldedor.android;

public final class R {
    private R() {}
    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050060;
        public static int nav_item_color = 0x7f05039a;
        public static int white = 0x7f0503b3;
    }
    public static final class drawable {
        private drawable() {}

        public static int ic_center_toast_failed = 0x7f07008e;
        public static int ic_center_toast_loading = 0x7f07008f;
        public static int ic_center_toast_success = 0x7f070090;
        public static int ic_convert = 0x7f070093;
        public static int ic_home = 0x7f070096;
        public static int ic_launcher_background = 0x7f070098;
        public static int ic_launcher_foreground = 0x7f070099;
        public static int ic_method = 0x7f07009d;
        public static int ic_more = 0x7f07009e;
        public static int ic_upload = 0x7f0700a5;
        public static int aldedor_logo = 0x7f0700ef;
    }
    public static final class font {
        private font() {}

        public static int oxanium_medium = 0x7f080000;
    }
    public static final class id {
        private id() {}

        public static int bottomNav = 0x7f090065;
        public static int btnUpdate = 0x7f09006a;
        public static int centerGroup = 0x7f090072;
        public static int downloadStatus = 0x7f0900a7;
        public static int logo = 0x7f0900ff;
        public static int mainLoader = 0x7f090101;
        public static int modalGroup = 0x7f09011e;
        public static int modal_box = 0x7f09011f;
        public static int modal_overlay = 0x7f090120;
        public static int nav_convert = 0x7f09013f;
        public static int nav_home = 0x7f090140;
        public static int nav_methods = 0x7f090141;
        public static int nav_more = 0x7f090142;
        public static int nav_upload = 0x7f090143;
        public static int aldedorWebView = 0x7f090176;
        public static int aldedor_title = 0x7f090177;
        public static int swipeRefresh = 0x7f0901cd;
    }
    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0c001c;
        public static int activity_update_app_version = 0x7f0c001d;
    }
    public static final class menu {
        private menu() {}

        public static int bottom_menu = 0x7f0e0000;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_foreground = 0x7f0f0001;
        public static int ic_launcher_round = 0x7f0f0002;
    }
    public static final class string {
        private string() {}

        public static int app_name = 0x7f11001c;
    }
    public static final class style {
        private style() {}

        public static int Base_Theme_Aldedor = 0x7f120077;
        public static int BottomNavTextStyle = 0x7f120123;
        public static int Theme_Aldedor = 0x7f1202ba;
    }
    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int file_paths = 0x7f140002;
    }
}
