package com.talletor.nfc;

public final class R {
	private R() {}
	public static final class color {
		private color() {}
		public static int black = 2131034145;
		public static int white = 2131034886;
	}
	public static final class dimen {
		private dimen() {}
		public static int fab_margin = 2131099792;
	}
	public static final class drawable {
		private drawable() {}
		public static int bg_gradient = 2131165306;
		public static int btn_admin = 2131165307;
		public static int btn_admin_small = 2131165308;
		public static int btn_settings = 2131165317;
		public static int grid_lines = 2131165323;
		public static int ic_launcher_background = 2131165334;
		public static int ic_launcher_foreground = 2131165335;
		public static int ic_nfc = 2131165343;
		public static int ic_settings = 2131165345;
		public static int nfc_pulse = 2131165406;
	}
	public static final class id {
		private id() {}
		public static int action_settings = 2131230784;
		public static int btnManualInput = 2131230809;
		public static int btnReset = 2131230810;
		public static int btnSearch = 2131230811;
		public static int btnSettings = 2131230812;
		public static int etPassword = 2131230882;
		public static int etSearchClient = 2131230883;
		public static int etSearchUsername = 2131230884;
		public static int etSsid = 2131230885;
		public static int ivNfcIcon = 2131230930;
		public static int ivQrCode = 2131230931;
		public static int lvHistory = 2131230944;
		public static int lvStatistics = 2131230945;
		public static int lvWifiNetworks = 2131230946;
		public static int nfcPulse = 2131231014;
		public static int normalMode = 2131231018;
		public static int pressureChart = 2131231055;
		public static int progressBar = 2131231056;
		public static int qrMode = 2131231059;
		public static int spPeriod = 2131231105;
		public static int swipeRefresh = 2131231127;
		public static int tvClient = 2131231177;
		public static int tvCompany = 2131231178;
		public static int tvCount = 2131231179;
		public static int tvDriverInfo = 2131231180;
		public static int tvDriverName = 2131231181;
		public static int tvEmpty = 2131231182;
		public static int tvHint = 2131231183;
		public static int tvLastLogin = 2131231184;
		public static int tvQrInfo = 2131231185;
		public static int tvResult = 2131231186;
		public static int tvRole = 2131231187;
		public static int tvStatus = 2131231188;
		public static int tvTitle = 2131231189;
		public static int tvUsername = 2131231190;
	}
	public static final class layout {
		private layout() {}
		public static int activity_access_statistics = 2131427356;
		public static int activity_assign_rfid = 2131427357;
		public static int activity_driver_portal = 2131427358;
		public static int activity_driver_stats = 2131427359;
		public static int activity_main = 2131427360;
		public static int activity_read_card = 2131427361;
		public static int activity_wifi_qr = 2131427362;
		public static int dialog_wifi_credentials = 2131427379;
		public static int item_statistics = 2131427382;
	}
	public static final class menu {
		private menu() {}
		public static int menu_main = 2131558400;
	}
	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher = 2131623936;
		public static int ic_launcher_foreground = 2131623937;
		public static int ic_launcher_round = 2131623938;
	}
	public static final class string {
		private string() {}
		public static int action_settings = 2131820571;
		public static int app_name = 2131820573;
		public static int first_fragment_label = 2131820599;
		public static int lorem_ipsum = 2131820612;
		public static int next = 2131820713;
		public static int previous = 2131820719;
		public static int second_fragment_label = 2131820724;
	}
	public static final class style {
		private style() {}
		public static int Base_Theme_TalletorNfc = 2131886200;
		public static int Theme_TalletorNfc = 2131886709;
	}
	public static final class xml {
		private xml() {}
		public static int backup_rules = 2132017152;
		public static int data_extraction_rules = 2132017153;
	}
}
