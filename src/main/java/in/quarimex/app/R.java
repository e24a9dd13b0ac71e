package in.quarimex.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 2131099681;
        public static int purple_200 = 2131100607;
        public static int purple_500 = 2131100608;
        public static int purple_700 = 2131100609;
        public static int teal_200 = 2131100622;
        public static int teal_700 = 2131100623;
        public static int white = 2131100626;
    }

    public static final class drawable {
        private drawable() {}
        public static int bottom_gradient = 2131230842;
        public static int custom_progressbar = 2131230851;
        public static int download_hud_background = 2131230857;
        public static int download_item_background = 2131230858;
        public static int hud_background = 2131230938;
        public static int ic_arrow_back = 2131230939;
        public static int ic_launcher_background = 2131230952;
        public static int ic_launcher_foreground = 2131230953;
        public static int ic_lock = 2131230954;
        public static int ic_lock_open = 2131230955;
        public static int lock_button_background = 2131230965;
        public static int logo_anime_pirates = 2131230966;
        public static int logo_emblem = 2131230967;
        public static int top_gradient = 2131231103;
    }

    public static final class id {
        private id() {}
        public static int btnAspectRatio = 2131361903;
        public static int btnAudioTrack = 2131361904;
        public static int btnCenterPlayPause = 2131361905;
        public static int btnClearCompletedDownloads = 2131361906;
        public static int btnCloseDrawer = 2131361907;
        public static int btnDownloadCancel = 2131361908;
        public static int btnDownloadOpen = 2131361909;
        public static int btnDownloadsBack = 2131361910;
        public static int btnEpisodesDrawer = 2131361911;
        public static int btnLock = 2131361912;
        public static int btnPlayerBack = 2131361913;
        public static int btnPlayerPlayPause = 2131361914;
        public static int btnRetry = 2131361915;
        public static int btnRowAction = 2131361916;
        public static int btnRowOpen = 2131361917;
        public static int btnSpeed = 2131361918;
        public static int downloadActionContainer = 2131361980;
        public static int downloadProgressContainer = 2131361981;
        public static int downloadsEmptyState = 2131361982;
        public static int downloadsHeader = 2131361983;
        public static int downloadsModalLayout = 2131361984;
        public static int episodesDrawer = 2131362009;
        public static int errorContainer = 2131362010;
        public static int fullscreenContainer = 2131362083;
        public static int gestureTouchLayer = 2131362085;
        public static int hudBrightness = 2131362104;
        public static int hudSeek = 2131362105;
        public static int hudVolume = 2131362106;
        public static int imgLockStatusIcon = 2131362113;
        public static int imgSplashLogo = 2131362114;
        public static int listDownloads = 2131362135;
        public static int listEpisodes = 2131362136;
        public static int lockOverlayContainer = 2131362139;
        public static int lockedTouchLayer = 2131362140;
        public static int playerBottomBar = 2131362266;
        public static int playerCenterControls = 2131362267;
        public static int playerHudBrightness = 2131362268;
        public static int playerHudSeek = 2131362269;
        public static int playerHudVolume = 2131362270;
        public static int playerLoadingContainer = 2131362271;
        public static int playerLoadingSpinner = 2131362272;
        public static int playerRootLayout = 2131362273;
        public static int playerSeekBar = 2131362274;
        public static int playerTopBar = 2131362275;
        public static int progressBar = 2131362281;
        public static int progressBrightness = 2131362282;
        public static int progressDownloadBar = 2131362283;
        public static int progressPlayerBrightness = 2131362284;
        public static int progressPlayerVolume = 2131362285;
        public static int progressVolume = 2131362286;
        public static int rowActionContainer = 2131362304;
        public static int rowProgressBar = 2131362305;
        public static int splashContainer = 2131362348;
        public static int splashLoader = 2131362349;
        public static int swipeRefresh = 2131362378;
        public static int topBarActions = 2131362420;
        public static int txtBrightnessIcon = 2131362435;
        public static int txtBrightnessValue = 2131362436;
        public static int txtDownloadFileName = 2131362437;
        public static int txtDownloadIcon = 2131362438;
        public static int txtDownloadStatusDetails = 2131362439;
        public static int txtDownloadsHeaderTitle = 2131362440;
        public static int txtDrawerHeader = 2131362441;
        public static int txtLockStatus = 2131362442;
        public static int txtPlayerBrightnessIcon = 2131362443;
        public static int txtPlayerBrightnessValue = 2131362444;
        public static int txtPlayerLoading = 2131362445;
        public static int txtPlayerSeekDelta = 2131362446;
        public static int txtPlayerSeekIcon = 2131362447;
        public static int txtPlayerSubtitle = 2131362448;
        public static int txtPlayerTime = 2131362449;
        public static int txtPlayerTitle = 2131362450;
        public static int txtPlayerVolumeIcon = 2131362451;
        public static int txtPlayerVolumeValue = 2131362452;
        public static int txtRowFileName = 2131362453;
        public static int txtRowIcon = 2131362454;
        public static int txtRowStatus = 2131362455;
        public static int txtSeekDelta = 2131362456;
        public static int txtSeekIcon = 2131362457;
        public static int txtSeekTime = 2131362458;
        public static int txtSplashTagline = 2131362459;
        public static int txtVolumeIcon = 2131362460;
        public static int txtVolumeValue = 2131362461;
        public static int vlcVideoLayout = 2131362479;
        public static int webView = 2131362480;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131558428;
        public static int activity_native_player = 2131558429;
        public static int item_download_row = 2131558460;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }

    public static final class raw {
        private raw() {}
        public static int splash_intro = 2131820544;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131886108;
    }

    public static final class style {
        private style() {}
        public static int Theme_MyApplication = 2131952501;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
    }
}
