package live.openmedia.calendaros;

public final class R {
    private R() {}

    public static final class color {
        public static int calendarChrome = 2131034157;
        public static int ic_launcher_background = 2131034173;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165280;
        public static int ic_launcher_foreground = 2131165281;
        public static int ic_stat_calendar = 2131165282;
        public static int splash = 2131165297;
        public static int widget_bg = 2131165301;
        public static int widget_rule = 2131165302;
        private drawable() {}
    }

    public static final class id {
        public static int w_daynum = 2131230919;
        public static int w_empty = 2131230920;
        public static int w_events = 2131230921;
        public static int w_festival = 2131230922;
        public static int w_month = 2131230923;
        public static int w_root = 2131230924;
        public static int w_row0 = 2131230925;
        public static int w_row1 = 2131230926;
        public static int w_row2 = 2131230927;
        public static int w_row3 = 2131230928;
        public static int w_row4 = 2131230929;
        public static int w_tithi = 2131230930;
        public static int w_tithi2 = 2131230931;
        public static int w_title0 = 2131230932;
        public static int w_title1 = 2131230933;
        public static int w_title2 = 2131230934;
        public static int w_title3 = 2131230935;
        public static int w_title4 = 2131230936;
        public static int w_upcoming = 2131230937;
        public static int w_weekday = 2131230938;
        public static int w_when0 = 2131230939;
        public static int w_when1 = 2131230940;
        public static int w_when2 = 2131230941;
        public static int w_when3 = 2131230942;
        public static int w_when4 = 2131230943;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int widget_calendar = 2131427375;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
        private mipmap() {}
    }

    public static final class raw {
        public static int isrg_root_x1 = 2131558400;
        public static int isrg_root_x2 = 2131558401;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int auto_pending_body = 2131623965;
        public static int auto_pending_title = 2131623966;
        public static int auto_saved_expense = 2131623967;
        public static int auto_saved_income = 2131623968;
        public static int custom_url_scheme = 2131623977;
        public static int package_name = 2131623982;
        public static int quick_always_sms = 2131623983;
        public static int quick_always_upi = 2131623984;
        public static int quick_amount = 2131623985;
        public static int quick_bad_amount = 2131623986;
        public static int quick_cat_bills = 2131623987;
        public static int quick_cat_entertainment = 2131623988;
        public static int quick_cat_food = 2131623989;
        public static int quick_cat_fuel = 2131623990;
        public static int quick_cat_gifts = 2131623991;
        public static int quick_cat_groceries = 2131623992;
        public static int quick_cat_health = 2131623993;
        public static int quick_cat_investments = 2131623994;
        public static int quick_cat_other = 2131623995;
        public static int quick_cat_salary = 2131623996;
        public static int quick_cat_shopping = 2131623997;
        public static int quick_cat_subscriptions = 2131623998;
        public static int quick_cat_transport = 2131623999;
        public static int quick_cat_travel = 2131624000;
        public static int quick_failed = 2131624001;
        public static int quick_more = 2131624002;
        public static int quick_offline = 2131624003;
        public static int quick_save = 2131624004;
        public static int quick_saved_expense = 2131624005;
        public static int quick_saved_income = 2131624006;
        public static int quick_saving = 2131624007;
        public static int quick_sign_in = 2131624008;
        public static int quick_title_expense = 2131624009;
        public static int quick_title_hint = 2131624010;
        public static int quick_title_income = 2131624011;
        public static int quick_what_expense = 2131624012;
        public static int quick_what_income = 2131624013;
        public static int smart_channel_live = 2131624015;
        public static int smart_channel_transactions = 2131624016;
        public static int smart_live_auspicious = 2131624017;
        public static int smart_live_current_choghadiya = 2131624018;
        public static int smart_live_current_muhurat = 2131624019;
        public static int smart_live_inauspicious = 2131624020;
        public static int smart_live_muhurat_line = 2131624021;
        public static int smart_live_neutral = 2131624022;
        public static int smart_live_next = 2131624023;
        public static int smart_live_next_muhurat = 2131624024;
        public static int smart_live_none_choghadiya = 2131624025;
        public static int smart_live_none_muhurat = 2131624026;
        public static int smart_live_stale_body = 2131624027;
        public static int smart_live_stale_title = 2131624028;
        public static int smart_live_turn_off = 2131624029;
        public static int smart_tx_add_expense = 2131624030;
        public static int smart_tx_add_income = 2131624031;
        public static int smart_tx_credited = 2131624032;
        public static int smart_tx_credited_to = 2131624033;
        public static int smart_tx_debited = 2131624034;
        public static int smart_tx_debited_from = 2131624035;
        public static int smart_tx_ignore = 2131624036;
        public static int smart_tx_title = 2131624037;
        public static int title_activity_main = 2131624039;
        public static int widget_description = 2131624040;
        public static int widget_label = 2131624041;
        public static int widget_open_app = 2131624042;
        public static int widget_preview_month = 2131624043;
        public static int widget_preview_tithi = 2131624044;
        public static int widget_preview_weekday = 2131624045;
        public static int widget_upcoming = 2131624046;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;
        private style() {}
    }

    public static final class xml {
        public static int calendar_widget_info = 2131820544;
        public static int config = 2131820545;
        public static int data_extraction_rules = 2131820546;
        public static int file_paths = 2131820547;
        public static int network_security_config = 2131820549;
        private xml() {}
    }
}
