package com.beltenex.nativeadmob;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static final int black = 0x7f050036;

        public static final int purple_200 = 0x7f050104;

        public static final int purple_500 = 0x7f050105;

        public static final int purple_700 = 0x7f050106;

        public static final int teal_200 = 0x7f050115;

        public static final int teal_700 = 0x7f050116;

        public static final int white = 0x7f050128;
    }

    public static final class drawable {

        private drawable() {}

        public static final int ads_button = 0x7f060063;

        public static final int ads_icon = 0x7f060064;

        public static final int ads_mask = 0x7f060065;

        public static final int ads_mask_min = 0x7f060066;

        public static final int ads_min_icon = 0x7f060067;

        public static final int ads_panel = 0x7f060068;

        public static final int bg_button_continue = 0x7f06009b;

        public static final int bg_count_down_overlay = 0x7f06009c;

        public static final int bg_title = 0x7f06009d;

        public static final int btn_close_collapse = 0x7f06012f;

        public static final int btn_close_overlay = 0x7f060130;

        public static final int btn_close_stroke = 0x7f060131;

        public static final int btn_cta = 0x7f060132;

        public static final int gradient_bg = 0x7f06015d;

        public static final int green_button = 0x7f06015e;

        public static final int hide_button = 0x7f06015f;

        public static final int ic_cancel = 0x7f060183;

        public static final int ic_close_collapse = 0x7f060184;

        public static final int ic_fullscreen_collapse = 0x7f060185;

        public static final int move_icon = 0x7f06028a;
    }

    public static final class layout {

        private layout() {}

        public static final int activity_nativefull = 0x7f0b001d;

        public static final int activity_nativefull_overlay = 0x7f0b001e;

        public static final int full_screen_native_ads = 0x7f0b00d2;

        public static final int full_screen_native_ads_overlay = 0x7f0b00d3;

        public static final int full_screen_native_ads_simple_image = 0x7f0b00d4;

        public static final int full_screen_native_ads_simple_video = 0x7f0b00d5;

        public static final int native_collapse = 0x7f0b013c;
    }

    public static final class id {

        private id() {}

        public static final int ad_app_icon = 0x7f080043;

        public static final int ad_body = 0x7f080044;

        public static final int ad_call_to_action = 0x7f080045;

        public static final int ad_headline = 0x7f080048;

        public static final int ad_media = 0x7f080049;

        public static final int ad_unit_content = 0x7f08004d;

        public static final int btnClose = 0x7f0800c8;

        public static final int btnOverlay = 0x7f0800c9;

        public static final int cardAction = 0x7f0800d5;

        public static final int contentAds = 0x7f0800ec;

        public static final int cvMedia = 0x7f0800f5;

        public static final int fl_adplaceholder = 0x7f080135;

        public static final int main = 0x7f080287;

        public static final int native_ad_view = 0x7f080351;

        public static final int rootNative = 0x7f08038f;

        public static final int tempVideoLoading = 0x7f0803e0;

        public static final int top_container = 0x7f0803f4;

        public static final int tvCountdown = 0x7f0803ff;
    }

    public static final class string {

        private string() {}

        public static final int app_name = 0x7f0f0027;
    }

    public static final class style {

        private style() {}

        public static final int Theme_AdsTheme = 0x7f100120;

        public static final int Theme_AdsTheme_Transparent = 0x7f100121;
    }
}
