package com.prilator.games.wordful.resources;

public final class R {
    private R() { }

    public static final class drawable {
        public static final int notify_icon_small = 2131165384;

        private drawable() { }
    }
}
