package de.velvitia.browser;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int logo = 2130968605;

        public static int banner = 2130968576;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class style {
        private style() {}

        public static int GlxThema = 2131361792;
    }

    public static final class xml {
        private xml() {}

        public static int dateien = 2131492864;
    }
}
