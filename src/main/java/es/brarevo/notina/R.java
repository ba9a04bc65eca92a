package es.brarevo.notina;

public final class R {
	private R() {
	}

	public static final class color {
		private color() {
		}
		public static int black = 2131034145;
		public static int dark_gray = 2131034158;
		public static int light_gray = 2131034207;
		public static int light_yellow = 2131034208;
		public static int pink = 2131034834;
		public static int purple_200 = 2131034843;
		public static int purple_500 = 2131034844;
		public static int purple_700 = 2131034845;
		public static int teal_200 = 2131034858;
		public static int teal_700 = 2131034859;
		public static int white = 2131034862;
	}

	public static final class drawable {
		private drawable() {
		}
		public static int elliptical_button = 2131165319;
		public static int exit_to_app = 2131165320;
		public static int ic_bell = 2131165322;
		public static int ic_launcher_background = 2131165326;
		public static int ic_launcher_foreground = 2131165327;
		public static int ic_male_user = 2131165331;
	}

	public static final class id {
		private id() {
		}
		public static int action_exit = 2131230781;
		public static int main = 2131230960;
		public static int my_elliptical_button = 2131231020;
		public static int tv_subtitle = 2131231194;
		public static int tv_title = 2131231195;
	}

	public static final class layout {
		private layout() {
		}
		public static int activity_main = 2131427356;
	}

	public static final class menu {
		private menu() {
		}
		public static int menu_exit = 2131558400;
	}

	public static final class mipmap {
		private mipmap() {
		}
		public static int ic_launcher = 2131623936;
		public static int ic_launcher_round = 2131623937;
	}

	public static final class string {
		private string() {
		}
		public static int app_name = 2131755036;
		public static int app_notina = 2131755037;
		public static int click_para_enviar = 2131755049;
		public static int menu_exit = 2131755095;
	}

	public static final class style {
		private style() {
		}
		public static int Base_Theme_Notina = 2131820658;
		public static int Theme_Notina = 2131821161;
	}

	public static final class xml {
		private xml() {
		}
		public static int backup_rules = 2131951616;
		public static int data_extraction_rules = 2131951617;
	}
}
