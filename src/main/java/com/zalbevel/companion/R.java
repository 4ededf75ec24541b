package com.zalbevel.companion;

public final class R {
  private R() {}

  public static final class array {
    public static int com_google_android_gms_fonts_certs = 0x7f030000;

    public static int com_google_android_gms_fonts_certs_dev = 0x7f030001;

    public static int com_google_android_gms_fonts_certs_prod = 0x7f030002;

    public static int preloaded_fonts = 0x7f030003;

    private array() {}
  }

  public static final class color {
    public static int accent_glow = 0x7f060019;

    public static int accent_gradient_end = 0x7f06001a;

    public static int accent_gradient_start = 0x7f06001b;

    public static int accent_primary = 0x7f06001e;

    public static int accent_purple = 0x7f06001f;

    public static int bg_card = 0x7f060026;

    public static int bg_card_hover = 0x7f060027;

    public static int bg_input = 0x7f060028;

    public static int bg_primary = 0x7f060029;

    public static int bg_secondary = 0x7f06002a;

    public static int black = 0x7f06002b;

    public static int border_divider = 0x7f06002c;

    public static int border_focus = 0x7f06002d;

    public static int border_subtle = 0x7f06002e;

    public static int ic_launcher_background = 0x7f06006d;

    public static int status_amber = 0x7f060309;

    public static int status_amber_bg = 0x7f06030a;

    public static int status_amber_border = 0x7f06030b;

    public static int status_amber_text = 0x7f06030c;

    public static int status_blue = 0x7f06030d;

    public static int status_blue_bg = 0x7f06030e;

    public static int status_blue_border = 0x7f06030f;

    public static int status_blue_text = 0x7f060310;

    public static int status_green = 0x7f060311;

    public static int status_green_bg = 0x7f060312;

    public static int status_green_border = 0x7f060313;

    public static int status_green_text = 0x7f060314;

    public static int status_red = 0x7f060315;

    public static int status_red_bg = 0x7f060316;

    public static int status_red_border = 0x7f060317;

    public static int status_red_text = 0x7f060318;

    public static int text_light = 0x7f06031f;

    public static int text_muted = 0x7f060320;

    public static int text_primary = 0x7f060321;

    public static int text_secondary = 0x7f060322;

    public static int white = 0x7f060325;

    private color() {}
  }

  public static final class drawable {
    public static int bg_card_modern = 0x7f080079;

    public static int bg_input_field = 0x7f08007a;

    public static int bg_pill_badge = 0x7f08007b;

    public static int bg_telemetry_amber = 0x7f08007c;

    public static int bg_telemetry_green = 0x7f08007d;

    public static int ic_bolt = 0x7f08008c;

    public static int ic_camera = 0x7f080093;

    public static int ic_cloud_check = 0x7f080096;

    public static int ic_edit = 0x7f080097;

    public static int ic_help = 0x7f080098;

    public static int ic_info = 0x7f080099;

    public static int ic_launcher = 0x7f08009b;

    public static int ic_launcher_background = 0x7f08009c;

    public static int ic_launcher_foreground = 0x7f08009d;

    public static int ic_lock = 0x7f08009e;

    public static int ic_qr = 0x7f0800a6;

    private drawable() {}
  }

  public static final class font {
    public static int poppins = 0x7f090000;

    private font() {}
  }

  public static final class id {
    public static int bottom_nav_panel = 0x7f0a005e;

    public static int btn_back_about = 0x7f0a0063;

    public static int btn_back_guide = 0x7f0a0064;

    public static int btn_capture_phone_photo = 0x7f0a0065;

    public static int btn_clear_queue = 0x7f0a0066;

    public static int btn_minimize_app = 0x7f0a0067;

    public static int btn_next = 0x7f0a0068;

    public static int btn_open_about = 0x7f0a0069;

    public static int btn_open_guide = 0x7f0a006a;

    public static int btn_pick_gallery_photos = 0x7f0a006b;

    public static int btn_save_config = 0x7f0a006c;

    public static int btn_skip = 0x7f0a006d;

    public static int card_camera_status = 0x7f0a0072;

    public static int dot_1 = 0x7f0a00aa;

    public static int dot_2 = 0x7f0a00ab;

    public static int dot_3 = 0x7f0a00ac;

    public static int dots_layout = 0x7f0a00ad;

    public static int et_event_slug = 0x7f0a00c4;

    public static int et_server_url = 0x7f0a00c5;

    public static int onboard_desc = 0x7f0a0154;

    public static int onboard_icon = 0x7f0a0155;

    public static int onboard_title = 0x7f0a0156;

    public static int slide_container = 0x7f0a01a5;

    public static int switch_background_sync = 0x7f0a01c2;

    public static int tv_camera_model = 0x7f0a01f1;

    public static int tv_camera_status = 0x7f0a01f2;

    public static int tv_lock_status = 0x7f0a01f3;

    public static int tv_pipeline_app_status = 0x7f0a01f4;

    public static int tv_pipeline_camera_icon = 0x7f0a01f5;

    public static int tv_pipeline_camera_status = 0x7f0a01f6;

    public static int tv_pipeline_cloud_icon = 0x7f0a01f7;

    public static int tv_pipeline_cloud_status = 0x7f0a01f8;

    public static int tv_queued_count = 0x7f0a01f9;

    public static int tv_uploaded_count = 0x7f0a01fa;

    private id() {}
  }

  public static final class layout {
    public static int activity_about = 0x7f0d001c;

    public static int activity_guide = 0x7f0d001d;

    public static int activity_main = 0x7f0d001e;

    public static int activity_onboarding = 0x7f0d001f;

    public static int activity_splash = 0x7f0d0020;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_round = 0x7f0f0001;

    private mipmap() {}
  }

  public static final class string {
    public static int about_app = 0x7f12001b;

    public static int app_name = 0x7f12001d;

    public static int camera_connected = 0x7f12002d;

    public static int camera_status = 0x7f12002e;

    public static int error_event_slug = 0x7f120035;

    public static int error_server_url = 0x7f120037;

    public static int event_slug = 0x7f120038;

    public static int how_to_use = 0x7f12003d;

    public static int no_camera_detected = 0x7f1200ad;

    public static int save_config = 0x7f1200b3;

    public static int server_url = 0x7f1200b8;

    public static int show_to_guests = 0x7f1200b9;

    public static int simulate_click = 0x7f1200bc;

    public static int tagline = 0x7f1200be;

    private string() {}
  }

  public static final class style {
    public static int Theme_ZalbeVelCompanion = 0x7f130271;

    public static int Theme_ZalbeVelCompanion_Splash = 0x7f130272;

    private style() {}
  }

  public static final class xml {
    public static int device_filter = 0x7f150000;

    public static int file_paths = 0x7f150001;

    private xml() {}
  }
}
