package com.brivelor.lecturecamera;

public final class R {
    private R() {
    }

    public static final class bool {
        public static final int light_system_bars = 2131034114;

        private bool() {
        }
    }

    public static final class color {
        public static final int bg = 2131099681;
        public static final int border = 2131099682;
        public static final int brand = 2131099683;
        public static final int danger = 2131099698;
        public static final int muted = 2131100408;
        public static final int ok = 2131100412;
        public static final int on_brand = 2131100413;
        public static final int on_surface = 2131100414;
        public static final int surface = 2131100429;
        public static final int warn = 2131100438;
        public static final int white = 2131100439;

        private color() {
        }
    }

    public static final class drawable {
        public static final int bg_circle_button = 2131230841;
        public static final int bg_input = 2131230842;

        private drawable() {
        }
    }

    public static final class id {
        public static final int cameraPreview = 2131361882;
        public static final int cctvBadge = 2131361885;
        public static final int cctvPreview = 2131361886;
        public static final int ipCameraPlaceholder = 2131362054;
        public static final int linkStatus = 2131362068;
        public static final int previewFrame = 2131362182;
        public static final int schoolNameInput = 2131362200;
        public static final int settingsButton = 2131362220;
        public static final int startButton = 2131362245;
        public static final int statusText = 2131362251;
        public static final int step1 = 2131362253;
        public static final int step2 = 2131362254;
        public static final int step3 = 2131362255;
        public static final int step4 = 2131362256;
        public static final int stepAction = 2131362257;
        public static final int stepAction2 = 2131362258;
        public static final int stepActions = 2131362259;
        public static final int stepBadge = 2131362260;
        public static final int stepExtra = 2131362261;
        public static final int stepStatus = 2131362262;
        public static final int stepTitle = 2131362263;
        public static final int uploadStatus = 2131362323;
        public static final int versionStatus = 2131362325;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131558428;
        public static final int item_step = 2131558457;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131689472;
        public static final int ic_launcher_foreground = 2131689473;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131886108;

        private string() {
        }
    }

    public static final class style {
        public static final int FooterLine = 2131951938;
        public static final int StepDivider = 2131952052;
        public static final int ThemeOverlay_LectureCamera_Dialog = 2131952294;
        public static final int Theme_LectureCamera = 2131952206;

        private style() {
        }
    }
}
