package com.elmerio.apk_download;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_launcher = 0x7f0600ac;
    }

    public static final class string {
        private string() {
        }

        public static final int action_settings = 0x7f0c0027;
        public static final int hello_world = 0x7f0c0114;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int activity_horizontal_margin = 0x7f05004b;
        public static final int activity_vertical_margin = 0x7f05004c;
    }

    public static final class style {
        private style() {
        }

        public static final int AppBaseTheme = 0x7f0d0005;
    }

    public static final class id {
        private id() {
        }

        public static final int action_settings = 0x7f070017;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_main = 0x7f09001d;
    }

    public static final class menu {
        private menu() {
        }

        public static final int main = 0x7f0a0000;
    }
}
