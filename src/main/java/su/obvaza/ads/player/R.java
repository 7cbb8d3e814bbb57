package su.obvaza.ads.player;

public final class R {

    private R() {
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_player = 2131558429;
        private layout() {}
    }

    public static final class style {
        public static int Theme_DsPlayer = 2131821132;
        public static int Widget_DsPlayer_SectionLabel = 2131821409;
        public static int Widget_DsPlayer_StatusLabel = 2131821410;
        public static int Widget_DsPlayer_TextInputLayout = 2131821412;
        public static int Widget_DsPlayer_TextInputEditText = 2131821411;
        public static int Widget_DsPlayer_ConnectButton = 2131821407;
        public static int Widget_DsPlayer_PlayerMenuButton = 2131821408;
        private style() {}
    }

    public static final class color {
        public static int ds_input_hint = 2131099736;
        public static int ds_input_stroke = 2131099737;
        public static int connect_button_tint = 2131099693;
        private color() {}
    }

    public static final class drawable {
        public static int ic_settings = 2131230950;
        public static int digital_signage_icon = 2131230856;
        public static int bg_error_banner = 2131230841;
        public static int bg_error_icon = 2131230842;
        private drawable() {}
    }

    public static final class id {
        public static int titleText = 2131362295;
        public static int logoImage = 2131362068;
        public static int settingsButton = 2131362225;
        public static int formContainer = 2131362025;
        public static int nameInputLayout = 2131362133;
        public static int nameInput = 2131362132;
        public static int hostInputLayout = 2131362042;
        public static int hostInput = 2131362041;
        public static int portInputLayout = 2131362185;
        public static int portInput = 2131362184;
        public static int passwordInputLayout = 2131362174;
        public static int passwordInput = 2131362173;
        public static int connectBtn = 2131361902;
        public static int exchangeStateSection = 2131361953;
        public static int exchangeStateValue = 2131361954;
        public static int errorBanner = 2131361951;
        public static int errorText = 2131361952;
        public static int playerRoot = 2131362181;
        public static int playerView = 2131362182;
        public static int freezeImageView = 2131362027;
        public static int menuHotspot = 2131362097;
        public static int menuButton = 2131362096;
        private id() {}
    }
}
