package com.sysalio.sma;

/**
 * Wrapper class for Android resources defined in this project.
 */
public final class R {
	/**
	 * Declares string values to be used by the module.
	 */
	public static final class string {
		/** Business network name. */
		public static final int network_business = 2131165363;
		/** Home network name. */
		public static final int network_home = 2131165364;
		/** Login network name. */
		public static final int network_login = 2131165365;
		/** SGate network name. */
		public static final int network_sgate = 2131165366;

		/** App name. */
		public static final int app_name = 2131165242;

		/** Error alert caption. */
		public static final int error = 2131165294;
		/** Slogan. */
		public static final int slogan = 2131165465;
		/** Rolls Royce logo. */
		public static final int rolls_royce_logo = 2131165394;

		/** BMW Group Login image. */
		public static final int bmw_group_login_image = 2131165252;
		/** BMW Group logo. */
		public static final int bmw_group_logo = 2131165253;

		/** Mini logo. */
		public static final int mini_logo = 2131165458;
		/** Roundel URL. */
		public static final int roundel_url = 2131165462;

		public static final int url = 2131165414;
		public static final int username = 2131165415;
		public static final int password = 2131165376;
		public static final int basic_auth = 2131165250;
		public static final int oauth = 2131165370;
		public static final int remain_logged_in = 2131165389;
		public static final int authenticating = 2131165245;
		public static final int auth_type = 2131165244;
		public static final int arguments_auth_type = 2131165243;
		public static final int login = 2131165342;
		public static final int error_message = 2131165295;
		public static final int forgot_password_header = 2131165314;
		public static final int forgot_password_text = 2131165315;
		public static final int bmw_group_lockout = 2131165251;
		public static final int action_settings = 2131165240;
		public static final int custom_image = 2131165275;
		public static final int custom_color = 2131165274;
		public static final int context = 2131165269;
		public static final int language_enGB = 2131165337;
		public static final int language_deDE = 2131165336;
		/** Password reset address (settings.xml). */
		public static final int settings_password_reset_url = 2131165466;

		public static final int country_en = 2131165272;
		public static final int country_de = 2131165271;
		public static final int deutsch = 2131165280;
		public static final int country_gb = 2131165273;
		public static final int deutschland = 2131165281;
		public static final int arguments_network_context = 2131165433;
		public static final int bmw = 2131165434;

		public static final int brand = 2131165254;
		public static final int home_network = 2131165321;
		public static final int default_business_network = 2131165278;
		public static final int business_network = 2131165255;

		public static final int ok = 2131165371;
		public static final int cancel = 2131165258;
		public static final int submit = 2131165408;
		public static final int modules_url = 2131165459;

		public static final int sgate = 2131165396;
		public static final int build_log = 2131165436;

		public static final int privateEmail = 2131165382;
		public static final int private_email_address = 2131165383;
		public static final int save_email_address_text = 2131165463;
		public static final int save_password_text = 2131165464;

	}

	public static final class raw {
		/** The module's locales file. */
		public static final int locales = 2131099659;
	}

	public static final class id {
		public static final int action_settings = 2131624339;
	}

	public static final class menu {
		public static final int authenticate = 2131689472;
	}

	public static final class bool {
		public static final int isTablet = 2131427329;
	}

	public static final class dimen {

		public static final int EditText_Height = 2131296502;
		public static final int activity_horizontal_margin = 2131296560;
		public static final int activity_vertical_margin = 2131296561;

		public static final int square_margin = 2131296441;
		public static final int square_size = 2131296442;
		public static final int specialMargin = 2131296440;
		public static final int moduleTextSize = 2131296434;
		public static final int textSize = 2131296819;
		public static final int textSize_12 = 2131296820;
		public static final int textSize_14 = 2131296821;
		public static final int textSize_16 = 2131296822;
		public static final int leftMargin = 2131296408;
		public static final int bottomMargin = 2131296406;
		public static final int headingPadding = 2131296407;
		public static final int subheadingTopMargin = 2131296443;

		public static final int topMargin = 2131296444;

