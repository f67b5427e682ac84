package com.ralvodor.taximaster;

public final class R {

    public static final class mipmap {
        public static final int ic_launcher = 0x7f010000;
    }

    public static final class raw {
        public static final int loop_heavy_rain     = 0x7f020003;
        public static final int loop_engine_idle    = 0x7f020002;
        public static final int loop_engine_drive   = 0x7f020001;
        public static final int loop_city_traffic   = 0x7f020000;
        public static final int loop_wipers         = 0x7f020006;
        public static final int loop_radio_arabic   = 0x7f020004;
        public static final int loop_radio_chill    = 0x7f020005;

        public static final int sfx_tire_screech    = 0x7f020024;
        public static final int sfx_crash           = 0x7f02000E;
        public static final int sfx_horn            = 0x7f020017;
        public static final int sfx_police_siren    = 0x7f02001C;
        public static final int sfx_refuel          = 0x7f02001E;
        public static final int sfx_dispatch        = 0x7f02000F;
        public static final int sfx_meter_ding      = 0x7f020018;
        public static final int sfx_engine_start    = 0x7f020014;
        public static final int sfx_gear_shift      = 0x7f020015;
        public static final int sfx_repair          = 0x7f02001F;
        public static final int sfx_thunder         = 0x7f020023;
        public static final int sfx_blinker_left    = 0x7f020008;
        public static final int sfx_blinker_right   = 0x7f020009;
        public static final int sfx_door_open_shut  = 0x7f020012;
        public static final int sfx_card_pay        = 0x7f02000B;
        public static final int sfx_radar_alert     = 0x7f02001D;
        public static final int sfx_engine_rev      = 0x7f020013;
        public static final int sfx_brake           = 0x7f02000A;
        public static final int sfx_hazard_tick     = 0x7f020016;
        public static final int sfx_pedestrians     = 0x7f02001B;
        public static final int sfx_cheer_win       = 0x7f02000D;
        public static final int sfx_ui_click        = 0x7f020028;
        public static final int sfx_truck_pass      = 0x7f020027;
        public static final int sfx_pass_left       = 0x7f020019;
        public static final int sfx_pass_right      = 0x7f02001A;
        public static final int sfx_ambulance       = 0x7f020007;
        public static final int sfx_seatbelt        = 0x7f020021;
        public static final int sfx_door_lock       = 0x7f020011;
        public static final int sfx_door_close      = 0x7f020010;
        public static final int sfx_traffic_green   = 0x7f020025;
        public static final int sfx_traffic_red     = 0x7f020026;
        public static final int sfx_cash_coins      = 0x7f02000C;
        public static final int sfx_reverse_beep    = 0x7f020020;
        public static final int sfx_speed_bump      = 0x7f020022;
    }

    public static final class string {
        public static final int app_name             = 0x7f030000;
        public static final int developer_credit      = 0x7f030001;
    }

    public static final class style {
        public static final int AppTheme = 0x7f040000;
    }
}
