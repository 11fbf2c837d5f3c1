package com.pelsato.virditechblemanager;

public final class R {

    public static final class drawable {
        public static int ic_launcher = 2131165423;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppBaseTheme = 2131558405;
        public static int AppTheme = 2131558406;

        private style() {
        }
    }

    private R() {
    }
}
