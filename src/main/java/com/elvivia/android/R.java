package com.elvivia.android;

public final class R {

    private R() {
    }

    public final static class color {

        private color() {
        }

        public static int ic_launcher_background = 2130837508;
    }

    public final static class font {

        private font() {
        }

        public static int jetbrains_mono_bold = 2131034112;
        public static int jetbrains_mono_bold_italic = 2131034113;
        public static int jetbrains_mono_italic = 2131034114;
        public static int jetbrains_mono_regular = 2131034115;
    }

    public final static class layout {

        private layout() {
        }

        public static int terminal_view = 2131230729;
    }

    public final static class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_foreground = 2131296257;
        public static int ic_launcher_monochrome = 2131296258;
    }

    public final static class xml {

        private xml() {
        }

        public static int data_extraction_rules = 2131558400;
    }
}
