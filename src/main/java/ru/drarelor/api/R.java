package ru.drarelor.api;

public final class R {
	public static final class drawable {
		public static final int bluetooth = 0x7f02002a;
		public static final int bluetooth_paired = 0x7f02002b;
		public static final int ic_launcher = 0x7f020059;
	}

	public static final class string {
		public static final int nun = 0x7f0d013f;
		public static final int app_name = 0x7f0d0012;
		public static final int shtrih = 0x7f0d0214;
		public static final int device_busy_or_disabled = 0x7f0d00a2;
		public static final int msg_connected = 0x7f0d0108;
		public static final int msg_please_wait = 0x7f0d0120;
		public static final int msg_failed_to_connect_to_pinpad = 0x7f0d0113;
		public static final int no_name = 0x7f0d0137;
		public static final int title_address = 0x7f0d022e;
		public static final int title_bluetooth_disabled = 0x7f0d022f;
		public static final int title_connect = 0x7f0d0230;
		public static final int title_please_wait = 0x7f0d0231;
		public static final int ofd = 0x7f0d0141;
		public static final int atol = 0x7f0d001a;
		public static final int title_warning = 0x7f0d0236;
		public static final int msg_failed_to_connect_to_device_try_again = 0x7f0d0112;
		public static final int title_scan = 0x7f0d0232;
		public static final int title_scanning = 0x7f0d0233;
		public static final int title_select_device = 0x7f0d0234;
		public static final int title_unknown_device = 0x7f0d0235;
	}

	public static final class layout {
		public static final int device_list_box = 0x7f03001c;
		public static final int device_node = 0x7f03001d;
	}

	public static final class style {
		public static final int BgListItem = 0x7f0e0005;
		public static final int WhiteList = 0x7f0e0042;
		public static final int Progress = 0x7f0e0027;
		public static final int BottomPanel = 0x7f0e0007;
		public static final int AppBaseTheme = 0x7f0e0046;
		public static final int PositiveButton = 0x7f0e0026;
		public static final int TextBlack = 0x7f0e002e;
		public static final int TextBlackSmall = 0x7f0e0031;
	}

	public static final class id {
		public static final int devices_list = 0x7f0b0064;
		public static final int icon = 0x7f0b0067;
		public static final int titleView = 0x7f0b0062;
		public static final int address = 0x7f0b0069;
		public static final int name = 0x7f0b0068;
		public static final int progressBar = 0x7f0b004a;
	}
}
