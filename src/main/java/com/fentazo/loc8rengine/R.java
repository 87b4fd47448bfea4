package com.fentazo.loc8rengine;

public final class R {

	public static final class layout {
		public static final int nothing = 0x7f030015;
	}

	public static final class string {
		public static final int hello = 0x7f050011;
		public static final int app_name = 0x7f050012;
	}
}
