package com.tortazo.otakunion;

/**
 * 资源索引
 * <p>
 * 编译期注入的资源引用常量（与 res/ 目录一一对应）。
 */
public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689515;

        // 顶栏
        public static int cd_back = 2131689532;
        public static int cd_home = 2131689533;
        public static int cd_menu = 2131689534;

        // 错误层
        public static int error_title = 2131689560;
        public static int error_network = 2131689558;
        public static int error_server = 2131689559;
        public static int error_generic = 2131689556;
        public static int retry = 2131689681;

        // 首页
        public static int at_home = 2131689517;

        // 抽屉菜单
        public static int drawer_home = 2131689552;
        public static int drawer_faq = 2131689551;
        public static int drawer_podcast = 2131689553;
        public static int drawer_about = 2131689548;
        public static int drawer_update = 2131689554;
        public static int drawer_donate = 2131689549;
        public static int drawer_exit = 2131689550;

        // 关于年鉴
        public static int about_title = 2131689508;
        public static int about_site = 2131689506;
        public static int about_version = 2131689513;
        public static int about_check = 2131689499;
        public static int about_checking = 2131689501;
        public static int about_latest = 2131689504;
        public static int about_check_failed = 2131689500;
        public static int about_update_title = 2131689512;
        public static int about_update_message = 2131689510;
        public static int about_update_now = 2131689511;
        public static int about_update_later = 2131689509;
        public static int about_download_started = 2131689502;
        public static int about_privacy = 2131689505;
        public static int about_terms = 2131689507;
        public static int about_feedback = 2131689503;

        // 外链 / 下载
        public static int no_app_for_link = 2131689670;
        public static int no_app_for_scheme = 2131689671;
        public static int download_started = 2131689547;
        public static int privacy_dialog_title = 2131689680;
        public static int privacy_dialog_deny = 2131689678;
        public static int privacy_dialog_agree = 2131689677;

        // 隐私政策
        public static int privacy_dialog_message = 2131689679;

        // 应用内更新（下载 APK 安装包）
        public static int update_found = 2131689690;
        public static int update_go = 2131689691;
        public static int cancel = 2131689531;
        public static int download_progress_title = 2131689546;
        public static int download_progress_hint = 2131689544;
        public static int download_progress_prepare = 2131689545;
        public static int download_progress_cancel = 2131689543;
        public static int download_done = 2131689539;
        public static int download_failed = 2131689540;
        public static int download_no_installer = 2131689542;
        public static int download_need_permission = 2131689541;

        // 退出
        public static int exit_title = 2131689563;
        public static int exit_message = 2131689562;
        public static int exit = 2131689561;

        // 切换二级域名
        public static int site_switched = 2131689688;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int topbar_height = 2131100455;
        public static int drawer_item_height = 2131099793;
        public static int drawer_item_icon = 2131099794;
        public static int drawer_footer_height = 2131099792;

        // 顶部更新提示条
        public static int prompt_height = 2131100446;
    }

    public static final class color {
        private color() {
        }

        public static int surface = 2131034889;
        public static int ink = 2131034212;
        public static int ink_muted = 2131034213;
        public static int brand = 2131034145;
        public static int brand_deep = 2131034146;
        public static int brand_light = 2131034147;
        public static int prompt_bg = 2131034880;
        public static int page_bg = 2131034871;
        public static int danger = 2131034162;
        public static int divider = 2131034205;
        public static int status_bar = 2131034888;
        public static int scrim = 2131034883;
        public static int launcher_bg = 2131034214;
    }

    public static final class drawable {
        private drawable() {
        }

        // 自适应图标前景
        public static int ic_launcher_foreground = 2131165339;
        public static int ic_menu = 2131165343;
        public static int ic_help = 2131165335;
        public static int ic_podcast = 2131165348;
        public static int ic_donate = 2131165332;
        public static int ic_info = 2131165337;
        public static int ic_update = 2131165350;
        public static int ic_exit = 2131165334;
        public static int ic_home = 2131165336;
        public static int ic_back = 2131165322;
        public static int ic_error = 2131165333;
        public static int bg_drawer = 2131165305;
        public static int bg_topbar = 2131165307;
        public static int bg_prompt = 2131165306;
        public static int ic_chevron = 2131165329;

        // 启动页
        public static int splash_bg = 2131165424;
        public static int splash_icon = 2131165425;
    }

    public static final class id {
        private id() {
        }

        public static int top_bar = 2131231165;
        public static int btn_back = 2131230808;
        public static int btn_menu = 2131230811;
        public static int btn_home = 2131230810;
        public static int webview = 2131231197;
        public static int progress = 2131231054;
        public static int error_view = 2131230888;
        public static int btn_retry = 2131230812;
        public static int tv_title = 2131231182;

        // 抽屉菜单
        public static int drawer_layout = 2131230872;
        public static int content = 2131230835;
        public static int drawer_panel = 2131230873;
        public static int drawer_items = 2131230871;
        public static int drawer_version = 2131230874;
        public static int drawer_exit = 2131230870;
        public static int item_icon = 2131230933;
        public static int item_text = 2131230934;

        // 关于年鉴
        public static int tv_version = 2131231183;
        public static int btn_check = 2131230809;
        public static int check_progress = 2131230822;
        public static int tv_check_result = 2131231178;
        public static int row_feedback = 2131231069;
        public static int row_privacy = 2131231071;
        public static int row_terms = 2131231072;
        public static int tv_site = 2131231181;

        // 应用内更新（下载 APK 安装包）
        public static int update_prompt = 2131231188;
        public static int prompt_text = 2131231058;
        public static int prompt_action = 2131231057;
        public static int download_bar = 2131230863;
        public static int tv_download_percent = 2131231179;
        public static int tv_download_size = 2131231180;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427357;
        public static int view_error = 2131427439;
        public static int drawer_item = 2131427374;
        public static int activity_about = 2131427356;
        public static int view_download_progress = 2131427438;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_GameAlmanac_Base = 2131755560;
        public static int Theme_GameAlmanac = 2131755559;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 2131886080;
        public static int file_paths = 2131886081;
        public static int network_security_config = 2131886082;
    }
}