		public static final int textbox1height = 2131296827;
		public static final int textbox2height = 2131296828;
		public static final int marginAboveClaim = 2131296409;
		public static final int buttonPadding_50 = 2131296574;
		public static final int button_height = 2131296576;
		public static final int footMarginBottom = 2131296458;
		public static final int margin_5 = 2131296714;
		public static final int margin_10 = 2131296712;
		public static final int margin_20 = 2131296713;
		public static final int layout_width_land = 2131296687;
		public static final int layout_width = 2131296686;
		public static final int bmw_group_checkbox_land_xxhdpi = 2131296569;

		/* Forgot password */
		public static final int forgot_password_width = 2131296339;
		public static final int forgot_password_height = 2131296338;

		public static final int bmw_group_layout_parent_margin_top = 2131296267;
		public static final int bmw_group_layout_logos_margin_bottom = 2131296349;
		public static final int bmw_group_password_margin_top = 2131296405;
		public static final int bmw_group_margin_top_header = 2131296271;
		public static final int bmw_group_margin_top_edit_text = 2131296270;
		public static final int bmw_group_network_context_margin_left = 2131296570;
		public static final int bmw_group_network_context_margin_bottom = 2131296401;
		public static final int bmw_group_network_context_padding_left = 2131296402;
		public static final int bmw_group_network_context_padding_right = 2131296403;
		public static final int bmw_group_network_context_padding_top = 2131296404;
		public static final int bmw_group_login_text_size = 2131296269;
		public static final int bmw_group_layout_tab_margin_top = 2131296400;
		public static final int bmw_group_layout_tab_margin_bottom = 2131296399;
		public static final int bmw_group_relative_layout_images_marginBottom = 2131296272;
		public static final int bmw_group_login_text_margin_left = 2131296268;
		public static final int bmw_group_text_network_context = 2131296274;
		public static final int bmw_group_forgot_password_icon_padding_bottom = 2131296265;
		public static final int bmw_group_forgot_password_icon_width = 2131296266;
		public static final int bmw_group_forgot_password_icon_height = 2131296264;
		public static final int bmw_group_edit_text_layout_padding_top = 2131296397;
		public static final int bmw_group_email_margin_top = 2131296348;
		public static final int bmw_group_email_margin_left = 2131296398;
		public static final int bmw_group_edit_text_margin_right = 2131296347;
		public static final int bmw_group_logo_margin_left = 2131296448;
		public static final int bmw_group_text_size_xlarge = 2131296449;
		public static final int padding_bottom_medium = 2131296450;
		public static final int padding_right_xxlarge = 2131296451;
		public static final int margin_left_large = 2131296277;
		public static final int padding_top_large = 2131296286;
		public static final int margin_top_large = 2131296715;
		public static final int bmw_group_checkbox_credentials_margin_left = 2131296446;
		public static final int bmw_group_checkbox_credentials_padding_left = 2131296447;
		public static final int bmw_group_checkbox_credentials_drawable_padding = 2131296445;
		public static final int bmw_group_checkbox_padding = 2131296263;
		public static final int bmw_group_checkbox_margin_top = 2131296262;
		public static final int bmw_group_checkbox_margin_right = 2131296261;
		public static final int bmw_group_checkbox_margin_left = 2131296260;
		public static final int padding_top_small = 2131296287;
		public static final int padding_left_large = 2131296282;
		public static final int margin_bottom_small = 2131296494;
		public static final int bmw_group_login_button_margin_left = 2131296351;
		public static final int bmw_group_edit_text_email_address_margin_top = 2131296492;
		public static final int bmw_group_button_login_width = 2131296472;
		public static final int bmw_group_forgot_password_margin_right = 2131296473;
		public static final int bmw_group_forgot_password_padding_bottom = 2131296474;
		public static final int padding_left_medium = 2131296283;
		public static final int padding_left_small = 2131296486;
		public static final int padding_top_medium = 2131296487;
		public static final int bmw_group_lockout_icon_margin_right = 2131296475;
		public static final int bmw_group_relative_layout_password_marginTop = 2131296273;
		public static final int bmw_group_button_login_height = 2131296471;
		public static final int padding_right_xxxlarge = 2131296469;
		public static final int rolls_royce_image_forgot_password_margin_right = 2131296293;
		public static final int rolls_royce_image_forgot_password_padding_bottom = 2131296294;
		public static final int rolls_royce_image_forgot_password_size = 2131296295;
		public static final int padding_top_xxlarge = 2131296762;
		public static final int rolls_royce_checkbox_logged_in_drawable_padding = 2131296288;
		public static final int rolls_royce_checkbox_logged_in_margin_top = 2131296289;
		public static final int rolls_royce_logo_layout_height = 2131296304;
		public static final int rolls_royce_logo_margin_bottom = 2131296305;
		public static final int rolls_royce_logo_margin_right = 2131296306;
		public static final int rolls_royce_logo_margin_top = 2131296307;
		public static final int rolls_royce_network_context_margin_top = 2131296308;
		public static final int rolls_royce_network_context_text_size = 2131296309;
		public static final int rolls_royce_relative_layout_password_margin_top = 2131296310;
		public static final int padding_top = 2131296285;
		public static final int rolls_royce_checkbox_drawable_padding = 2131296500;
		public static final int rolls_royce_checkbox_margin_top = 2131296501;
		public static final int margin_left_medium = 2131296477;
		public static final int rolls_royce_image_layout_height = 2131296437;
		public static final int mini_text_size_small = 2131296428;
		public static final int rolls_royce_network_context_margin_bottom = 2131296439;
		public static final int rolls_royce_login_text_margin_bottom = 2131296438;
		public static final int mini_margin_bottom = 2131296468;
		public static final int bmw_group_layout_parent_margin_bottom = 2131296493;
		public static final int mini_edittext_password_margin_top = 2131296481;
		public static final int bmw_group_forgot_password_icon_margin_right = 2131296457;
		public static final int rolls_royce_login_text_text_size = 2131296454;
		public static final int padding_right_xxlarge_landscape = 2131296284;
		public static final int rolls_royce_image_layout_width = 2131296299;
		public static final int padding_bottom_xlarge = 2131296761;
		public static final int mini_linear_layout_email_password_margin_left = 2131296418;
		public static final int mini_linear_layout_email_password_margin_right = 2131296419;
		public static final int rolls_royce_forgot_password_margin_top = 2131296333;
		public static final int mini_forgot_password_text_size = 2131296466;
		public static final int mini_forgot_password_margin_left = 2131296460;
		public static final int mini_forgot_password_margin_right = 2131296461;
		public static final int mini_forgot_password_margin_top = 2131296462;
		public static final int mini_forgot_password_margin_top_large = 2131296463;
		public static final int mini_forgor_password_text_size = 2131296459;
		public static final int mini_forgot_password_padding_top = 2131296464;
		public static final int mini_forgot_password_spacing_extra = 2131296465;
		public static final int mini_forgot_password_text_size_large = 2131296467;
		public static final int mini_login_button_text_size = 2131296423;
		public static final int mini_login_button_margin_bottom = 2131296420;
		public static final int mini_content_layout_margin_left = 2131296362;
		public static final int mini_login_button_margin_left = 2131296421;
		public static final int mini_content_layout_margin_right = 2131296363;
		public static final int mini_content_layout_margin_top = 2131296364;
		public static final int mini_content_layout_width = 2131296365;
		public static final int mini_login_button_margin_right = 2131296422;
		public static final int mini_layout_width_small = 2131296315;
		public static final int mini_margin_bottom_image = 2131296317;
		public static final int mini_margin_left = 2131296318;
		public static final int mini_margin_left_large = 2131296319;
		public static final int mini_margin_left_small = 2131296320;
		public static final int mini_margin_right = 2131296321;
		public static final int mini_margin_right_small = 2131296322;
		public static final int mini_margin_top = 2131296323;
		public static final int mini_margin_top_large = 2131296324;
		public static final int mini_margin_top_small = 2131296325;
		public static final int mini_textview_network_context_margin_left = 2131296431;
		public static final int mini_textview_network_context_margin_top = 2131296432;
		public static final int mini_textview_network_context_text_size = 2131296433;
		public static final int mini_network_context_text_size = 2131296326;
		public static final int mini_padding_bottom_large = 2131296327;
		public static final int mini_padding_bottom_medium = 2131296328;
		public static final int mini_padding_top_medium = 2131296329;
		public static final int mini_relative_layout_margin_top = 2131296330;
		public static final int mini_forgot_password_lineSpacingExtra = 2131296497;
		public static final int rolls_royce_login_button_margin_top = 2131296383;
		public static final int mini_linear_layout_email_password_margin_bottom = 2131296417;
		public static final int mini_imageview_logo_layout_padding_left = 2131296371;
		public static final int mini_padding_bottom_login = 2131296425;
		public static final int mini_padding_top_login = 2131296426;
		public static final int rolls_royce_checkbox_logged_in_padding_left = 2131296378;
		public static final int mini_forgot_password_padding_bottom_medium = 2131296498;
		public static final int mini_textview_login_margin_left = 2131296377;
		public static final int mini_textview_login_text_size = 2131296430;
		public static final int mini_textview_login_drawable_padding = 2131296429;
		public static final int mini_imageview_logo_layout_height = 2131296368;
		public static final int mini_email_password_text_size = 2131296366;
		public static final int mini_layout_parent_width = 2131296373;
		public static final int mini_linear_layout_border_margin_top = 2131296374;
		public static final int mini_linear_layout_margin_top = 2131296482;
		public static final int mini_linear_layout_margin_top_negative = 2131296483;
		public static final int mini_image_forgot_password_size = 2131296367;
		public static final int mini_imageview_logo_margin_bottom = 2131296413;
		public static final int mini_imageview_logo_margin_right = 2131296414;
		public static final int mini_imageview_margin_bottom = 2131296416;
		public static final int mini_imageview_logo_layout_width = 2131296412;
		public static final int mini_checkbox_margin_right = 2131296312;
		public static final int mini_checkbox_padding = 2131296313;
		public static final int mini_checkbox_padding_left = 2131296411;
		public static final int mini_checkbox_margin_top = 2131296410;

