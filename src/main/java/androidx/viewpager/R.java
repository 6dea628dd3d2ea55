package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        public static int alpha = 0x7f040031;
        public static int font = 0x7f040202;
        public static int fontProviderAuthority = 0x7f040204;
        public static int fontProviderCerts = 0x7f040205;
        public static int fontProviderFetchStrategy = 0x7f040207;
        public static int fontProviderFetchTimeout = 0x7f040208;
        public static int fontProviderPackage = 0x7f040209;
        public static int fontProviderQuery = 0x7f04020a;
        public static int fontStyle = 0x7f04020c;
        public static int fontVariationSettings = 0x7f04020d;
        public static int fontWeight = 0x7f04020e;
        public static int ttcIndex = 0x7f0404db;

        private attr() {}
    }

    public static final class color {
        public static int notification_action_color_filter = 0x7f060302;
        public static int notification_icon_bg_color = 0x7f060303;
        public static int ripple_material_light = 0x7f06030d;
        public static int secondary_text_default_material_light = 0x7f06030f;

        private color() {}
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 0x7f070058;
        public static int compat_button_inset_vertical_material = 0x7f070059;
        public static int compat_button_padding_horizontal_material = 0x7f07005a;
        public static int compat_button_padding_vertical_material = 0x7f07005b;
        public static int compat_control_corner_material = 0x7f07005c;
        public static int compat_notification_large_icon_max_height = 0x7f07005d;
        public static int compat_notification_large_icon_max_width = 0x7f07005e;
        public static int notification_action_icon_size = 0x7f07030e;
        public static int notification_action_text_size = 0x7f07030f;
        public static int notification_big_circle_margin = 0x7f070310;
        public static int notification_content_margin_start = 0x7f070311;
        public static int notification_large_icon_height = 0x7f070312;
        public static int notification_large_icon_width = 0x7f070313;
        public static int notification_main_column_padding_top = 0x7f070314;
        public static int notification_media_narrow_margin = 0x7f070315;
        public static int notification_right_icon_size = 0x7f070316;
        public static int notification_right_side_padding_top = 0x7f070317;
        public static int notification_small_icon_background_padding = 0x7f070318;
        public static int notification_small_icon_size_as_large = 0x7f070319;
        public static int notification_subtext_size = 0x7f07031a;
        public static int notification_top_pad = 0x7f07031b;
        public static int notification_top_pad_large_text = 0x7f07031c;

        private dimen() {}
    }

    public static final class drawable {
        public static int notification_action_background = 0x7f080120;
        public static int notification_bg = 0x7f080121;
        public static int notification_bg_low = 0x7f080122;
        public static int notification_bg_low_normal = 0x7f080123;
        public static int notification_bg_low_pressed = 0x7f080124;
        public static int notification_bg_normal = 0x7f080125;
        public static int notification_bg_normal_pressed = 0x7f080126;
        public static int notification_icon_background = 0x7f080127;
        public static int notification_template_icon_bg = 0x7f080129;
        public static int notification_template_icon_low_bg = 0x7f08012a;
        public static int notification_tile_bg = 0x7f08012b;
        public static int notify_panel_notification_icon_bg = 0x7f08012c;

        private drawable() {}
    }

    public static final class id {
        public static int action_container = 0x7f0a003b;
        public static int action_divider = 0x7f0a003d;
        public static int action_image = 0x7f0a003e;
        public static int action_text = 0x7f0a0044;
        public static int actions = 0x7f0a0045;
        public static int async = 0x7f0a0057;
        public static int blocking = 0x7f0a006f;
        public static int chronometer = 0x7f0a00cb;
        public static int forever = 0x7f0a0134;
        public static int icon = 0x7f0a014b;
        public static int icon_group = 0x7f0a014c;
        public static int info = 0x7f0a0155;
        public static int italic = 0x7f0a0159;
        public static int line1 = 0x7f0a0175;
        public static int line3 = 0x7f0a0176;
        public static int normal = 0x7f0a01cc;
        public static int notification_background = 0x7f0a01ce;
        public static int notification_main_column = 0x7f0a01cf;
        public static int notification_main_column_container = 0x7f0a01d0;
        public static int right_icon = 0x7f0a020f;
        public static int right_side = 0x7f0a0210;
        public static int tag_transition_group = 0x7f0a026c;
        public static int tag_unhandled_key_event_manager = 0x7f0a026d;
        public static int tag_unhandled_key_listeners = 0x7f0a026e;
        public static int text = 0x7f0a0270;
        public static int text2 = 0x7f0a0271;
        public static int time = 0x7f0a028a;
        public static int title = 0x7f0a028b;

        private id() {}
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 0x7f0b0044;

        private integer() {}
    }

    public static final class layout {
        public static int notification_action = 0x7f0d007a;
        public static int notification_action_tombstone = 0x7f0d007b;
        public static int notification_template_custom_big = 0x7f0d007c;
        public static int notification_template_icon_group = 0x7f0d007d;
        public static int notification_template_part_chronometer = 0x7f0d007e;
        public static int notification_template_part_time = 0x7f0d007f;

        private layout() {}
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 0x7f13016d;

        private string() {}
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 0x7f1401c7;
        public static int TextAppearance_Compat_Notification_Info = 0x7f1401c8;
        public static int TextAppearance_Compat_Notification_Line2 = 0x7f1401c9;
        public static int TextAppearance_Compat_Notification_Time = 0x7f1401ca;
        public static int TextAppearance_Compat_Notification_Title = 0x7f1401cb;
        public static int Widget_Compat_NotificationActionContainer = 0x7f140339;
        public static int Widget_Compat_NotificationActionText = 0x7f14033a;

        private style() {}
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 0x00000003;
        public static int ColorStateListItem_android_alpha = 0x00000001;
        public static int ColorStateListItem_android_color = 0x00000000;
        public static int ColorStateListItem_android_lStar = 0x00000002;
        public static int ColorStateListItem_lStar = 0x00000004;
        public static int FontFamilyFont_android_font = 0x00000000;
        public static int FontFamilyFont_android_fontStyle = 0x00000002;
        public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static int FontFamilyFont_android_fontWeight = 0x00000001;
        public static int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static int FontFamilyFont_font = 0x00000005;
        public static int FontFamilyFont_fontStyle = 0x00000006;
        public static int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static int FontFamilyFont_fontWeight = 0x00000008;
        public static int FontFamilyFont_ttcIndex = 0x00000009;
        public static int FontFamily_fontProviderAuthority = 0x00000000;
        public static int FontFamily_fontProviderCerts = 0x00000001;
        public static int FontFamily_fontProviderFallbackQuery = 0x00000002;
        public static int FontFamily_fontProviderFetchStrategy = 0x00000003;
        public static int FontFamily_fontProviderFetchTimeout = 0x00000004;
        public static int FontFamily_fontProviderPackage = 0x00000005;
        public static int FontFamily_fontProviderQuery = 0x00000006;
        public static int FontFamily_fontProviderSystemFontFamily = 0x00000007;
        public static int GradientColorItem_android_color = 0x00000000;
        public static int GradientColorItem_android_offset = 0x00000001;
        public static int GradientColor_android_centerColor = 0x00000007;
        public static int GradientColor_android_centerX = 0x00000003;
        public static int GradientColor_android_centerY = 0x00000004;
        public static int GradientColor_android_endColor = 0x00000001;
        public static int GradientColor_android_endX = 0x0000000a;
        public static int GradientColor_android_endY = 0x0000000b;
        public static int GradientColor_android_gradientRadius = 0x00000005;
        public static int GradientColor_android_startColor = 0x00000000;
        public static int GradientColor_android_startX = 0x00000008;
        public static int GradientColor_android_startY = 0x00000009;
        public static int GradientColor_android_tileMode = 0x00000006;
        public static int GradientColor_android_type = 0x00000002;
        public static int[] ColorStateListItem = { 16843173, 16843551, 16844359, 2130968625, 2130969211 };
        public static int[] FontFamily = {
            2130969092,
            2130969093,
            2130969094,
            2130969095,
            2130969096,
            2130969097,
            2130969098,
            2130969099
        };
        public static int[] FontFamilyFont = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969090,
            2130969100,
            2130969101,
            2130969102,
            2130969819
        };
        public static int[] GradientColor = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
        };
        public static int[] GradientColorItem = { 16843173, 16844052 };

        private styleable() {}
    }
}
