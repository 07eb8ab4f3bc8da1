package com.zaldelix.ctr2.f2p.google;

public final class R {
    private R() {
    }
    public static final class drawable {
        public static int icon = 2131231052;
        public static int icon_background = 2131231053;
        public static int icon_foreground = 2131231054;
        public static int icon_notif = 2131231055;
        public static int icon_round = 2131231056;
        public static int play_button = 2131231241;
        private drawable() {
        }
    }
    public static final class Id {
        public static int video_player = 2131362406;
        public static int web_player = 2131362412;
        private Id() {
        }
    }
    public static final class layout {
        public static int video_view = 2131558585;
        public static int web_view = 2131558586;
        private layout() {
        }
    }
    public static final class raw {
        public static int intro = 2131755011;
        public static int outro = 2131755016;
        private raw() {
        }
    }
    public static final class string {
        public static int acAir10 = 2131820572;
        public static int acAllStarMatch = 2131820573;
        public static int acBakeryCompleted = 2131820574;
        public static int acBakeryPerfect = 2131820575;
        public static int acBaloons100 = 2131820576;
        public static int acBlues100 = 2131820577;
        public static int acBooAlert = 2131820578;
        public static int acCatch10 = 2131820579;
        public static int acCreepyFlight = 2131820580;
        public static int acCuriosity = 2131820581;
        public static int acForestCompleted = 2131820582;
        public static int acForestPerfect = 2131820583;
        public static int acJunkyardCompleted = 2131820584;
        public static int acJunkyardPerfect = 2131820585;
        public static int acLevitation = 2131820586;
        public static int acMarketCompleted = 2131820587;
        public static int acMarketPerfect = 2131820588;
        public static int acMissions100 = 2131820589;
        public static int acParkCompleted = 2131820590;
        public static int acParkPerfect = 2131820591;
        public static int acRopes200 = 2131820592;
        public static int acRoundupOfFriends = 2131820593;
        public static int acSandCompleted = 2131820594;
        public static int acSandPerfect = 2131820595;
        public static int acSeaStars10 = 2131820596;
        public static int acSlowSteady = 2131820597;
        public static int acTipTongue = 2131820598;
        public static int acTurnTheTables = 2131820599;
        public static int acUndergroundCompleted = 2131820600;
        public static int acUndergroundPerfect = 2131820601;
        public static int acVictoriousCombo = 2131820602;
        public static int admob_app_id = 2131820603;
        public static int app_id = 2131820611;
        public static int app_name = 2131820612;
        public static int bakery_lb = 2131820625;
        public static int city_park_lb = 2131820636;
        public static int facebook_app_id = 2131820760;
        public static int facebook_client_token = 2131820761;
        public static int forest_lb = 2131820765;
        public static int gamehelper_app_misconfigured = 2131820766;
        public static int gamehelper_license_failed = 2131820767;
        public static int gamehelper_sign_in_failed = 2131820768;
        public static int gamehelper_unknown_error = 2131820769;
        public static int id_facebook = 2131820782;
        public static int junkyard_lb = 2131820785;
        public static int market_lb = 2131820792;
        public static int sandy_dam_lb = 2131820870;
        public static int underground_lb = 2131821012;
        private string() {
        }
    }
    public static final class style {
        public static int AppTheme = 2131886086;
        private style() {
        }
    }
    public static final class xml {
        public static int network_security_config = 2132017154;
        public static int provider_paths = 2132017155;
        private xml() {
        }
    }
}
