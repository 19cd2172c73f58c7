/*
 * Gathers the app-wide constants and the mutable settings shared through static fields. Final
 * values fix the server bases, fixed ids, the task codes that identify a request when its result
 * comes back, the API paths and the folder names. Non-final fields start at 0, false or null,
 * except statusBar and enableCamera which start true, and keep those defaults until assigned.
 */
package com.cyririo.fgo.fgowiki;

public class Constants {
    /**
     * Display metrics, 0 until assigned.
     */
    public static float density, scaleDensity;
    /**
     * Base addresses; the API paths below each start with a slash.
     */
    public final static String API_SERVER = "http://api.example",
            IMG_SERVER = "http://files.example/upload/index",
            AUDIO_SERVER = "http://files.example/upload/index",
            WEBVIEW_BASEURL = "http://web.example/app/html/";
    public final static String APP_VERSION = "1.9";
    /**
     * Fixed ids kept as strings.
     */
    public final static String API_KEY = "API_KEY_PLACEHOLDER", CODEX_ID = "78", GAME_ID = "11", FORUM_ID = "40";
    /**
     * Update information, null until assigned.
     */
    public static String UPDATE_VERSION, UPDATE_URL;
    /**
     * Screen size in pixels; ComicActivity uses a quarter of screenWidth as its edge-swipe
     * threshold, which is 0 while this is unassigned.
     */
    public static int screenWidth, screenHeight;
    /**
     * User settings; statusBar and enableCamera start true, the others false.
     */
    public static boolean firstTime, offline, isPad, ringBell, noPicture, statusBar = true,
            nightMode, enableRecord, enableCamera = true;  //Settings
    public static String bellTrack;
    public static int timeHolder;

    /**
     * Three distinct data states, 0 to 2.
     */
    public static final int DATA_NORMAL = 0;
    public static final int DATA_EMPTY = 1;
    public static final int DATA_FINISH = 2;

    /**
     * Request codes handed back as the offset in result callbacks, e.g. ComicActivity acts only on
     * TASK_COMIC_VOLS (55). They are not declared in numeric order, but 1 through 74 are each used
     * once.
     */
    public static final int TASK_CUSTOM = 1;
    public static final int TASK_NAV = 5;
    public static final int TASK_INDEX = 6;
    public static final int TASK_INDEX_RANKS = 7;
    public static final int TASK_CODEX = 8;
    public static final int TASK_CODEX_CATES = 9;
    public static final int TASK_CODEX_FILTER = 10;
    public static final int TASK_FORUM = 11;
    public static final int TASK_FORUM_DETAIL = 12;
    public static final int TASK_FORUM_THREAD = 13;
    public static final int TASK_FORUM_SUBMIT = 14;
    public static final int TASK_FORUM_DAREN = 15;
    public static final int TASK_FORUM_RANKS = 16;
    public static final int TASK_FORUM_BMS = 17;
    public static final int TASK_BANNER = 4;
    public static final int TASK_CHECK = 2;
    public static final int TASK_USERINFO = 3;
    public static final int TASK_COMMENT = 18;
    public static final int TASK_COMMENT_SUBMIT = 19;
    public static final int TASK_COMMENT_DETAIL = 20;
    public static final int TASK_COMMENT_REPLIES = 21;
    public static final int TASK_UPLOAD = 22;
    public static final int TASK_LABEL = 23;
    public static final int TASK_REPORT = 24;
    public static final int TASK_LOGIN = 25;
    public static final int TASK_LOGOUT = 26;
    public static final int TASK_USERINDEX = 27;
    public static final int TASK_CODE = 28;
    public static final int TASK_REGISTER = 29;
    public static final int TASK_USERPOST = 30;
    public static final int TASK_USERPOST_DELETE = 31;
    public static final int TASK_USERCOMMENT = 32;
    public static final int TASK_USERCOMMENT_DELETE = 33;
    public static final int TASK_USERCOLLECTION = 34;
    public static final int TASK_USERCOLLECTION_CHECK = 35;
    public static final int TASK_USERCOLLECTION_ACTION = 36;
    public static final int TASK_USERCHECKIN = 37;
    public static final int TASK_USERFRIEND = 38;
    public static final int TASK_USERFRIEND_MESSAGE = 39;
    public static final int TASK_USERFRIEND_SUBMIT = 40;
    public static final int TASK_USERFRIEND_CHECK = 41;
    public static final int TASK_USERFRIEND_STATUS = 42;
    public static final int TASK_USERPROFILE_AVATAR = 43;
    public static final int TASK_USERPROFILE_INFO = 44;
    public static final int TASK_USERPASSWORD = 45;
    public static final int TASK_FEEDBACK = 46;
    public static final int TASK_COMMENT_DELETE = 47;
    public static final int TASK_LIKE = 48;
    public static final int TASK_USERCONFS = 49;
    public static final int TASK_USERSETS = 50;
    public static final int TASK_USERDELS = 51;
    public static final int TASK_ARTICLE_DETAIL = 52;
    public static final int TASK_RAIDER_DETAIL = 53;
    public static final int TASK_COMIC_DETAIL = 54;
    public static final int TASK_COMIC_VOLS = 55;
    public static final int TASK_CODEX_DETAIL = 56;
    public static final int TASK_USERIMAGES = 57;
    public static final int TASK_USERIMAGES_DELETE = 58;
    public static final int TASK_USERIMAGES_ADD = 59;
    public static final int TASK_CASTUSER = 60;
    public static final int TASK_CASTMSGS = 61;
    public static final int TASK_CASTCASTER = 62;
    public static final int TASK_CASTSUBMIT = 63;
    public static final int TASK_CASTBEGIN = 64;
    public static final int TASK_FORUM_DELETE = 65;
    public static final int TASK_MESSAGES = 66;
    public static final int TASK_AUDIO = 67;
    public static final int TASK_NOVEL_DETAIL = 68;
    public static final int TASK_NOVEL_VOLS = 69;
    public static final int TASK_SPACE = 70;
    public static final int TASK_USERCHECKIN_INFO = 71;
    public static final int TASK_USERCHECKIN_EXCHANGE = 72;
    public static final int TASK_FORUM_VOTES = 73;
    public static final int TASK_FORUM_VOTE = 74;

