package jp.evrelin.taskmanager;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int btn_close_normal=0x7f020000;
        public static final int btn_close_pressed=0x7f020001;
        public static final int icon=0x7f020002;
    }
    public static final class id {
        public static final int Button01=0x7f060005;
        public static final int cheBoot=0x7f060009;
        public static final int cheService=0x7f060008;
        public static final int close=0x7f060006;
        public static final int icon=0x7f060001;
        public static final int layout_root=0x7f060000;
        public static final int root=0x7f060007;
        public static final int text=0x7f060003;
        public static final int time=0x7f060004;
        public static final int title=0x7f060002;
    }
    public static final class layout {
        public static final int btn_close=0x7f030000;
        public static final int custom_notification_layout=0x7f030001;
        public static final int main=0x7f030002;
        public static final int ongoing=0x7f030003;
        public static final int translucent_background=0x7f030004;
    }
    public static final class raw {
        public static final int star_off=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int boot_start=0x7f050002;
        public static final int exit=0x7f050005;
        public static final int please_select=0x7f050003;
        public static final int service_start=0x7f050001;
        public static final int view=0x7f050004;
    }
}
