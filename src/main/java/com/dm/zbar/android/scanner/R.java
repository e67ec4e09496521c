package com.dm.zbar.android.scanner;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020090;
        public static final int scanned_text=0x7f0200df;
        public static final int scanner_box=0x7f0200e0;
    }
    public static final class id {
        public static final int frame=0x7f0a0062;
    }
    public static final class layout {
        public static final int camera_layout=0x7f03000e;
    }
    public static final class string {
        public static final int app_name=0x7f060004;
    }
}
