package com.altavio.iPay;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static int activity_horizontal_margin=0x7f040000;
        public static int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static int ic_launcher=0x7f020000;
        public static int umeng_common_gradient_green=0x7f020001;
        public static int umeng_common_gradient_orange=0x7f020002;
        public static int umeng_common_gradient_red=0x7f020003;
        public static int umeng_update_button_cancel_bg_focused=0x7f020004;
        public static int umeng_update_button_cancel_bg_normal=0x7f020005;
        public static int umeng_update_button_cancel_bg_selector=0x7f020006;
        public static int umeng_update_button_cancel_bg_tap=0x7f020007;
        public static int umeng_update_button_close_bg_selector=0x7f020008;
        public static int umeng_update_button_ok_bg_focused=0x7f020009;
        public static int umeng_update_button_ok_bg_normal=0x7f02000a;
        public static int umeng_update_button_ok_bg_selector=0x7f02000b;
        public static int umeng_update_button_ok_bg_tap=0x7f02000c;
        public static int umeng_update_close_bg_normal=0x7f02000d;
        public static int umeng_update_close_bg_tap=0x7f02000e;
        public static int umeng_update_dialog_bg=0x7f02000f;
        public static int umeng_update_title_bg=0x7f020010;
        public static int umeng_update_wifi_disable=0x7f020011;
    }
    public static final class id {
        public static int action_settings=0x7f08000d;
        public static int umeng_common_notification=0x7f080004;
        public static int umeng_common_notification_controller=0x7f080001;
        public static int umeng_common_progress_bar=0x7f080006;
        public static int umeng_common_progress_text=0x7f080000;
        public static int umeng_common_rich_notification_cancel=0x7f080003;
        public static int umeng_common_rich_notification_continue=0x7f080002;
        public static int umeng_common_title=0x7f080005;
        public static int umeng_update_content=0x7f080009;
        public static int umeng_update_id_cancel=0x7f08000b;
        public static int umeng_update_id_close=0x7f080008;
        public static int umeng_update_id_ignore=0x7f08000c;
        public static int umeng_update_id_ok=0x7f08000a;
        public static int umeng_update_wifi_indicator=0x7f080007;
    }
    public static final class layout {
        public static int activity_main=0x7f030000;
        public static int umeng_common_download_notification=0x7f030001;
        public static int umeng_update_dialog=0x7f030002;
    }
    public static final class menu {
        public static int main=0x7f070000;
    }
    public static final class string {
        public static int UMAppUpdate=0x7f050018;
        public static int UMBreak_Network=0x7f050010;
        public static int UMDialog_InstallAPK=0x7f05001c;
        public static int UMGprsCondition=0x7f050016;
        public static int UMIgnore=0x7f05001a;
        public static int UMNewVersion=0x7f050012;
        public static int UMNotNow=0x7f050019;
        public static int UMTargetSize=0x7f050015;
        public static int UMToast_IsUpdating=0x7f05001b;
        public static int UMUpdateContent=0x7f050013;
        public static int UMUpdateNow=0x7f050017;
        public static int UMUpdateSize=0x7f050014;
        public static int UMUpdateTitle=0x7f050011;
        public static int action_settings=0x7f050002;
        public static int app_name=0x7f050001;
        public static int hello_world=0x7f050003;
        public static int letu_load_charge_failed=0x7f050000;
        public static int umeng_common_action_cancel=0x7f050008;
        public static int umeng_common_action_continue=0x7f050007;
        public static int umeng_common_action_info_exist=0x7f050004;
        public static int umeng_common_action_pause=0x7f050006;
        public static int umeng_common_download_failed=0x7f05000d;
        public static int umeng_common_download_finish=0x7f05000e;
        public static int umeng_common_download_notification_prefix=0x7f050009;
        public static int umeng_common_info_interrupt=0x7f050005;
        public static int umeng_common_network_break_alert=0x7f05000c;
        public static int umeng_common_patch_finish=0x7f05000f;
        public static int umeng_common_start_download_notification=0x7f05000a;
        public static int umeng_common_start_patch_notification=0x7f05000b;
    }
    public static final class style {

        public static int AppBaseTheme=0x7f060000;

        public static int AppTheme=0x7f060001;
    }
}
