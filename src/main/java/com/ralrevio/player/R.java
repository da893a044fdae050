package com.ralrevio.player;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int glitch_in = 0x7f010000;
        public static int glitch_out = 0x7f010001;

        private anim() {
        }
    }

    public static final class color {
        public static int background = 0x7f040002;

        private color() {
        }
    }

    public static final class drawable {
        public static int brand = 0x7f060000;
        public static int focus_card = 0x7f060052;
        public static int ic_update = 0x7f060053;
        public static int launcher = 0x7f060054;
        public static int tv_banner = 0x7f060061;

        private drawable() {
        }
    }

    public static final class font {
        public static int ralrevio = 0x7f070000;

        private font() {
        }
    }

    public static final class id {
        public static int catalog_categories = 0x7f08002d;
        public static int catalog_category_list = 0x7f08002e;
        public static int catalog_content = 0x7f08002f;
        public static int catalog_favorite = 0x7f080030;
        public static int catalog_filter = 0x7f080031;
        public static int catalog_filters = 0x7f080032;
        public static int catalog_grid = 0x7f080033;
        public static int catalog_page_label = 0x7f080034;
        public static int catalog_page_next = 0x7f080035;
        public static int catalog_page_previous = 0x7f080036;
        public static int catalog_rail = 0x7f080037;
        public static int catalog_refresh = 0x7f080038;
        public static int catalog_search = 0x7f080039;
        public static int catalog_sort = 0x7f08003a;
        public static int catalog_tabs = 0x7f08003b;
        public static int catalog_voice = 0x7f08003c;
        public static int catalog_watchlist = 0x7f08003d;
        public static int catalog_work = 0x7f08003e;
        public static int category_page_label = 0x7f08003f;
        public static int category_page_next = 0x7f080040;
        public static int category_page_previous = 0x7f080041;
        public static int download_quality_1080 = 0x7f080045;
        public static int download_quality_720 = 0x7f080046;
        public static int download_quality_best = 0x7f080047;
        public static int home_action_strip = 0x7f080080;
        public static int home_actions = 0x7f080081;
        public static int home_brand_name = 0x7f080082;
        public static int home_branding = 0x7f080083;
        public static int home_card_art = 0x7f080084;
        public static int home_card_label = 0x7f080085;
        public static int home_card_live = 0x7f080086;
        public static int home_card_movie = 0x7f080087;
        public static int home_card_series = 0x7f080088;
        public static int home_cards = 0x7f080089;
        public static int home_content_hint = 0x7f08008a;
        public static int home_landscape = 0x7f08008b;
        public static int home_landscape_lower = 0x7f08008c;
        public static int home_landscape_primary = 0x7f08008d;
        public static int home_logo = 0x7f08008e;
        public static int home_programming = 0x7f08008f;
        public static int home_programming_footer = 0x7f080090;
        public static int home_subscription_expiry = 0x7f080091;
        public static int home_subscription_info = 0x7f080092;
        public static int home_tagline = 0x7f080093;
        public static int login_access = 0x7f08009c;
        public static int login_actions = 0x7f08009d;
        public static int login_brand_name = 0x7f08009e;
        public static int login_branding = 0x7f08009f;
        public static int login_connect = 0x7f0800a0;
        public static int login_demo = 0x7f0800a1;
        public static int login_form = 0x7f0800a2;
        public static int login_instruction = 0x7f0800a3;
        public static int login_logo = 0x7f0800a4;
        public static int login_scroll = 0x7f0800a5;
        public static int login_subscribe = 0x7f0800a6;
        public static int login_tagline = 0x7f0800a7;
        public static int main_back = 0x7f0800a8;
        public static int main_header = 0x7f0800a9;
        public static int main_settings = 0x7f0800aa;
        public static int main_title = 0x7f0800ab;
        public static int phone_settings_next = 0x7f0800b6;
        public static int phone_settings_page_label = 0x7f0800b7;
        public static int phone_settings_pager = 0x7f0800b8;
        public static int phone_settings_previous = 0x7f0800b9;
        public static int player_channels = 0x7f0800ba;
        public static int player_speed = 0x7f0800bb;
        public static int player_watch_friend = 0x7f0800bc;
        public static int receiver_categories = 0x7f0800be;
        public static int receiver_channels = 0x7f0800bf;
        public static int receiver_overlay = 0x7f0800c0;
        public static int receiver_search = 0x7f0800c1;
        public static int support_kind = 0x7f0800c6;
        public static int support_message = 0x7f0800c7;
        public static int support_name = 0x7f0800c8;
        public static int title_details_back = 0x7f0800dc;
        public static int title_details_credits = 0x7f0800dd;
        public static int title_details_name = 0x7f0800de;
        public static int title_details_play = 0x7f0800df;
        public static int title_details_poster = 0x7f0800e0;
        public static int title_details_root = 0x7f0800e1;
        public static int title_details_scroll = 0x7f0800e2;
        public static int title_details_status = 0x7f0800e3;
        public static int title_details_story = 0x7f0800e4;
        public static int title_details_summary = 0x7f0800e5;
        public static int title_details_trailer = 0x7f0800e6;
        public static int tv_home_card_area = 0x7f0800e7;
        public static int tv_home_layout = 0x7f0800e8;
        public static int tv_login_fields = 0x7f0800e9;
        public static int tv_login_layout = 0x7f0800ea;
        public static int tv_settings_back = 0x7f0800eb;
        public static int tv_settings_category_title = 0x7f0800ec;
        public static int tv_settings_footer = 0x7f0800ed;
        public static int tv_settings_grid = 0x7f0800ee;
        public static int tv_settings_icon = 0x7f0800ef;
        public static int tv_settings_root = 0x7f0800f0;
        public static int tv_settings_tabs = 0x7f0800f1;
        public static int tv_settings_tile_title = 0x7f0800f2;
        public static int tv_settings_tile_value = 0x7f0800f3;
        public static int ui_glitch_effect = 0x7f0800f4;
        public static int ui_glitch_loading = 0x7f0800f5;
        public static int ui_safe_area_base = 0x7f0800f6;
        public static int ui_safe_area_listener = 0x7f0800f7;
        public static int ui_screensaver = 0x7f0800f8;
        public static int ui_text_metrics = 0x7f0800f9;
        public static int ui_text_tint = 0x7f0800fa;

        private id() {
        }
    }

    public static final class raw {
        public static int demo = 0x7f0c0000;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d0000;
        public static int download_channel_name = 0x7f0d0001;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0e0000;
        public static int GlitchWindow = 0x7f0e0021;

        private style() {
        }
    }

    public static final class xml {
        public static int update_paths = 0x7f100000;

        private xml() {
        }
    }
}
