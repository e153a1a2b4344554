package ro.lanlalia.rec;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int lanlalia_accessibility_desc = 0x7f11001d;
    }

    public static final class xml {
        private xml() {}

        public static int lanlalia_accessibility = 0x7f140000;
    }

}
