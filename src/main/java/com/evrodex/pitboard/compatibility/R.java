package com.evrodex.pitboard.compatibility;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int activity_compatibility = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class id {
        public static int copyReportButton = 0x7f080071;
        public static int deviceSummary = 0x7f080083;
        public static int installId = 0x7f0800c7;
        public static int liveCountdown = 0x7f0800d8;
        public static int liveTestStatus = 0x7f0800d9;
        public static int reportText = 0x7f080149;
        public static int runLiveTestButton = 0x7f080152;

        private id() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_PitboardCompatibility = 0x7f0f0274;

        private style() {
        }
    }
}
