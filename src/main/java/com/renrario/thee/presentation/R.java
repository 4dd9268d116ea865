package com.renrario.thee.presentation;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int secondary_webview = 2131231085;

        public static int videoView = 2131231185;
    }

    public static final class layout {
        private layout() {}

        public static int activity_secondary_display = 2131427357;
    }
}
