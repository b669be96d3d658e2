package de.valdetra.dualscreen;

public final class R {

    private R() {
    }

    public static final class mipmap {

        private mipmap() {
        }
        public static int ic_launcher = 2130771968;
    }

    public static final class string {

        private string() {
        }
        public static int action_change_mode = 2130837504;
        public static int action_connect = 2130837505;
        public static int action_end = 2130837506;
        public static int action_qr = 2130837507;
        public static int action_retry = 2130837508;
        public static int action_search = 2130837509;
        public static int action_searching = 2130837510;
        public static int address_hint = 2130837511;
        public static int address_label = 2130837512;
        public static int app_name = 2130837513;
        public static int diag_blank = 2130837514;
        public static int diag_error = 2130837515;
        public static int diag_live = 2130837516;
        public static int diag_unknown = 2130837517;
        public static int diag_wait = 2130837518;
        public static int diag_waiting = 2130837519;
        public static int extend_found = 2130837520;
        public static int extend_none = 2130837521;
        public static int extend_searching = 2130837522;
        public static int extend_subtitle = 2130837523;
        public static int fast_failed_title = 2130837524;
        public static int fast_no_picture = 2130837525;
        public static int fast_unreachable = 2130837526;
        public static int mirror_error_denied = 2130837527;
        public static int mirror_error_no_host = 2130837528;
        public static int mirror_error_no_projection = 2130837529;
        public static int mirror_error_projection_failed = 2130837530;
        public static int mirror_error_start_failed = 2130837531;
        public static int mirror_error_stopped = 2130837532;
        public static int mirror_error_unreachable = 2130837533;
        public static int mode_away_text = 2130837534;
        public static int mode_away_title = 2130837535;
        public static int mode_extend_text = 2130837536;
        public static int mode_extend_title = 2130837537;
        public static int mode_remote_text = 2130837538;
        public static int mode_remote_title = 2130837539;
        public static int mode_seg_extend = 2130837540;
        public static int mode_seg_mirror = 2130837541;
        public static int mode_title = 2130837542;
        public static int pin_text = 2130837543;
        public static int pin_title = 2130837544;
        public static int show_controls = 2130837545;
        public static int status_back_to_search = 2130837546;
        public static int status_broadcast_failed = 2130837547;
        public static int status_connected = 2130837548;
        public static int status_connecting = 2130837549;
        public static int status_ended = 2130837550;
        public static int status_failed_detail = 2130837551;
        public static int status_found = 2130837552;
        public static int status_no_address = 2130837553;
        public static int status_not_found = 2130837554;
        public static int status_not_local = 2130837555;
        public static int status_qr_found = 2130837556;
        public static int status_qr_no_camera = 2130837557;
        public static int status_reload = 2130837558;
        public static int status_scanning = 2130837559;
        public static int status_search_failed = 2130837560;
        public static int status_searching = 2130837561;
        public static int status_starting = 2130837562;
        public static int status_timeout = 2130837563;
        public static int status_working = 2130837564;
        public static int subtitle = 2130837565;
        public static int switch_to_extend = 2130837566;
        public static int switch_to_mirror = 2130837567;
        public static int title = 2130837568;
    }

    public static final class style {

        private style() {
        }
        public static int Theme_ClapScreen = 2130903040;
    }
}