		public static final int mini_drawable_padding = 2131296314;
		public static final int mini_layout_parent_margin_top = 2131296372;
		public static final int mini_checkbox_text_size = 2131296361;
		public static final int mini_login_text_size = 2131296316;

		public static final int mini_margin_top_xlarge = 2131296376;
		public static final int margin_left = 2131296354;
		public static final int rolls_royce_checkbox_logged_in_text_size = 2131296379;
		public static final int mini_linear_layout_border_padding_bottom = 2131296375;
		public static final int mini_margin_bottom_medium = 2131296424;
		public static final int rolls_royce_edittext_email_margin_top = 2131296380;
		public static final int rolls_royce_edittext_email_text_size = 2131296381;
		public static final int rolls_royce_edittext_password_text_size = 2131296382;
		public static final int rolls_royce_login_button_text_size = 2131296384;
		public static final int margin_left_small = 2131296278;
		public static final int rolls_royce_login_margin_top = 2131296489;
		public static final int rolls_royce_content_layout_height = 2131296435;

		public static final int bmw_group_button_login_margin_left = 2131296490;
		public static final int bmw_group_button_login_margin_right = 2131296491;
		public static final int bmw_group_edit_text_email_address_margin_right = 2131296455;
		public static final int bmw_group_edit_text_password_margin_right = 2131296456;
		public static final int bmw_group_login_button_margin_bottom = 2131296350;
		public static final int bmw_group_login_button_padding_top = 2131296352;
		public static final int bmw_group_login_text_padding_left = 2131296353;
		public static final int bmw_group_text_login = 2131296571;
		public static final int bmw_group_text_size_large = 2131296572;
		public static final int bmwg_textmargin_top = 2131296573;
		public static final int margin_bottom = 2131296275;
		public static final int margin_bottom_medium = 2131296276;
		public static final int margin_bottom_relative_layout_logo = 2131296476;
		public static final int margin_right = 2131296355;
		public static final int margin_right_large = 2131296279;
		public static final int margin_right_medium = 2131296478;
		public static final int margin_top = 2131296479;
		public static final int margin_top_relative_layout_password = 2131296480;
		public static final int margin_top_small = 2131296280;
		public static final int margin_top_xlarge = 2131296716;
		public static final int margin_top_xsmall = 2131296717;
		public static final int mini_button_login_margin_bottom = 2131296356;
		public static final int mini_button_login_margin_left = 2131296357;
		public static final int mini_button_login_margin_right = 2131296358;
		public static final int mini_button_login_padding_bottom = 2131296359;
		public static final int mini_button_login_padding_left = 2131296495;
		public static final int mini_button_login_padding_top = 2131296360;
		public static final int mini_button_login_text_size = 2131296496;
		public static final int mini_checkbox_margin_left = 2131296311;
		public static final int mini_forgot_password_padding_top_medium = 2131296499;
		public static final int mini_imageview_logo_layout_margin_bottom = 2131296369;
		public static final int mini_imageview_logo_layout_margin_top = 2131296370;
		public static final int mini_imageview_logo_margin_top = 2131296415;
		public static final int mini_text_size = 2131296427;
		public static final int padding_bottom_small = 2131296484;
		public static final int padding_bottom_xxxlarge = 2131296485;
		public static final int padding_left = 2131296281;
		public static final int padding_top_login_sysalio = 2131296452;
		public static final int rolls_royce_checkbox_text_size = 2131296331;
		public static final int rolls_royce_content_layout_margin_bottom = 2131296488;
		public static final int rolls_royce_content_layout_margin_left = 2131296436;
		public static final int rolls_royce_content_layout_margin_right = 2131296290;
		public static final int rolls_royce_content_layout_margin_top = 2131296291;
		public static final int rolls_royce_content_layout_width = 2131296292;
		public static final int rolls_royce_forgot_password_margin_left = 2131296332;
		public static final int rolls_royce_image_forgot_password_margin_bottom = 2131296453;
		public static final int rolls_royce_image_layout_margin_left = 2131296296;
		public static final int rolls_royce_image_layout_margin_right = 2131296297;
		public static final int rolls_royce_image_layout_margin_top = 2131296298;
		public static final int rolls_royce_login_button_padding_bottom = 2131296300;
		public static final int rolls_royce_login_button_padding_top = 2131296301;
		public static final int rolls_royce_login_text_margin_top = 2131296302;
		public static final int rolls_royce_login_text_size = 2131296303;
		public static final int rolls_royce_margin_bottom_content_layout = 2131296790;
	}

