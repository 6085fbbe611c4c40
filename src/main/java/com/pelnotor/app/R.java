package com.pelnotor.app;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f050040;
        public static int rw_blue = 0x7f05005a;
        public static int rw_magenta = 0x7f05005c;
        public static int rw_black = 0x7f050059;
        public static int rw_white = 0x7f05005d;
        public static int rw_gray = 0x7f05005b;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070072;
        public static int ic_stat_pelnotor = 0x7f070074;
        public static int ic_live_car = 0x7f070073;
        private drawable() {}
    }
    public static final class id {
        public static int live_eta = 0x7f08006a;
        public static int live_from = 0x7f08006b;
        public static int live_to = 0x7f080070;
        public static int live_title = 0x7f08006f;
        public static int live_text = 0x7f08006e;
        public static int live_track = 0x7f080071;
        public static int live_labels = 0x7f08006c;
        public static int live_sub = 0x7f08006d;
        private id() {}
    }
    public static final class layout {
        public static int live_card_progress = 0x7f0b001f;
        public static int live_card_text = 0x7f0b0020;
        private layout() {}
    }
    public static final class string {
        public static int app_name = 0x7f0e001e;
        public static int no_app_found = 0x7f0e004d;
        public static int file_chooser_title = 0x7f0e0046;
        public static int loading = 0x7f0e004c;
        public static int retry = 0x7f0e0054;
        public static int no_connection_title = 0x7f0e004f;
        public static int no_connection_text = 0x7f0e004e;
        public static int share_chooser = 0x7f0e0056;
        public static int download_started = 0x7f0e0044;
        public static int reply_action = 0x7f0e0050;
        public static int reply_hint = 0x7f0e0052;
        public static int reply_failed = 0x7f0e0051;
        public static int reply_sent = 0x7f0e0053;
        public static int action_open = 0x7f0e001c;
        public static int action_call = 0x7f0e001b;
        public static int channel_default = 0x7f0e0028;
        public static int channel_default_desc = 0x7f0e0029;
        public static int channel_orders = 0x7f0e0030;
        public static int channel_orders_desc = 0x7f0e0031;
        public static int channel_new_order = 0x7f0e002c;
        public static int channel_new_order_desc = 0x7f0e002d;
        public static int channel_order_cancelled = 0x7f0e002e;
        public static int channel_order_cancelled_desc = 0x7f0e002f;
        public static int channel_chat = 0x7f0e0026;
        public static int channel_chat_desc = 0x7f0e0027;
        public static int channel_live = 0x7f0e002a;
        public static int channel_live_desc = 0x7f0e002b;
        public static int tracking_default_title = 0x7f0e0059;
        public static int tracking_default_text = 0x7f0e0058;
        public static int live_placeholder_title = 0x7f0e0049;
        public static int live_placeholder_text = 0x7f0e0048;
        public static int live_track_title = 0x7f0e004b;
        public static int live_track_text = 0x7f0e004a;
        public static int live_default_title = 0x7f0e0047;
        private string() {}
    }
    public static final class raw {
        public static int rw_new_order = 0x7f0d0001;
        public static int rw_order_cancelled = 0x7f0d0002;
        private raw() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }
    public static final class xml {
        public static int network_security_config = 0x7f110001;
        public static int file_paths = 0x7f110000;
        private xml() {}
    }
    public static final class style {
        public static int Theme_PelnoTor = 0x7f0f010a;
        private style() {}
    }
}
