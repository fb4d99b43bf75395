/*
 * Holds integer ids for string resources as static final fields of the nested StringIds class;
 * nothing here is instantiated or changed at run time.
 */
package org.welvidex.gsm.resource;

/**
 * String resource ids used by Google Play services.
 */
public final class ResourceIds {
	public static final class StringIds {
		public static final int common_google_play_services_install_title = 2131296265;
		public static final int common_google_play_services_install_text = 2131296264;
		public static final int common_google_play_services_install_button = 2131296263;
		public static final int common_google_play_services_update_title = 2131296272;
		public static final int common_google_play_services_update_text = 2131296271;
		public static final int common_google_play_services_update_button = 2131296270;
		public static final int common_google_play_services_unsupported_text = 2131296269;
		public static final int common_google_play_services_enable_title = 2131296262;
		public static final int common_google_play_services_enable_text = 2131296261;
		public static final int common_google_play_services_enable_button = 2131296260;
		public static final int common_google_play_services_unknown_issue = 2131296268;
		public static final int common_signin_button_text = 2131296276;
		public static final int common_signin_button_text_long = 2131296277;
		public static final int common_google_play_services_updating_text = 2131296273;
		/**
		 * Declared without a value, so Java requires the static block below to assign it exactly
		 * once before class initialization ends.
		 */
		public static final int sign_in_other_error;
		public static final int status_bar_notification_info_overflow = 2131296289;
		public static final int common_open_on_phone = 2131296275;
		public static final int common_google_play_services_wear_update_text = 2131296274;
		public static final int common_google_play_services_notification_channel_name = 2131296266;
		public static final int common_google_play_services_notification_ticker = 2131296267;

		static {
			// Assigning here rather than in the declaration keeps this field from being a constant
			// expression, so code using it reads the value from this class at run time instead of
			// having the number copied in at compile time.
			sign_in_other_error = 2131296288;
		}
	}

}
