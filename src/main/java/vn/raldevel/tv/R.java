package vn.raldevel.tv;

public final class R {
    public static final class drawable {
        public static final int banner = 0x7f010000;
        public static final int raldevel = 0x7f010001;
    }

    public static final class raw {
        public static final int sakura = 0x7f020000;
    }
}
