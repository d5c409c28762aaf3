package com.tortelix.taptaprevenge4;

public final class R {
    public static final class array {
        public static final int entries_list_quality=0x7f060000;
        public static final int entryvalues_list_quality=0x7f060001;
    }
    public static final class attr {
        public static final int actionButton=0x7f01000c;
        /** Background image when the control is turned 0 degrees. 
         */
        public static final int backgroundImage=0x7f010001;
        /** Time duration in milliseconds to rotate the wheel to face outwards when centered. 
         */
        public static final int centerEaseDuration=0x7f010006;
        public static final int cornerRadius=0x7f010012;
        /** Time duration in milliseconds to rotate the control after a fling. 
         */
        public static final int flingDurationBaseline=0x7f010009;
        /** Minimum velocity before a rotating control responds to the gesture. 
         */
        public static final int flingMinimumVelocity=0x7f010007;
        /** Affine mapping of force of the initial fling to kinetic spin of the control post-fling. 
         */
        public static final int flingRotationScaling=0x7f010008;
        public static final int header=0x7f01000e;
        /** Height of the control in pixels. 
         */
        public static final int height=0x7f010002;
        /**  Shared properties for rotating controls and control buttons.   This is the location of the left edge of the button's active area, in degrees, measured
 on a circle centered on the control.
         */
        public static final int leftBoundary=0x7f01000a;
        /** Boundaries of menu in degrees, relative to the initial 0 position of the control. 
         */
        public static final int menuLeftBoundary=0x7f010004;
        public static final int menuRightBoundary=0x7f010005;
        public static final int onClick=0x7f01000d;
        /**  This is the location of the right edge of the button's active area, in degrees, measured from
 the center (i.e., this works like a compass).
         */
        public static final int rightBoundary=0x7f01000b;
        public static final int showBack=0x7f01000f;
        public static final int showHome=0x7f010010;
        public static final int showLoadingPage=0x7f010011;
        /** Image that portholes on top of the background image. 
         */
        public static final int wheelImage=0x7f010000;
        /** Width of the control in pixels (usually differs from height since the control is an ellipse).
         */
        public static final int width=0x7f010003;
    }
    public static final class color {
        public static final int tap_blue=0x7f070000;
        public static final int tap_dark_blue=0x7f070002;
        public static final int tap_dark_gray=0x7f070006;
        public static final int tap_green=0x7f070004;
        public static final int tap_light_gray=0x7f070007;
        public static final int tap_medium_blue=0x7f070001;
        public static final int tap_orange=0x7f070003;
        public static final int tap_yellow=0x7f070005;
    }
    public static final class drawable {
        public static final int action_bar_background=0x7f020000;
        public static final int action_bar_home=0x7f020001;
        public static final int action_bar_home_down=0x7f020002;
        public static final int action_bar_home_up=0x7f020003;
        public static final int action_bar_logo=0x7f020004;
        public static final int action_bar_logo_down=0x7f020005;
        public static final int action_bar_logo_up=0x7f020006;
        public static final int action_bar_separator=0x7f020007;
        public static final int ad_container_2x=0x7f020008;
        public static final int add_friend=0x7f020009;
        public static final int album_frame=0x7f02000a;
        public static final int avatar_bg_black=0x7f02000b;
        public static final int avatar_bg_white=0x7f02000c;
        public static final int avatar_mask=0x7f02000d;
        public static final int backdrop_2x=0x7f02000e;
        public static final int background_artist_info_2x=0x7f02000f;
        public static final int background_check_in=0x7f020010;
        public static final int background_get_app=0x7f020011;
        public static final int background_plate_2x=0x7f020012;
        public static final int background_promo=0x7f020013;
        public static final int background_redemption_code=0x7f020014;
        public static final int background_score_summary=0x7f020015;
        public static final int background_top_scores=0x7f020016;
        public static final int base_2x=0x7f020017;
        public static final int blue_progress_bar=0x7f020018;
        public static final int btn_checkin=0x7f020019;
        public static final int btn_clear=0x7f02001a;
        public static final int btn_download=0x7f02001b;
        public static final int btn_mobile_site_link=0x7f02001c;
        public static final int btn_submit=0x7f02001d;
        public static final int button_easy=0x7f02001e;
        public static final int button_easy_disabled_2x=0x7f02001f;
        public static final int button_easy_down_2x=0x7f020020;
        public static final int button_easy_up_2x=0x7f020021;
        public static final int button_extreme=0x7f020022;
        public static final int button_extreme_disabled_2x=0x7f020023;
        public static final int button_extreme_down_2x=0x7f020024;
        public static final int button_extreme_up_2x=0x7f020025;
        public static final int button_get_more_music=0x7f020026;
        public static final int button_get_more_music_down_2x=0x7f020027;
        public static final int button_get_more_music_up_2x=0x7f020028;
        public static final int button_hard=0x7f020029;
        public static final int button_hard_disabled_2x=0x7f02002a;
        public static final int button_hard_down_2x=0x7f02002b;
        public static final int button_hard_up_2x=0x7f02002c;
        public static final int button_medium=0x7f02002d;
        public static final int button_medium_disabled_2x=0x7f02002e;
        public static final int button_medium_down_2x=0x7f02002f;
        public static final int button_medium_up_2x=0x7f020030;
        public static final int button_promo=0x7f020031;
        public static final int button_skip_round=0x7f020032;
        public static final int challenge_button=0x7f020033;
        public static final int challenge_center_card=0x7f020034;
        public static final int challenge_center_card_title=0x7f020035;
        public static final int chevron=0x7f020036;
        public static final int cs_avatar_placeholder=0x7f020037;
        public static final int default_2x=0x7f020038;
        public static final int default_card_2x=0x7f020039;
        public static final int download_card=0x7f02003a;
        public static final int facebook_icon=0x7f02003b;
        public static final int hangover_2x=0x7f02003c;
        public static final int header_top_scores=0x7f02003d;
        public static final int header_top_scores_left=0x7f02003e;
        public static final int header_top_scores_left_down=0x7f02003f;
        public static final int header_top_scores_left_up=0x7f020040;
        public static final int header_top_scores_right=0x7f020041;
        public static final int header_top_scores_right_down=0x7f020042;
        public static final int header_top_scores_right_up=0x7f020043;
        public static final int icon_15x=0x7f020044;
        public static final int indicator_bars_1_2x=0x7f020045;
        public static final int indicator_bars_2_2x=0x7f020046;
        public static final int indicator_bars_3_2x=0x7f020047;
        public static final int indicator_bars_4_2x=0x7f020048;
        public static final int indicator_base_2x=0x7f020049;
        public static final int indicator_label_2x=0x7f02004a;
        public static final int indicator_track_bars_1_2x=0x7f02004b;
        public static final int indicator_track_bars_2_2x=0x7f02004c;
        public static final int indicator_track_bars_3_2x=0x7f02004d;
        public static final int indicator_track_bars_4_2x=0x7f02004e;
        public static final int indicator_track_base_2x=0x7f02004f;
        public static final int level_icons_available=0x7f020050;
        public static final int level_icons_complete=0x7f020051;
        public static final int live_coins_small=0x7f020052;
        public static final int loader1_2x=0x7f020053;
        public static final int loader2_2x=0x7f020054;
        public static final int loader3_2x=0x7f020055;
        public static final int loader4_2x=0x7f020056;
        public static final int loader5_2x=0x7f020057;
        public static final int loader6_2x=0x7f020058;
        public static final int loader7_2x=0x7f020059;
        public static final int loader8_2x=0x7f02005a;
        public static final int loader9_2x=0x7f02005b;
        public static final int lock_icon=0x7f02005c;
        public static final int logo_foursquare_checkin=0x7f02005d;
        public static final int logo_promo=0x7f02005e;
        public static final int messenger_button=0x7f02005f;
        public static final int messenger_button_down=0x7f020060;
        public static final int messenger_button_up=0x7f020061;
        public static final int messenger_card=0x7f020062;
        public static final int missing_avatar_large=0x7f020063;
        public static final int online_download_bar=0x7f020064;
        public static final int online_download_bar_background=0x7f020065;
        public static final int online_download_bar_border=0x7f020066;
        public static final int online_download_card=0x7f020067;
        public static final int online_winner_card=0x7f020068;
        public static final int post_challenge_button=0x7f020069;
        public static final int post_challenge_button_down=0x7f02006a;
        public static final int post_challenge_button_up=0x7f02006b;
        public static final int post_challenge_forfeit_card=0x7f02006c;
        public static final int post_challenge_winner_card=0x7f02006d;
        public static final int post_game_amazon_button=0x7f02006e;
        public static final int post_game_amazon_button_down_2x=0x7f02006f;
        public static final int post_game_amazon_button_up_2x=0x7f020070;
        public static final int post_game_challenge_button=0x7f020071;
        public static final int post_game_challenge_button_down_2x=0x7f020072;
        public static final int post_game_challenge_button_up_2x=0x7f020073;
        public static final int post_game_like=0x7f020074;
        public static final int post_game_like_button_active_2x=0x7f020075;
        public static final int post_game_like_button_down_2x=0x7f020076;
        public static final int post_game_like_button_up_2x=0x7f020077;
        public static final int post_game_play_more=0x7f020078;
        public static final int post_game_play_more_down_2x=0x7f020079;
        public static final int post_game_play_more_up_2x=0x7f02007a;
        public static final int post_game_retry=0x7f02007b;
        public static final int post_game_retry_button_down_2x=0x7f02007c;
        public static final int post_game_retry_up_2x=0x7f02007d;
        public static final int post_game_share_button=0x7f02007e;
        public static final int post_game_share_button_down_2x=0x7f02007f;
        public static final int post_game_share_button_up_2x=0x7f020080;
        public static final int post_game_store_button=0x7f020081;
        public static final int post_game_store_button_down_2x=0x7f020082;
        public static final int post_game_store_button_up_2x=0x7f020083;
        public static final int post_game_website_button=0x7f020084;
        public static final int post_game_website_button_down_2x=0x7f020085;
        public static final int post_game_website_button_up_2x=0x7f020086;
        public static final int room_chat=0x7f020087;
        public static final int room_easy=0x7f020088;
        public static final int room_extreme=0x7f020089;
        public static final int room_friends=0x7f02008a;
        public static final int room_hard=0x7f02008b;
        public static final int room_medium=0x7f02008c;
        public static final int room_nearby=0x7f02008d;
        public static final int tab_bar_left=0x7f02008e;
        public static final int tab_bar_left_down_2x=0x7f02008f;
        public static final int tab_bar_left_up_2x=0x7f020090;
        public static final int tab_bar_middle=0x7f020091;
        public static final int tab_bar_middle_down_2x=0x7f020092;
        public static final int tab_bar_middle_up_2x=0x7f020093;
        public static final int tab_bar_right=0x7f020094;
        public static final int tab_bar_right_down_2x=0x7f020095;
        public static final int tab_bar_right_up_2x=0x7f020096;
        public static final int tab_text_color=0x7f020097;
        public static final int table_view_section_header_2x=0x7f020098;
        public static final int tortelix_2x=0x7f020099;
        public static final int tortelix_avatar=0x7f02009a;
        public static final int ttr4_promo_overlay=0x7f02009b;
        public static final int tutorial_2x=0x7f02009c;
    }
    public static final class id {
        public static final int FeaturedAppProgressBar=0x7f0b00a5;
        public static final int FeaturedAppWebView=0x7f0b00a4;
        public static final int LinearLayout01=0x7f0b00a2;
        public static final int OfferProgressBar=0x7f0b00a7;
        public static final int RelativeLayout01=0x7f0b00a3;
        public static final int accuracy_label=0x7f0b0098;
        public static final int accuracy_text=0x7f0b009a;
        public static final int achievement_grid=0x7f0b00a8;
        public static final int ad_view=0x7f0b0029;
        public static final int album_art=0x7f0b005f;
        public static final int album_art_view=0x7f0b001e;
        public static final int album_view=0x7f0b001d;
        public static final int app_button=0x7f0b0096;
        public static final int arcade_button=0x7f0b0024;
        public static final int artist=0x7f0b0009;
        public static final int artwork=0x7f0b0007;
        public static final int auxiliary_image_view=0x7f0b005d;
        public static final int avatar=0x7f0b0070;
        public static final int avatar1=0x7f0b009c;
        public static final int avatar2=0x7f0b009d;
        public static final int avatar3=0x7f0b009e;
        public static final int avatar4=0x7f0b009f;
        public static final int avatar5=0x7f0b00a0;
        public static final int avatar_image=0x7f0b007c;
        public static final int background=0x7f0b007b;
        public static final int badge=0x7f0b0057;
        public static final int base=0x7f0b0000;
        public static final int base_view=0x7f0b0021;
        public static final int calibrate=0x7f0b0014;
        public static final int cancel=0x7f0b0079;
        public static final int cancel_challenge_button=0x7f0b0018;
        public static final int challenge_button=0x7f0b0082;
        public static final int challenge_selected_friends_button=0x7f0b0019;
        public static final int checkin_button=0x7f0b0091;
        public static final int chevron=0x7f0b005c;
        public static final int code_entry=0x7f0b0092;
        public static final int coins_text=0x7f0b0074;
        public static final int count=0x7f0b001c;
        public static final int credits_text=0x7f0b0075;
        public static final int delete_track=0x7f0b00aa;
        public static final int difficulty_select_button=0x7f0b002a;
        public static final int download_album_art_view=0x7f0b0030;
        public static final int download_artist_label=0x7f0b0031;
        public static final int download_cancel=0x7f0b0035;
        public static final int download_downloading_label=0x7f0b002f;
        public static final int download_easy=0x7f0b0036;
        public static final int download_extreme=0x7f0b0039;
        public static final int download_hard=0x7f0b0038;
        public static final int download_medium=0x7f0b0037;
        public static final int download_progress=0x7f0b0033;
        public static final int download_select_level_label=0x7f0b0034;
        public static final int download_title_label=0x7f0b0032;
        public static final int earned_coins_text=0x7f0b003c;
        public static final int earned_xp_text=0x7f0b003a;
        public static final int earnings_view=0x7f0b0080;
        public static final int easy_button=0x7f0b0025;
        public static final int extreme_button=0x7f0b0028;
        public static final int fb_web=0x7f0b0095;
        public static final int firstLine=0x7f0b0058;
        public static final int firstLineRight=0x7f0b005a;
        public static final int gallery=0x7f0b008f;
        public static final int game=0x7f0b003f;
        public static final int game_type=0x7f0b0022;
        public static final int game_view=0x7f0b0041;
        public static final int get_mobile_site_button=0x7f0b0094;
        public static final int get_more_music_button=0x7f0b0042;
        public static final int get_submit_button=0x7f0b0093;
        public static final int hard_button=0x7f0b0027;
        public static final int header=0x7f0b004d;
        public static final int home_button=0x7f0b006c;
        public static final int icon=0x7f0b0056;
        public static final int indicator_difficulty_select=0x7f0b002c;
        public static final int indicator_difficulty_select_base=0x7f0b002b;
        public static final int indicator_easy=0x7f0b0001;
        public static final int indicator_extreme=0x7f0b0004;
        public static final int indicator_hard=0x7f0b0003;
        public static final int indicator_medium=0x7f0b0002;
        public static final int info_text=0x7f0b00a9;
        public static final int info_text_view=0x7f0b0020;
        public static final int layout=0x7f0b002e;
        public static final int layout_root=0x7f0b001b;
        public static final int leaderboard_list=0x7f0b0054;
        public static final int level_text=0x7f0b0071;
        public static final int like_button=0x7f0b006d;
        public static final int likes_text=0x7f0b000b;
        public static final int list=0x7f0b0017;
        public static final int live_room_status=0x7f0b0064;
        public static final int loader=0x7f0b0068;
        public static final int loading=0x7f0b005e;
        public static final int loading_shield_view=0x7f0b0040;
        public static final int logo_button=0x7f0b006b;
        public static final int medium_button=0x7f0b0026;
        public static final int message_text=0x7f0b0078;
        public static final int name_label=0x7f0b004c;
        public static final int navigation_bar=0x7f0b0016;
        public static final int next=0x7f0b007d;
        public static final int next_button=0x7f0b0050;
        public static final int next_level1_text=0x7f0b0076;
        public static final int next_level2_text=0x7f0b0077;
        public static final int normal=0x7f0b0053;
        public static final int offersWebView=0x7f0b00a6;
        public static final int offline=0x7f0b0011;
        public static final int one_player_button=0x7f0b0023;
        public static final int one_player_layout=0x7f0b0088;
        public static final int one_player_offline_layout=0x7f0b0085;
        public static final int one_player_online_layout=0x7f0b007e;
        public static final int online=0x7f0b000d;
        public static final int p1_rewards_text=0x7f0b0087;
        public static final int p1_score_text=0x7f0b0086;
        public static final int p1_score_view=0x7f0b0081;
        public static final int p2_score_text=0x7f0b008a;
        public static final int p2_score_view=0x7f0b008b;
        public static final int personal_view=0x7f0b0055;
        public static final int play_more_button=0x7f0b006f;
        public static final int play_more_view=0x7f0b008e;
        public static final int points_to_next_level_text=0x7f0b003b;
        public static final int previous_button=0x7f0b004e;
        public static final int progress=0x7f0b003e;
        public static final int progress_text=0x7f0b0090;
        public static final int purchase_button=0x7f0b0005;
        public static final int quick=0x7f0b0051;
        public static final int rank_label=0x7f0b004a;
        public static final int reset=0x7f0b0015;
        public static final int retry_button=0x7f0b006e;
        public static final int score_and_accuracy_difficulty_select=0x7f0b002d;
        public static final int score_and_earnings_set=0x7f0b007f;
        public static final int score_label=0x7f0b004b;
        public static final int score_text=0x7f0b0097;
        public static final int scroller=0x7f0b0052;
        public static final int secondLine=0x7f0b0059;
        public static final int secondLineRight=0x7f0b005b;
        public static final int seek_bar=0x7f0b0013;
        public static final int send=0x7f0b007a;
        public static final int separator=0x7f0b00a1;
        public static final int share_button=0x7f0b0006;
        public static final int skip=0x7f0b0062;
        public static final int social1_view=0x7f0b000e;
        public static final int social2_view=0x7f0b000f;
        public static final int social3_view=0x7f0b0010;
        public static final int social_view=0x7f0b0084;
        public static final int splash=0x7f0b0066;
        public static final int startup_image_view=0x7f0b0067;
        public static final int store_button=0x7f0b0083;
        public static final int streak_label=0x7f0b0099;
        public static final int streak_text=0x7f0b009b;
        public static final int subtitle_text=0x7f0b000c;
        public static final int tab_bar=0x7f0b0063;
        public static final int tab_content=0x7f0b0065;
        public static final int theme_background=0x7f0b006a;
        public static final int timer=0x7f0b0061;
        public static final int timer_holder=0x7f0b0060;
        public static final int tip_text=0x7f0b0069;
        public static final int title=0x7f0b0008;
        public static final int title_text=0x7f0b004f;
        public static final int title_text_view=0x7f0b001f;
        public static final int total_coins_text=0x7f0b003d;
        public static final int two_player_layout=0x7f0b008d;
        public static final int two_player_offline_layout=0x7f0b008c;
        public static final int two_player_online_layout=0x7f0b0089;
        public static final int value_text=0x7f0b0012;
        public static final int web_view=0x7f0b001a;
        public static final int website_button=0x7f0b000a;
        public static final int winner_avatar_view=0x7f0b0043;
        public static final int winner_coins=0x7f0b0049;
        public static final int winner_exp=0x7f0b0048;
        public static final int winner_name=0x7f0b0044;
        public static final int winner_percent=0x7f0b0046;
        public static final int winner_score=0x7f0b0045;
        public static final int winner_streak=0x7f0b0047;
        public static final int xp_progress=0x7f0b0073;
        public static final int xp_text=0x7f0b0072;
    }
    public static final class layout {
        public static final int achievement_grid_view=0x7f030000;
        public static final int album_view=0x7f030001;
        public static final int artist_buzz_view=0x7f030002;
        public static final int audio_calibration_preference=0x7f030003;
        public static final int challenge_initiation_view=0x7f030004;
        public static final int chat_view=0x7f030005;
        public static final int countdown_dialog=0x7f030006;
        public static final int difficulty_select_activity=0x7f030007;
        public static final int difficulty_select_button=0x7f030008;
        public static final int download=0x7f030009;
        public static final int earnings_view=0x7f03000a;
        public static final int featured_track_web_view=0x7f03000b;
        public static final int featured_view=0x7f03000c;
        public static final int game=0x7f03000d;
        public static final int game_activity=0x7f03000e;
        public static final int get_more_music_view=0x7f03000f;
        public static final int latest_winner_view=0x7f030010;
        public static final int leaderboard_row=0x7f030011;
        public static final int leaderboard_view=0x7f030012;
        public static final int live_list_view=0x7f030013;
        public static final int live_list_view_table_cell=0x7f030014;
        public static final int live_room_status_view=0x7f030015;
        public static final int live_room_view=0x7f030016;
        public static final int loading_activity=0x7f030017;
        public static final int loading_shield_view=0x7f030018;
        public static final int local_file_view_activity=0x7f030019;
        public static final int navigation_bar=0x7f03001a;
        public static final int play_more_view=0x7f03001b;
        public static final int player_info_view=0x7f03001c;
        public static final int popup_message_view=0x7f03001d;
        public static final int popup_web_view=0x7f03001e;
        public static final int post_challenge_messenger_view=0x7f03001f;
        public static final int post_challenge_view=0x7f030020;
        public static final int post_game_stats_view=0x7f030021;
        public static final int post_game_view=0x7f030022;
        public static final int progress=0x7f030023;
        public static final int promo_checkin_view=0x7f030024;
        public static final int promo_code_view=0x7f030025;
        public static final int promo_download_view=0x7f030026;
        public static final int score_view=0x7f030027;
        public static final int select_level_view=0x7f030028;
        public static final int settings_view=0x7f030029;
        public static final int social_view=0x7f03002a;
        public static final int table_view_section_header=0x7f03002b;
        public static final int tapjoy_featured_app_web_view=0x7f03002c;
        public static final int tapjoy_offers_web_view=0x7f03002d;
        public static final int track_table_view_cell=0x7f03002e;
        public static final int tutorial_view_activity=0x7f03002f;
    }
    public static final class menu {
        public static final int select_level_view_list_menu=0x7f0a0000;
    }
    public static final class raw {
        public static final int difficulty_level=0x7f050000;
        public static final int jquery_plus_json=0x7f050001;
        public static final int wipe_lr=0x7f050002;
        public static final int wipe_rl=0x7f050003;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
        public static final int arcade_text=0x7f080056;
        public static final int artists_website_text=0x7f080031;
        public static final int avatar_items_string=0x7f080028;
        public static final int back_text=0x7f08003a;
        public static final int best_text=0x7f080057;
        public static final int browse_text=0x7f08002c;
        public static final int buy_more_music_text=0x7f08005a;
        public static final int buzz_text=0x7f080030;
        public static final int cancel=0x7f080001;
        public static final int cant_delete_message=0x7f080079;
        public static final int cant_delete_title=0x7f080078;
        public static final int challenge_a_friend=0x7f08005c;
        public static final int chat_title=0x7f080051;
        public static final int coins_text=0x7f080034;
        public static final int confirmfirstrun_message=0x7f080053;
        public static final int confirmfirstrun_quit=0x7f080054;
        public static final int confirmfirstrun_title=0x7f080052;
        public static final int connection_required_challenge_text=0x7f080071;
        public static final int connection_required_subtext=0x7f08006f;
        public static final int connection_required_subtext_artist=0x7f08006e;
        public static final int connection_required_text=0x7f08006d;
        public static final int console_label=0x7f080003;
        public static final int console_shortcut=0x7f080004;
        public static final int credits_text=0x7f080035;
        public static final int default_text=0x7f08003c;
        public static final int delete_track=0x7f080002;
        public static final int difficulty_select_activity=0x7f080074;
        public static final int download_select_level=0x7f08006c;
        public static final int earn_credits_text=0x7f080036;
        public static final int easy_text=0x7f08003e;
        public static final int exit_label=0x7f080009;
        public static final int exit_shortcut=0x7f08000a;
        public static final int experience_text=0x7f08005f;
        public static final int extreme_text=0x7f080041;
        public static final int featured_text=0x7f08002b;
        public static final int featured_track_web_view_title=0x7f080072;
        public static final int game_label=0x7f080005;
        public static final int game_shortcut=0x7f080006;
        public static final int game_stats_text=0x7f080032;
        public static final int games_text=0x7f08002e;
        public static final int global_leaderboard_title=0x7f080069;
        public static final int global_rankings_unavailable_text=0x7f08006b;
        public static final int gratification_delayed_text=0x7f080064;
        public static final int gratification_subtext=0x7f080065;
        public static final int hard_text=0x7f080040;
        public static final int high_scores_text=0x7f08002f;
        public static final int home_offline_panel=0x7f080043;
        public static final int home_offline_title=0x7f080042;
        public static final int home_profile_store=0x7f080044;
        public static final int home_text=0x7f080039;
        public static final int level_offline_text=0x7f080066;
        public static final int live_room_chat_tab=0x7f080050;
        public static final int live_room_participants_tab=0x7f08004f;
        public static final int longest_streak_text=0x7f08005e;
        public static final int medium_text=0x7f08003f;
        public static final int min_text=0x7f080059;
        public static final int news_battles_tab=0x7f080047;
        public static final int news_charts_tab=0x7f080048;
        public static final int news_inbox_tab=0x7f080049;
        public static final int news_news_tab=0x7f080046;
        public static final int news_title=0x7f080045;
        public static final int next_level_text_1=0x7f080062;
        public static final int next_level_text_2=0x7f080063;
        public static final int next_list_text=0x7f080068;
        public static final int ok_text=0x7f080070;
        public static final int one_player_text=0x7f080055;
        public static final int online_text=0x7f08003d;
        public static final int options_arrows=0x7f080037;
        public static final int personal_leaderboard_title=0x7f08006a;
        public static final int prefs_arrows=0x7f08000b;
        public static final int prefs_avatars=0x7f08000d;
        public static final int prefs_challenges=0x7f080023;
        public static final int prefs_contests=0x7f080024;
        public static final int prefs_delete_downloaded_tracks=0x7f080018;
        public static final int prefs_delete_downloaded_tracks_message=0x7f08001a;
        public static final int prefs_delete_downloaded_tracks_negative_button=0x7f08001b;
        public static final int prefs_delete_downloaded_tracks_positive_button=0x7f08001c;
        public static final int prefs_delete_downloaded_tracks_title=0x7f080019;
        public static final int prefs_download_unlocked_tracks=0x7f080015;
        public static final int prefs_download_unlocked_tracks_message=0x7f080017;
        public static final int prefs_download_unlocked_tracks_title=0x7f080016;
        public static final int prefs_edit_profile=0x7f080011;
        public static final int prefs_feedback=0x7f08001d;
        public static final int prefs_feedback_uri=0x7f08001e;
        public static final int prefs_free_feature_track=0x7f080021;
        public static final int prefs_friend_connections=0x7f080026;
        public static final int prefs_inbox_messages=0x7f080025;
        public static final int prefs_location=0x7f08000c;
        public static final int prefs_new_avatar_items=0x7f080022;
        public static final int prefs_news=0x7f080020;
        public static final int prefs_notifications=0x7f08001f;
        public static final int prefs_notifications_enabled=0x7f080075;
        public static final int prefs_notifications_sound=0x7f080076;
        public static final int prefs_notifications_vibrate=0x7f080077;
        public static final int prefs_restore_purchased_tracks=0x7f080012;
        public static final int prefs_restore_purchased_tracks_message=0x7f080014;
        public static final int prefs_restore_purchased_tracks_title=0x7f080013;
        public static final int prefs_startup_sound=0x7f08000f;
        public static final int prefs_tapper_speed=0x7f08000e;
        public static final int prefs_use_default_theme=0x7f080010;
        public static final int prefs_version_name=0x7f080095;
        public static final int prefs_version_number=0x7f080096;
        public static final int previous_list_text=0x7f080067;
        public static final int profile_avatar_tab=0x7f08004c;
        public static final int profile_awards_tab=0x7f08004e;
        public static final int profile_friends_tab=0x7f08004d;
        public static final int profile_info_tab=0x7f08004b;
        public static final int profile_title=0x7f08004a;
        public static final int promo_app_body=0x7f08008f;
        public static final int promo_app_download=0x7f08008d;
        public static final int promo_app_title=0x7f08008e;
        public static final int promo_authfile=0x7f08007f;
        public static final int promo_bgfile=0x7f080080;
        public static final int promo_checkin_error_body=0x7f08008c;
        public static final int promo_checkin_error_title=0x7f08008b;
        public static final int promo_checkinbgfile=0x7f080090;
        public static final int promo_code_entry=0x7f080081;
        public static final int promo_code_error_body=0x7f080087;
        public static final int promo_code_error_title=0x7f080086;
        public static final int promo_code_get=0x7f080083;
        public static final int promo_code_submit=0x7f080082;
        public static final int promo_code_title=0x7f080084;
        public static final int promo_codebgfile=0x7f080092;
        public static final int promo_dev_end_point_domain=0x7f08007c;
        public static final int promo_dev_end_point_path=0x7f08007d;
        public static final int promo_downloadbgfile=0x7f080091;
        public static final int promo_end_point_domain=0x7f08007a;
        public static final int promo_end_point_path=0x7f08007b;
        public static final int promo_facebook=0x7f080085;
        public static final int promo_facebook_dev_url=0x7f080093;
        public static final int promo_facebook_prod_url=0x7f080094;
        public static final int promo_foursquare_body=0x7f08008a;
        public static final int promo_foursquare_checkin=0x7f080088;
        public static final int promo_foursquare_title=0x7f080089;
        public static final int promo_savefile=0x7f08007e;
        public static final int pts_text=0x7f080058;
        public static final int select_level_view_activity=0x7f080073;
        public static final int settings_view_title=0x7f080033;
        public static final int store_avatar_text=0x7f080029;
        public static final int store_text=0x7f08003b;
        public static final int store_tracks_text=0x7f08002a;
        public static final int summary_text=0x7f08002d;
        public static final int tab_default=0x7f080038;
        public static final int tap_accuracy_text=0x7f08005d;
        public static final int tap_tap_store_text=0x7f080061;
        public static final int tap_tracks_store_features_text=0x7f08005b;
        public static final int tap_tracks_string=0x7f080027;
        public static final int total_coins_text=0x7f080060;
        public static final int web_label=0x7f080007;
        public static final int web_shortcut=0x7f080008;
    }
    public static final class style {
        /** Theme do display full screen window with no decoration and no background (like a content view).
         */
        public static final int Theme_NoTitleBar_Fullscreen_NoBackground=0x7f090000;
        /** Theme to display full screen window with no decoration and no background. Like Theme_NoTitleBar_Fullscreen_NoBackground except background color is dimmed.
         */
        public static final int Theme_Translucent_NoTitleBar_FullScreen_DimBackground=0x7f090001;
    }
    public static final class xml {
        public static final int preferences=0x7f040000;
        public static final int preferences_notification=0x7f040001;
    }
    public static final class styleable {
        public static final int DynamicDialogPreference_onClick = 0;
        public static final int TTRImageView_cornerRadius = 0;
        public static final int TTRNavigationBar_header = 0;
        public static final int TTRNavigationBar_showBack = 1;
        public static final int TTRNavigationBar_showHome = 2;
        public static final int TTRRotatingControlButton_actionButton = 2;
        public static final int TTRRotatingControlButton_leftBoundary = 0;
        public static final int TTRRotatingControlButton_rightBoundary = 1;
        public static final int TTRRotatingControl_backgroundImage = 1;
        public static final int TTRRotatingControl_centerEaseDuration = 6;
        public static final int TTRRotatingControl_flingMinimumVelocity = 7;
        public static final int TTRRotatingControl_flingRotationScaling = 8;
        public static final int TTRRotatingControl_flingDurationBaseline = 9;
        public static final int TTRRotatingControl_height = 2;
        public static final int TTRRotatingControl_menuLeftBoundary = 4;
        public static final int TTRRotatingControl_menuRightBoundary = 5;
        public static final int TTRRotatingControl_width = 3;
        public static final int TTRRotatingControl_wheelImage = 0;
        public static final int[] DynamicDialogPreference = {
            0x7f01000d
        };
        public static final int[] TTRImageView = {
            0x7f010012
        };
        public static final int[] TTRNavigationBar = {
            0x7f01000e,     0x7f01000f,     0x7f010010
        };
        public static final int[] TTRRotatingControl = {
            0x7f010000,     0x7f010001,     0x7f010002,     0x7f010003,
            0x7f010004,     0x7f010005,     0x7f010006,     0x7f010007,
            0x7f010008,     0x7f010009
        };
        public static final int[] TTRRotatingControlButton = {
            0x7f01000a,     0x7f01000b,     0x7f01000c
        };
        public static final int[] TTRWebView = {
            0x7f010011
        };
    }
}
