package com.cynefen.brivoonair;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int alpha = 2130968628;
    public static int font = 2130969144;
    public static int fontProviderAuthority = 2130969146;
    public static int fontProviderCerts = 2130969147;
    public static int fontProviderFetchStrategy = 2130969149;
    public static int fontProviderFetchTimeout = 2130969150;
    public static int fontProviderPackage = 2130969151;
    public static int fontProviderQuery = 2130969152;
    public static int fontProviderSystemFontFamily = 2130969153;
    public static int fontStyle = 2130969154;
    public static int fontVariationSettings = 2130969155;
    public static int fontWeight = 2130969156;
    public static int lStar = 2130969274;
    public static int nestedScrollViewStyle = 2130969550;
    public static int queryPatterns = 2130969635;
    public static int shortcutMatchRequired = 2130969717;
    public static int ttcIndex = 2130970010;
  }

  public static final class color {
    private color() {}

    public static int androidx_core_ripple_material_light = 2131099676;
    public static int androidx_core_secondary_text_default_material_light = 2131099677;
    public static int call_notification_answer_color = 2131099709;
    public static int call_notification_decline_color = 2131099710;
    public static int notification_action_color_filter = 2131100527;
    public static int notification_icon_bg_color = 2131100528;
  }

  public static final class dimen {
    private dimen() {}

    public static int compat_button_inset_horizontal_material = 2131165275;
    public static int compat_button_inset_vertical_material = 2131165276;
    public static int compat_button_padding_horizontal_material = 2131165277;
    public static int compat_button_padding_vertical_material = 2131165278;
    public static int compat_control_corner_material = 2131165279;
    public static int compat_notification_large_icon_max_height = 2131165280;
    public static int compat_notification_large_icon_max_width = 2131165281;
    public static int notification_action_icon_size = 2131166009;
    public static int notification_action_text_size = 2131166010;
    public static int notification_big_circle_margin = 2131166011;
    public static int notification_content_margin_start = 2131166012;
    public static int notification_large_icon_height = 2131166013;
    public static int notification_large_icon_width = 2131166014;
    public static int notification_main_column_padding_top = 2131166015;
    public static int notification_media_narrow_margin = 2131166016;
    public static int notification_right_icon_size = 2131166017;
    public static int notification_right_side_padding_top = 2131166018;
    public static int notification_small_icon_background_padding = 2131166019;
    public static int notification_small_icon_size_as_large = 2131166020;
    public static int notification_subtext_size = 2131166022;
    public static int notification_top_pad = 2131166023;
    public static int notification_top_pad_large_text = 2131166024;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_call_answer = 2131231023;
    public static int ic_call_answer_low = 2131231024;
    public static int ic_call_answer_video = 2131231025;
    public static int ic_call_answer_video_low = 2131231026;
    public static int ic_call_decline = 2131231027;
    public static int ic_call_decline_low = 2131231028;
    public static int notification_action_background = 2131231194;
    public static int notification_bg = 2131231195;
    public static int notification_bg_low = 2131231196;
    public static int notification_bg_low_normal = 2131231197;
    public static int notification_bg_low_pressed = 2131231198;
    public static int notification_bg_normal = 2131231199;
    public static int notification_bg_normal_pressed = 2131231200;
    public static int notification_icon_background = 2131231201;
    public static int notification_oversize_large_icon_bg = 2131231202;
    public static int notification_template_icon_bg = 2131231203;
    public static int notification_template_icon_low_bg = 2131231204;
    public static int notification_tile_bg = 2131231205;
    public static int notify_panel_notification_icon_bg = 2131231206;
  }

  public static final class id {
    private id() {}

    public static int accessibility_action_clickable_span = 2131361808;
    public static int accessibility_custom_action_0 = 2131361812;
    public static int accessibility_custom_action_1 = 2131361813;
    public static int accessibility_custom_action_10 = 2131361814;
    public static int accessibility_custom_action_11 = 2131361815;
    public static int accessibility_custom_action_12 = 2131361816;
    public static int accessibility_custom_action_13 = 2131361817;
    public static int accessibility_custom_action_14 = 2131361818;
    public static int accessibility_custom_action_15 = 2131361819;
    public static int accessibility_custom_action_16 = 2131361820;
    public static int accessibility_custom_action_17 = 2131361821;
    public static int accessibility_custom_action_18 = 2131361822;
    public static int accessibility_custom_action_19 = 2131361823;
    public static int accessibility_custom_action_2 = 2131361824;
    public static int accessibility_custom_action_20 = 2131361825;
    public static int accessibility_custom_action_21 = 2131361826;
    public static int accessibility_custom_action_22 = 2131361827;
    public static int accessibility_custom_action_23 = 2131361828;
    public static int accessibility_custom_action_24 = 2131361829;
    public static int accessibility_custom_action_25 = 2131361830;
    public static int accessibility_custom_action_26 = 2131361831;
    public static int accessibility_custom_action_27 = 2131361832;
    public static int accessibility_custom_action_28 = 2131361833;
    public static int accessibility_custom_action_29 = 2131361834;
    public static int accessibility_custom_action_3 = 2131361835;
    public static int accessibility_custom_action_30 = 2131361836;
    public static int accessibility_custom_action_31 = 2131361837;
    public static int accessibility_custom_action_4 = 2131361838;
    public static int accessibility_custom_action_5 = 2131361839;
    public static int accessibility_custom_action_6 = 2131361840;
    public static int accessibility_custom_action_7 = 2131361841;
    public static int accessibility_custom_action_8 = 2131361842;
    public static int accessibility_custom_action_9 = 2131361843;
    public static int action_container = 2131361865;
    public static int action_divider = 2131361867;
    public static int action_image = 2131361868;
    public static int action_text = 2131361875;
    public static int actions = 2131361876;
    public static int async = 2131361899;
    public static int blocking = 2131361919;
    public static int chronometer = 2131361973;
    public static int dialog_button = 2131362033;
    public static int edit_text_id = 2131362061;
    public static int forever = 2131362174;
    public static int hide_ime_id = 2131362200;
    public static int icon = 2131362211;
    public static int icon_group = 2131362212;
    public static int info = 2131362221;
    public static int italic = 2131362228;
    public static int line1 = 2131362240;
    public static int line3 = 2131362241;
    public static int normal = 2131362333;
    public static int notification_background = 2131362335;
    public static int notification_main_column = 2131362336;
    public static int notification_main_column_container = 2131362337;
    public static int right_icon = 2131362401;
    public static int right_side = 2131362402;
    public static int tag_accessibility_actions = 2131362501;
    public static int tag_accessibility_clickable_spans = 2131362502;
    public static int tag_accessibility_heading = 2131362503;
    public static int tag_accessibility_pane_title = 2131362504;
    public static int tag_on_apply_window_listener = 2131362506;
    public static int tag_on_receive_content_listener = 2131362507;
    public static int tag_on_receive_content_mime_types = 2131362508;
    public static int tag_screen_reader_focusable = 2131362509;
    public static int tag_state_description = 2131362510;
    public static int tag_transition_group = 2131362512;
    public static int tag_unhandled_key_event_manager = 2131362513;
    public static int tag_unhandled_key_listeners = 2131362514;
    public static int tag_window_insets_animation_callback = 2131362515;
    public static int text = 2131362518;
    public static int text2 = 2131362519;
    public static int time = 2131362540;
    public static int title = 2131362541;
    public static int view_tree_lifecycle_owner = 2131362589;
  }

  public static final class integer {
    private integer() {}

    public static int status_bar_notification_info_maxnum = 2131427399;
  }

  public static final class layout {
    private layout() {}

    public static int custom_dialog = 2131558432;
    public static int ime_base_split_test_activity = 2131558461;
    public static int ime_secondary_split_test_activity = 2131558462;
    public static int notification_action = 2131558524;
    public static int notification_action_tombstone = 2131558525;
    public static int notification_template_custom_big = 2131558532;
    public static int notification_template_icon_group = 2131558533;
    public static int notification_template_part_chronometer = 2131558537;
    public static int notification_template_part_time = 2131558538;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131951675;
    public static int call_notification_answer_action = 2131951686;
    public static int call_notification_answer_video_action = 2131951687;
    public static int call_notification_decline_action = 2131951688;
    public static int call_notification_hang_up_action = 2131951689;
    public static int call_notification_incoming_text = 2131951690;
    public static int call_notification_ongoing_text = 2131951691;
    public static int call_notification_screening_text = 2131951692;
    public static int status_bar_notification_info_overflow = 2131952028;
  }

  public static final class style {
    private style() {}

    public static int TextAppearance_Compat_Notification = 2132017713;
    public static int TextAppearance_Compat_Notification_Info = 2132017714;
    public static int TextAppearance_Compat_Notification_Line2 = 2132017716;
    public static int TextAppearance_Compat_Notification_Time = 2132017719;
    public static int TextAppearance_Compat_Notification_Title = 2132017721;
    public static int Widget_Compat_NotificationActionContainer = 2132018112;
    public static int Widget_Compat_NotificationActionText = 2132018113;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] Capability = {2130969635, 2130969717};
    public static int Capability_queryPatterns = 0;
    public static int Capability_shortcutMatchRequired = 1;
    public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968628, 2130969274};
    public static int ColorStateListItem_android_color = 0;
    public static int ColorStateListItem_android_alpha = 1;
    public static int ColorStateListItem_android_lStar = 2;
    public static int ColorStateListItem_alpha = 3;
    public static int ColorStateListItem_lStar = 4;
    public static int[] FontFamily = {2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153};
    public static int FontFamily_fontProviderAuthority = 0;
    public static int FontFamily_fontProviderCerts = 1;
    public static int FontFamily_fontProviderFallbackQuery = 2;
    public static int FontFamily_fontProviderFetchStrategy = 3;
    public static int FontFamily_fontProviderFetchTimeout = 4;
    public static int FontFamily_fontProviderPackage = 5;
    public static int FontFamily_fontProviderQuery = 6;
    public static int FontFamily_fontProviderSystemFontFamily = 7;
    public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969144, 2130969154, 2130969155, 2130969156, 2130970010};
    public static int FontFamilyFont_android_font = 0;
    public static int FontFamilyFont_android_fontWeight = 1;
    public static int FontFamilyFont_android_fontStyle = 2;
    public static int FontFamilyFont_android_ttcIndex = 3;
    public static int FontFamilyFont_android_fontVariationSettings = 4;
    public static int FontFamilyFont_font = 5;
    public static int FontFamilyFont_fontStyle = 6;
    public static int FontFamilyFont_fontVariationSettings = 7;
    public static int FontFamilyFont_fontWeight = 8;
    public static int FontFamilyFont_ttcIndex = 9;
    public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int GradientColor_android_startColor = 0;
    public static int GradientColor_android_endColor = 1;
    public static int GradientColor_android_type = 2;
    public static int GradientColor_android_centerX = 3;
    public static int GradientColor_android_centerY = 4;
    public static int GradientColor_android_gradientRadius = 5;
    public static int GradientColor_android_tileMode = 6;
    public static int GradientColor_android_centerColor = 7;
    public static int GradientColor_android_startX = 8;
    public static int GradientColor_android_startY = 9;
    public static int GradientColor_android_endX = 10;
    public static int GradientColor_android_endY = 11;
    public static int[] GradientColorItem = {16843173, 16844052};
    public static int GradientColorItem_android_color = 0;
    public static int GradientColorItem_android_offset = 1;
  }
}