	public static final class color {
		public static final int mini_red = 2131558559;
		public static final int mini_grey = 2131558558;
		
		public static final int Background_cancel = 2131558400;
		public static final int Background_login = 2131558401;
		public static final int highlight_cancel = 2131558529;
		public static final int highlight_login = 2131558530;
		public static final int highlight_submit = 2131558531;
		public static final int white_bkg = 2131558608;
		public static final int gray_bkg = 2131558528;

		public static final int rolls_royce_accent = 2131558576;
		public static final int rolls_royce_accent_highlight = 2131558577;
		public static final int rolls_royce_background_dark = 2131558578;
		public static final int rolls_royce_background_light = 2131558579;
		public static final int rolls_royce_border = 2131558580;
		public static final int rolls_royce_content_layout_white = 2131558581;
		public static final int rolls_royce_design_sapphire = 2131558583;
		public static final int rolls_royce_design_amethyst = 2131558582;
		public static final int rolls_royce_design_titanium = 2131558584;
		public static final int rolls_royce_icon = 2131558585;
		public static final int rolls_royce_status_error = 2131558586;
		public static final int rolls_royce_status_error_highlight = 2131558587;
		public static final int rolls_royce_status_neutral = 2131558588;
		public static final int rolls_royce_status_success = 2131558589;
		public static final int rolls_royce_text_body_dark = 2131558590;
		public static final int rolls_royce_text_body_white = 2131558591;
		public static final int rolls_royce_text_detail_dark = 2131558592;
		public static final int rolls_royce_text_detail_white = 2131558593;
		public static final int rolls_royce_text_headline_dark = 2131558594;
		public static final int rolls_royce_text_headline_white = 2131558595;
		public static final int bmw_group_accent = 2131558419;
		public static final int bmw_group_accent_disabled = 2131558420;
		public static final int bmw_group_accent_disabled_dimmed = 2131558421;
		public static final int bmw_group_accent_disabled_highlight = 2131558422;
		public static final int bmw_group_accent_highlight = 2131558423;
		public static final int bmw_group_background_dark = 2131558424;
		public static final int bmw_group_background_light = 2131558425;
		public static final int bmw_group_background_mid = 2131558426;
		public static final int bmw_group_background_primary = 2131558427;
		public static final int bmw_group_grey = 2131558429;
		public static final int bmw_group_icon = 2131558430;
		public static final int bmw_group_main = 2131558431;
		public static final int bmw_group_status_error = 2131558432;
		public static final int bmw_group_status_error_highlight = 2131558433;
		public static final int bmw_group_status_neutral = 2131558434;
		public static final int bmw_group_status_success = 2131558435;
		public static final int bmw_group_text_body = 2131558436;
		public static final int bmw_group_text_detail = 2131558437;
		public static final int bmw_group_text_headline = 2131558438;
		public static final int bmw_accent = 2131558412;
		public static final int bmw_accent_disabled = 2131558413;
		public static final int bmw_accent_disabled_border = 2131558414;
		public static final int bmw_accent_disabled_dimmed = 2131558415;
		public static final int bmw_accent_disabled_highlight = 2131558416;
		public static final int bmw_accent_highlight = 2131558417;
		public static final int bmw_background_primary = 2131558418;
		public static final int bmw_group_black_background = 2131558428;
	
