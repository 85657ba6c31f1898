package com.pellera;

public final class R {
    public static final class array {
        public static final int types_arrays=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int favicon=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int logo=0x7f020002;
        public static final int tw_8=0x7f020003;
    }
    public static final class id {
        public static final int Caption=0x7f060001;
        public static final int ImageView01=0x7f060007;
        public static final int Upload=0x7f060006;
        public static final int gps=0x7f060003;
        public static final int imageView1=0x7f060000;
        public static final int password=0x7f060005;
        public static final int progressBar1=0x7f060008;
        public static final int pseudo=0x7f060004;
        public static final int textView1=0x7f060009;
        public static final int type=0x7f060002;
    }
    public static final class layout {
        public static final int imageupload=0x7f030000;
        public static final int main=0x7f030001;
        public static final int wait=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int commentaire=0x7f040002;
        public static final int hello=0x7f040000;
        public static final int manuel=0x7f040004;
        public static final int publier_gps=0x7f040005;
        public static final int wait=0x7f040003;
    }
}