    /**
     * Admin actions use their own range, 1000 to 1018, clear of the ordinary codes.
     */
    public static final int TASK_ADMIN_THREADDELETE = 1000;
    public static final int TASK_ADMIN_THREADTOP = 1001;
    public static final int TASK_ADMIN_USERDETAIL = 1002;
    public static final int TASK_ADMIN_USERNICKNAME = 1003;
    public static final int TASK_ADMIN_USERINTRO = 1004;
    public static final int TASK_ADMIN_USERAVATAR = 1005;
    public static final int TASK_ADMIN_USERBLOCK = 1006;
    public static final int TASK_ADMIN_THREAWDDETAIL = 1007;
    public static final int TASK_ADMIN_THREADRISE = 1008;
    public static final int TASK_ADMIN_THREADDRAW = 1009;
    public static final int TASK_ADMIN_THREADLOCK = 1010;
    public static final int TASK_ADMIN_THREADCLASSIC = 1011;
    public static final int TASK_ADMIN_THREADREMARK = 1012;
    public static final int TASK_ADMIN_THREADEDIT = 1013;
    public static final int TASK_ADMIN_THREADIMAGE = 1014;
    public static final int TASK_ADMIN_THREADCOMMENT = 1015;
    public static final int TASK_ADMIN_USERSUSPEND = 1016;
    public static final int TASK_ADMIN_USERCOMMENTBLK = 1017;
    public static final int TASK_ADMIN_USERPOSTBLK = 1018;

    /**
     * Endpoint paths, each beginning with a slash.
     */
    public static final String API_TASK_CUSTOM = "/topic/custom",
            API_TASK_INDEX = "/topic/searchs",
            API_TASK_CODEX = "/topic/codex",
            API_TASK_BANNER = "/index/banner",
            API_TASK_FORUM = "/topic/forum",
            API_TASK_REPORT = "/topic/report",
            API_TASK_NAV = "/topic/nav",
            API_TASK_LABEL = "/topic/label",
            API_TASK_COMMENT = "/topic/comment",
            API_TASK_LOGOUT = "/auth/logout",
            API_TASK_CHECK = "/index/check",
            API_TASK_LOCLOGIN = "/auth/login",
            API_TASK_UMOLOGIN = "/auth/umologin",
            API_TASK_REGISTER = "/auth/register",
            API_TASK_CODE = "/auth/code",
            API_TASK_UPLOAD = "/index/upload",
            API_TASK_USERINDEX = "/user",
            API_TASK_USERINFO = "/index/userinfo",
            API_TASK_USERCOLLECTION = "/user/collection",
            API_TASK_USERCHECKIN = "/user/checkin",
            API_TASK_USERCOMMENT = "/user/comments",
            API_TASK_USERPOST = "/user/forum",
            API_TASK_USERFRIEND = "/user/friend",
            API_TASK_USERIMAGES = "/user/images",
            API_TASK_USERPROFILE = "/user/profile",
            API_TASK_USERPASSWORD = "/user/resetpwd",
            API_TASK_FEEDBACK = "/index/feedback",
            API_TASK_LIKE = "/topic/likes",
            API_TASK_ARTICLE = "/topic/article",
            API_TASK_COMIC = "/topic/comic",
            API_TASK_NOVEL = "/topic/novel",
            API_TASK_MESSAGES = "/index/messages",
            API_TASK_SPACE = "/index/space",
            API_TASK_CAST = "/topic/cast",
            API_TASK_RAIDER = "/topic/raider";

    /**
     * Endpoint paths for admin actions.
     */
    public static final String API_ADMIN_THREAD = "/admin/thread",
            API_ADMIN_USER = "/admin/user";

    /**
     * Application folder, null until assigned.
     */
    public static String DIR_APP;
    /**
     * Folder names; DIR_BASES is where ComicActivity's pages cache their images.
     */
    public static final String DIR_ROOT = "FGOwiki",
            DIR_DATA = "data",
            DIR_COVER = "cover",
            DIR_AVATAR = "avatar",
            DIR_BASES = "temp",
            DIR_CODEX = "codex";
}
