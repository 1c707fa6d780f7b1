package com.mopub.unity.plugin;

public final class R {
    private R() { }

    public static final class drawable {
        public static final int app_icon = 2131165280;
        public static final int ic_launcher_foreground = 2131165352;

        private drawable() { }
    }

    public static final class color {
        public static final int ic_launcher_background = 2131034201;

        private color() { }
    }
}