		public static final int bmw_icon_dark = 2131558439;
		public static final int bmw_icon_grey = 2131558440;
		public static final int bmw_main = 2131558441;
		public static final int bmw_status_error = 2131558442;
		public static final int bmw_status_error_highlight = 2131558443;
		public static final int bmw_status_neutral = 2131558444;
		public static final int bmw_status_success = 2131558445;
		public static final int bmw_text_body = 2131558446;
		public static final int bmw_text_detail_copy = 2131558447;
		public static final int bmw_text_headline_dark = 2131558448;

		public static final int bmw_text_headline_grey = 2131558449;
		public static final int bmw_text_headline_white = 2131558450;
		
	}
	
	public static final class attr {
		/** Page headline attribute. */
		public static final int heading = 2130772214;
		/** Module headline attribute. */
		public static final int subheading = 2130772215;
		/** Image source URL. */
		public static final int url = 2130772216;
		/** Slogan text. */
		public static final int slogan = 2130772217;
		/** Background image orientation. */
		public static final int orientation = 2130772218;
		/** Use gray/white background. */
		public static final int grayBackground = 2130772219;
		/** Use black/white roundel. */
		public static final int blackNWhiteRoundel = 2130772220;

		public static final int heightIn_mm = 2130772221;
		
	}
	
	/**
	 * Declares styleable values (arrays of attributes) to be used by the module.
	 */
	public static final class styleable {

		/**
		 * Custom BMW SMA Modules attributes
		 */
		public static final int[] BmwModules = {2130772214, 2130772215, 2130772216, 2130772217, 2130772218,
				2130772219, 2130772220, 2130772221};

		public static final int BmwModules_heading = 0;
		public static final int BmwModules_subheading = 1;
		public static final int BmwModules_url = 2;
		public static final int BmwModules_slogan = 3;
		public static final int BmwModules_orientation = 4;
		public static final int BmwModules_grayBackground = 5;
		public static final int BmwModules_blackNWhiteRoundel = 6;
		public static final int BmwModules_heightIn_mm = 7;
	}
}
