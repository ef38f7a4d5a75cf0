package fr.garlelin.horloge;

/** Identifiants des ressources. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 0x7f010000;
        public static int ground = 0x7f010001;
        public static int icon_ground = 0x7f010002;
        public static int ink = 0x7f010003;
        public static int minor = 0x7f010004;
    }

    public static final class drawable {
        private drawable() {}
        public static int clock3d_dial_v3 = 0x7f020000;
        public static int clock3d_hand_hour_v3 = 0x7f020001;
        public static int clock3d_hand_minute_v3 = 0x7f020002;
        public static int clock3d_hand_second_v3 = 0x7f020003;
        public static int clock3d_preview_v3 = 0x7f020004;
        public static int clock_dial = 0x7f020005;
        public static int clock_hand_hour = 0x7f020006;
        public static int clock_hand_minute = 0x7f020007;
        public static int clock_hand_second = 0x7f020008;
        public static int ic_launcher_3d = 0x7f020009;
        public static int ic_launcher_foreground = 0x7f02000a;
        public static int widget_background = 0x7f02000b;
        public static int widget_preview_image = 0x7f02000c;
    }

    public static final class font {
        private font() {}
        public static int orbitron = 0x7f030000;
    }

    public static final class id {
        private id() {}
        public static int add_widget = 0x7f040000;
        public static int add_widget3d = 0x7f040001;
        public static int body3d = 0x7f040002;
        public static int clear_photo = 0x7f040003;
        public static int clock = 0x7f040004;
        public static int clock3d = 0x7f040005;
        public static int open_wallpaper = 0x7f040006;
        public static int pick_photo = 0x7f040007;
        public static int pos_bar = 0x7f040008;
        public static int pos_label = 0x7f040009;
        public static int reflet3d = 0x7f04000a;
        public static int set_wallpaper = 0x7f04000b;
        public static int size_bar = 0x7f04000c;
        public static int size_label = 0x7f04000d;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f050000;
        public static int activity_wallpaper_settings = 0x7f050001;
        public static int widget_clock = 0x7f050002;
        public static int widget_clock3d = 0x7f050003;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f060000;
    }

    public static final class string {
        private string() {}
        public static int add_widget = 0x7f070000;
        public static int add_widget3d = 0x7f070001;
        public static int app_name = 0x7f070002;
        public static int clear_photo = 0x7f070003;
        public static int open_wallpaper = 0x7f070004;
        public static int photo_cleared = 0x7f070005;
        public static int photo_failed = 0x7f070006;
        public static int photo_saved = 0x7f070007;
        public static int pick_photo = 0x7f070008;
        public static int pin_unsupported = 0x7f070009;
        public static int pos_label = 0x7f07000a;
        public static int section_wallpaper = 0x7f07000b;
        public static int section_widgets = 0x7f07000c;
        public static int set_wallpaper = 0x7f07000d;
        public static int shortcut_photo = 0x7f07000e;
        public static int shortcut_photo_long = 0x7f07000f;
        public static int shortcut_wallpaper = 0x7f070010;
        public static int shortcut_wallpaper_long = 0x7f070011;
        public static int shortcut_widget3d = 0x7f070012;
        public static int shortcut_widget3d_long = 0x7f070013;
        public static int size_label = 0x7f070014;
        public static int wallpaper_description = 0x7f070015;
        public static int wallpaper_hint = 0x7f070016;
        public static int wallpaper_label = 0x7f070017;
        public static int wallpaper_settings = 0x7f070018;
        public static int widget3d_description = 0x7f070019;
        public static int widget3d_label = 0x7f07001a;
        public static int widget_description = 0x7f07001b;
        public static int widget_label = 0x7f07001c;
        public static int widgets_hint = 0x7f07001d;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f080000;
    }

    public static final class xml {
        private xml() {}
        public static int clock3d_widget_info = 0x7f090000;
        public static int clock_widget_info = 0x7f090001;
        public static int flat_clock_wallpaper = 0x7f090002;
        public static int shortcuts = 0x7f090003;
    }
}
