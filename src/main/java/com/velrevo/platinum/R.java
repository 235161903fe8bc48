package com.velrevo.platinum;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static final int ic_launcher = 2131230866;
    }


    public static final class layout {
        private layout() {}
        public static final int main = 2131492961;
    }

    public static final class string {
        private string() {}
        public static final int hello = 2131755186;
        public static final int app_name = 2131755072;
        public static final int com_crashlytics_android_build_id = 2131755128;
    }
}
