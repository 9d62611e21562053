package com.example.hfs3;

public final class R {
  private R() {
  }

  public static final class color {
    public static int BG = 2131034112;

    public static int black = 2131034146;

    public static int colorAccent = 2131034161;

    public static int colorPrimary = 2131034162;

    public static int colorPrimaryDark = 2131034163;

    public static int green_btn = 2131034210;

    public static int green_header = 2131034211;

    public static int purple_200 = 2131034878;

    public static int purple_500 = 2131034879;

    public static int purple_700 = 2131034880;

    public static int teal_200 = 2131034893;

    public static int teal_700 = 2131034894;

    public static int white = 2131034899;

    private color() {
    }
  }

  public static final class dimen {
    public static int fab_margin = 2131099792;

    private dimen() {
    }
  }

  public static final class drawable {
    public static int btn_background = 2131165306;

    public static int circle_background = 2131165315;

    public static int ic_add_photo = 2131165321;

    public static int ic_arrow_back = 2131165322;

    public static int ic_book = 2131165324;

    public static int ic_camera = 2131165331;

    public static int ic_home = 2131165334;

    public static int ic_launcher_background = 2131165336;

    public static int ic_launcher_foreground = 2131165337;

    public static int ic_logout = 2131165338;

    public static int ic_med = 2131165342;

    public static int ic_medication_reminder = 2131165343;

    public static int ic_menu = 2131165344;

    public static int ic_notification = 2131165349;

    public static int ic_profile = 2131165350;

    public static int ic_send = 2131165352;

    public static int ic_send_image = 2131165353;

    public static int ic_shield = 2131165354;

    public static int ic_video = 2131165355;

    public static int placeholder = 2131165429;

    public static int rounded_button = 2131165430;

    public static int rounded_corner = 2131165431;

    public static int rounded_corner_me = 2131165432;

    public static int rounded_corner_other = 2131165433;

    private drawable() {
    }
  }

  public static final class id {
    public static int AgeEditText = 2131230721;

    public static int First2Fragment = 2131230726;

    public static int FirstFragment = 2131230727;

    public static int NameEditText = 2131230730;

    public static int Second2Fragment = 2131230736;

    public static int SecondFragment = 2131230737;

    public static int acceptButton = 2131230741;

    public static int action_First2Fragment_to_Second2Fragment = 2131230778;

    public static int action_FirstFragment_to_SecondFragment = 2131230779;

    public static int action_Second2Fragment_to_First2Fragment = 2131230780;

    public static int action_SecondFragment_to_FirstFragment = 2131230781;

    public static int appBarTitle = 2131230813;

    public static int backButton = 2131230821;

    public static int backHomeButton = 2131230822;

    public static int btnGoToQuiz = 2131230834;

    public static int cameraButton = 2131230838;

    public static int cardView = 2131230840;

    public static int chatButton = 2131230850;

    public static int chatEditText = 2131230851;

    public static int confirmPasswordEditText = 2131230864;

    public static int confirmSendButton = 2131230865;

    public static int dateTextView = 2131230882;

    public static int diagnosisTextView = 2131230895;

    public static int drawerLayout = 2131230912;

    public static int ebook = 2131230918;

    public static int eveningMedTextView = 2131230929;

    public static int groupButtons = 2131230956;

    public static int hamburgerMenu = 2131230960;

    public static int headerTextView = 2131230961;

    public static int home = 2131230966;

    public static int imageView = 2131230976;

    public static int loginButton = 2131231000;

    public static int medButton = 2131231028;

    public static int medStatusLayout = 2131231029;

    public static int messageImageView = 2131231031;

    public static int messageTextView = 2131231032;

    public static int morningMedTextView = 2131231041;

    public static int nav_graph = 2131231068;

    public static int nav_graph2 = 2131231069;

    public static int nav_hfs = 2131231070;

    public static int nav_hfslv = 2131231071;

    public static int nav_logout = 2131231073;

    public static int navigationView = 2131231074;

    public static int okButton = 2131231094;

    public static int optionsGroup = 2131231111;

    public static int painLVButton = 2131231116;

    public static int passwordEditText = 2131231122;

    public static int phoneNumberEditText = 2131231128;

    public static int photoPreview = 2131231129;

    public static int photoRecyclerView = 2131231130;

    public static int questionText = 2131231138;

    public static int recyclerView = 2131231142;

    public static int registerButton = 2131231143;

    public static int saveButton = 2131231153;

    public static int sendButton = 2131231177;

    public static int sendImageButton = 2131231178;

    public static int submitButton = 2131231217;

    public static int termsTextView = 2131231234;

    public static int toolbar = 2131231256;

    public static int urlWebView = 2131231275;

    public static int video = 2131231278;

    public static int videoView = 2131231279;

    public static int videoWebview = 2131231280;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_chat = 2131427356;

    public static int activity_hfs = 2131427357;

    public static int activity_hfslevel = 2131427358;

    public static int activity_hfsmanual = 2131427359;

    public static int activity_hfsvideo = 2131427360;

    public static int activity_login = 2131427361;

    public static int activity_main = 2131427362;

    public static int activity_medication_alert = 2131427363;

    public static int activity_quiz = 2131427364;

    public static int activity_register = 2131427365;

    public static int activity_terms_and_conditions = 2131427366;

    public static int activity_video = 2131427367;

    public static int item_image = 2131427386;

    public static int item_image_me = 2131427387;

    public static int item_image_other = 2131427388;

    public static int item_photo = 2131427389;

    public static int item_question = 2131427390;

    public static int item_text_me = 2131427391;

    public static int item_text_other = 2131427392;

    private layout() {
    }
  }

  public static final class menu {
    public static int drawer_menu = 2131558400;

    private menu() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;

    public static int pill_ic = 2131623938;

    private mipmap() {
    }
  }

  public static final class navigation {
    public static int nav_graph = 2131689472;

    public static int nav_graph2 = 2131689473;

    private navigation() {
    }
  }

  public static final class raw {
    public static int tensec = 2131820544;

    private raw() {
    }
  }

  public static final class string {
    public static int app_name = 2131886108;

    public static int first_fragment_label = 2131886176;

    public static int hand_image_description = 2131886177;

    public static int home_icon = 2131886179;

    public static int navigation_drawer_close = 2131886287;

    public static int navigation_drawer_open = 2131886288;

    public static int next = 2131886290;

    public static int previous = 2131886299;

    public static int second_fragment_label = 2131886307;

    public static int title_activity_login = 2131886329;

    public static int title_activity_quiz = 2131886330;

    public static int title_activity_video = 2131886331;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 2131951627;

    public static int BTN = 2131951628;

    public static int Base_Theme_HFS3 = 2131951707;

    public static int CustomTextAppearance = 2131951909;

    public static int Theme_HFS3 = 2131952174;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules = 2132082688;

    public static int data_extraction_rules = 2132082689;

    public static int network_security_config = 2132082690;

    private xml() {
    }
  }
}
