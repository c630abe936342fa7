package app.elvetec;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f060057;
        public static int ic_merge = 0x7f060058;
        public static int ic_notif_monitor = 0x7f060059;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_Elvetec = 0x7f0e002f;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;
        private xml() {}
    }
}
