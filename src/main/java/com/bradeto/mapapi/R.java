package com.bradeto.mapapi;

/**
 * Resource ids of the library; BradetoErrors looks up the string ids by name
 *
 */
public final class R 
{
	public static final class drawable {
		
		public static final int jump_icon = 0x7f020036;

		public static final int more_icon = 0x7f02005f;

		public static final int popup_arrow_bottom_center = 0x7f020065;
		
		public static final int popup_background = 0x7f020066;
	}
	
		public static final class string {
		public static final int fatal_error_msg = 0x7f050010;

		public static final int community_map_parsing_error = 0x7f050006;

		public static final int detail_parsing_error = 0x7f05000b;

		public static final int drawing_directory_parsing_error = 0x7f05000a;

		public static final int drawing_entity_parsing_error = 0x7f050009;

		public static final int drawing_level_parsing_error = 0x7f050007;

		public static final int failed_request = 0x7f050004;
		
		/**
		 * Title of the alert dialogs shown by BradetoErrors
		 */
		public static final int mic_lib_name = 0x7f050000;

		public static final int not_authorized = 0x7f050005;

		public static final int invalid_session_key_error = 0x7f050003;

		public static final int invalid_url = 0x7f05000e;

		public static final int level_geometry_parsing_error = 0x7f050008;

		public static final int repeat_failed_request = 0x7f05000d;

		public static final int response_format_error = 0x7f05000f;

		public static final int session_error = 0x7f050002;

		public static final int theme_parsing_error = 0x7f05000c;

		public static final int unknown_error = 0x7f050001;
	}

}
