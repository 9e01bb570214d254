package com.DalviLio;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int bootsplash_background = 2131099693;
        public static int primary_dark = 2131100553;
    }
    public static final class drawable {
        private drawable() {}
        public static int bootsplash_logo = 2131230860;
        public static int configs_thejournaljc_icons_addressbook = 2131230891;
        public static int configs_thejournaljc_icons_announcementsblack = 2131230892;
        public static int configs_thejournaljc_icons_announcementswhite = 2131230893;
        public static int configs_thejournaljc_icons_bowlfood = 2131230894;
        public static int configs_thejournaljc_icons_buildings = 2131230895;
        public static int configs_thejournaljc_icons_calendarblank = 2131230896;
        public static int configs_thejournaljc_icons_calendarcheck = 2131230897;
        public static int configs_thejournaljc_icons_car = 2131230898;
        public static int configs_thejournaljc_icons_chatcircletext = 2131230899;
        public static int configs_thejournaljc_icons_chatcircletextwhite = 2131230900;
        public static int configs_thejournaljc_icons_chatscircle = 2131230901;
        public static int configs_thejournaljc_icons_chatscirclewhite = 2131230902;
        public static int configs_thejournaljc_icons_checksquare = 2131230903;
        public static int configs_thejournaljc_icons_furniture = 2131230904;
        public static int configs_thejournaljc_icons_gear = 2131230905;
        public static int configs_thejournaljc_icons_gift = 2131230906;
        public static int configs_thejournaljc_icons_handyman = 2131230907;
        public static int configs_thejournaljc_icons_housekeeping = 2131230908;
        public static int configs_thejournaljc_icons_lockkeyopen = 2131230909;
        public static int configs_thejournaljc_icons_lockkeyopenwhite = 2131230910;
        public static int configs_thejournaljc_icons_massage = 2131230911;
        public static int configs_thejournaljc_icons_nutrition = 2131230912;
        public static int configs_thejournaljc_icons_package = 2131230913;
        public static int configs_thejournaljc_icons_personaltraining = 2131230914;
        public static int configs_thejournaljc_icons_petservices = 2131230915;
        public static int configs_thejournaljc_icons_question = 2131230916;
        public static int configs_thejournaljc_icons_reservations = 2131230917;
        public static int configs_thejournaljc_icons_sketchlogo = 2131230918;
        public static int configs_thejournaljc_icons_smartbuilding = 2131230919;
        public static int configs_thejournaljc_icons_star = 2131230920;
        public static int configs_thejournaljc_icons_tv = 2131230921;
        public static int configs_thejournaljc_icons_usersthree = 2131230922;
        public static int configs_thejournaljc_icons_wallet = 2131230923;
        public static int configs_thejournaljc_icons_wrench = 2131230924;
        public static int configs_thejournaljc_logowhite = 2131230925;
        public static int launch_screen = 2131231046;
        public static int node_modules_reactnativecalendars_src_calendar_img_next = 2131231182;
        public static int node_modules_reactnativecalendars_src_calendar_img_previous = 2131231183;
        public static int node_modules_reactnativecalendars_src_img_down = 2131231184;
        public static int node_modules_reactnativecalendars_src_img_up = 2131231185;
        public static int node_modules_reactnativeelementdropdown_src_assets_close = 2131231186;
        public static int node_modules_reactnativeelementdropdown_src_assets_down = 2131231187;
        public static int node_modules_reactnavigation_drawer_lib_module_views_assets_toggledrawericon = 2131231188;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231189;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231190;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231191;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231192;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231193;
        public static int rn_edit_text_material = 2131231216;
        public static int src_resources_img_2nlogoimg = 2131231219;
        public static int src_resources_img_akuvox = 2131231220;
        public static int src_resources_img_brivologo = 2131231221;
        public static int src_resources_img_building = 2131231222;
        public static int src_resources_img_building2 = 2131231223;
        public static int src_resources_img_butterflylogo = 2131231224;
        public static int src_resources_img_checklistsbackground = 2131231225;
        public static int src_resources_img_coolautomation = 2131231226;
        public static int src_resources_img_dormakabalogo = 2131231227;
        public static int src_resources_img_elevatedos = 2131231228;
        public static int src_resources_img_emptypackagestate = 2131231229;
        public static int src_resources_img_iconplane = 2131231230;
        public static int src_resources_img_iphone = 2131231231;
        public static int src_resources_img_latchlogo = 2131231232;
        public static int src_resources_img_live = 2131231233;
        public static int src_resources_img_logo = 2131231234;
        public static int src_resources_img_logokeys = 2131231235;
        public static int src_resources_img_loyalty_leaderboardrank1 = 2131231236;
        public static int src_resources_img_loyalty_leaderboardrank2 = 2131231237;
        public static int src_resources_img_loyalty_leaderboardrank3 = 2131231238;
        public static int src_resources_img_loyalty_rankbronze = 2131231239;
        public static int src_resources_img_loyalty_rankdiamond = 2131231240;
        public static int src_resources_img_loyalty_rankgold = 2131231241;
        public static int src_resources_img_loyalty_rankplatinum = 2131231242;
        public static int src_resources_img_loyalty_ranksilver = 2131231243;
        public static int src_resources_img_openpathlogo = 2131231244;
        public static int src_resources_img_paymentsuccess = 2131231245;
        public static int src_resources_img_play = 2131231246;
        public static int src_resources_img_remotelocklogo = 2131231247;
        public static int src_resources_img_rently = 2131231248;
        public static int src_resources_img_saltologo = 2131231249;
        public static int src_resources_img_saltospace = 2131231250;
        public static int src_resources_img_swiftlanelogo = 2131231251;
        public static int src_resources_img_work = 2131231252;
    }
    public static final class integer {
        private integer() {}
        public static int react_native_dev_server_port = 2131427397;
    }
    public static final class layout {
        private layout() {}
        public static int launch_screen = 2131558463;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int bootsplash_logo = 2131755008;
        public static int ic_launcher = 2131755009;
        public static int ic_launcher_round = 2131755010;
    }
    public static final class string {
        private string() {}
        public static int AKUVOX_API_URL = 2131951616;
        public static int AKUVOX_CLIENT_ID = 2131951617;
        public static int AKUVOX_CLIENT_SECRET = 2131951618;
        public static int APP_NAME = 2131951619;
        public static int CYNEFEN_API_URL = 2131951620;
        public static int CYNEFEN_OATH_API_URL = 2131951621;
        public static int BUTTERFLYMX_API_URL = 2131951622;
        public static int BUTTERFLYMX_CLIENT_ID = 2131951623;
        public static int BUTTERFLYMX_OATH_API_URL = 2131951624;
        public static int BUTTERFLYMX_REDIRECT_URI = 2131951625;
        public static int BUTTERFLYMX_SECRET_ID = 2131951626;
        public static int COOLAUTOMATION_API_URL = 2131951627;
        public static int DORMAKABA_API_KEY = 2131951628;
        public static int DORMAKABA_OATH_API_URL = 2131951629;
        public static int ENVIRONMENT = 2131951630;
        public static int GOOGLE_API_KEY = 2131951631;
        public static int RENTLY_API_URL = 2131951632;
        public static int RENTLY_ROCKS_API_URL = 2131951633;
        public static int SALTO_API_URL = 2131951634;
        public static int SALTO_CLIENT_ID = 2131951635;
        public static int SALTO_OAUTH_URL = 2131951636;
        public static int SALTO_REDIRECT_URI = 2131951637;
        public static int SALTO_SDK_API_KEY = 2131951638;
        public static int SENTRY_DSN = 2131951639;
        public static int SENTRY_DSN_PROD = 2131951640;
        public static int SENTRY_DSN_STAGE = 2131951641;
        public static int VIMEO_TOKEN = 2131951642;
        public static int app_name = 2131951675;
        public static int build_config_package = 2131951684;
        public static int default_web_client_id = 2131951753;
        public static int firebase_database_url = 2131951853;
        public static int gcm_defaultSenderId = 2131951854;
        public static int google_api_key = 2131951858;
        public static int google_app_id = 2131951859;
        public static int google_crash_reporting_api_key = 2131951860;
        public static int google_storage_bucket = 2131951861;
        public static int project_id = 2131951999;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2132017165;
        public static int BootTheme = 2132017448;
    }
}
