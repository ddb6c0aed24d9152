package com.nordanix.meterc;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int alert_dialog_icon=0x7f020000;
        public static final int icon=0x7f020001;
    }
    public static final class id {
        public static final int cancel=0x7f06000b;
        public static final int cancelNotifydone=0x7f060001;
        public static final int exitButton=0x7f060006;
        public static final int go=0x7f06000a;
        public static final int install_tv=0x7f060002;
        public static final int meter_done_tv=0x7f060003;
        public static final int meterdone=0x7f060004;
        public static final int notifydone=0x7f060005;
        public static final int registerButton=0x7f060007;
        public static final int text_entry_button=0x7f060000;
        public static final int tryagain=0x7f060008;
        public static final int trycancel=0x7f060009;
        public static final int wv=0x7f06000c;
    }
    public static final class layout {
        public static final int alert_dialog=0x7f030000;
        public static final int cancelnotify=0x7f030001;
        public static final int meter=0x7f030002;
        public static final int metercompleted=0x7f030003;
        public static final int notify=0x7f030004;
        public static final int oldmeter=0x7f030005;
        public static final int register=0x7f030006;
        public static final int update=0x7f030007;
        public static final int webview=0x7f030008;
    }
    public static final class string {
        public static final int alert_dialog_dont_have_code=0x7f040003;
        public static final int alert_dialog_enter_code=0x7f040001;
        public static final int alert_dialog_enter_phonenum_or_code=0x7f040002;
        public static final int app_name=0x7f040000;
        public static final int meter_defaultinstallmsg=0x7f040005;
        public static final int meter_defaultmsg=0x7f040004;
        public static final int meter_msg=0x7f040006;
        public static final int meter_msg_need_usage=0x7f040007;
        public static final int meter_msg_need_usage_no_usage_api=0x7f040008;
        public static final int meter_perm_usage_req_button_default=0x7f04001b;
        public static final int meter_perm_usage_req_msg_default=0x7f040019;
        public static final int meter_perm_usage_req_msg_default_no_usage_api=0x7f04001a;
        public static final int meter_uninstall_old_meter=0x7f040018;
        public static final int mx_cancel=0x7f040011;
        public static final int mx_done=0x7f04000b;
        public static final int mx_exit=0x7f04000a;
        public static final int mx_if_already_reg=0x7f04000f;
        public static final int mx_install=0x7f040013;
        public static final int mx_message_notification_text=0x7f040015;
        public static final int mx_message_notification_title=0x7f040014;
        public static final int mx_must_reg=0x7f04000d;
        public static final int mx_not_fully_installed=0x7f04000c;
        public static final int mx_not_installed=0x7f040009;
        public static final int mx_reg_online=0x7f04000e;
        public static final int mx_try_again=0x7f040010;
        public static final int mx_upgrade_available=0x7f040012;
        public static final int mx_usage_perm_req_notification_text=0x7f040017;
        public static final int mx_usage_perm_req_notification_title=0x7f040016;
    }
    public static final class style {
        public static final int MeterTheme=0x7f050000;
    }
}
