package com.evlerio.airkan.phone;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int background=0x7f040000;
        public static final int puzzle_background=0x7f040001;
        public static final int puzzle_dark=0x7f040004;
        public static final int puzzle_foreground=0x7f040005;
        public static final int puzzle_hilite=0x7f040002;
        public static final int puzzle_hint_0=0x7f040006;
        public static final int puzzle_hint_1=0x7f040007;
        public static final int puzzle_hint_2=0x7f040008;
        public static final int puzzle_light=0x7f040003;
        public static final int puzzle_selected=0x7f040009;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int k=0x7f020002;
        public static final int l=0x7f020003;
        public static final int p=0x7f020004;
        public static final int playmark=0x7f020005;
        public static final int rcs_icon=0x7f020006;
        public static final int robot=0x7f020007;
    }
    public static final class id {
        public static final int version=0x7f070000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int rcs_main=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050003;
        public static final int listenservice_start=0x7f050007;
        public static final int mdnssdact_name=0x7f050005;
        public static final int phoneact_name=0x7f050004;
        public static final int rcs_app_name=0x7f050000;
        public static final int rcs_phoneact_name=0x7f050001;
        public static final int rcs_service_start=0x7f050002;
        public static final int service_start=0x7f050006;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
}
