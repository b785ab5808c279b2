package androidx.cardview;

public final class R {

    public static final class styleable {

        public static final int[] CardView;
        public static final int CardView_android_minHeight;
        public static final int CardView_android_minWidth;
        public static final int CardView_cardBackgroundColor;
        public static final int CardView_cardCornerRadius;
        public static final int CardView_cardElevation;
        public static final int CardView_cardMaxElevation;
        public static final int CardView_cardPreventCornerOverlap;
        public static final int CardView_cardUseCompatPadding;
        public static final int CardView_contentPadding;
        public static final int CardView_contentPaddingBottom;
        public static final int CardView_contentPaddingLeft;
        public static final int CardView_contentPaddingRight;
        public static final int CardView_contentPaddingTop;

        private styleable() {
        }

        static {
            CardView_android_minHeight = 1;
            CardView_android_minWidth = 0;
            CardView_cardBackgroundColor = 2;
            CardView_cardCornerRadius = 3;
            CardView_cardElevation = 4;
            CardView_cardMaxElevation = 5;
            CardView_cardPreventCornerOverlap = 6;
            CardView_cardUseCompatPadding = 7;
            CardView_contentPadding = 8;
            CardView_contentPaddingBottom = 9;
            CardView_contentPaddingLeft = 10;
            CardView_contentPaddingRight = 11;
            CardView_contentPaddingTop = 12;
            CardView = new int[] {16843071, 16843072, R.attr.cardBackgroundColor, R.attr.cardCornerRadius, R.attr.cardElevation, R.attr.cardMaxElevation, R.attr.cardPreventCornerOverlap, R.attr.cardUseCompatPadding, R.attr.contentPadding, R.attr.contentPaddingBottom, R.attr.contentPaddingLeft, R.attr.contentPaddingRight, R.attr.contentPaddingTop};
        }
    }

    public static final class style {

        public static final int Base_CardView =   2131820559;
        public static final int CardView =        2131820772;
        public static final int CardView_Dark =   2131820773;
        public static final int CardView_Light =  2131820774;

        private style() {
        }
    }

    public static final class attr {

        public static final int cardBackgroundColor =      2130968699;
        public static final int cardCornerRadius =         2130968700;
        public static final int cardElevation =            2130968701;
        public static final int cardMaxElevation =         2130968703;
        public static final int cardPreventCornerOverlap = 2130968704;
        public static final int cardUseCompatPadding =     2130968705;
        public static final int cardViewStyle =            2130968706;
        public static final int contentPadding =           2130968799;
        public static final int contentPaddingBottom =     2130968800;
        public static final int contentPaddingLeft =       2130968802;
        public static final int contentPaddingRight =      2130968803;
        public static final int contentPaddingTop =        2130968805;

        private attr() {
        }
    }

    public static final class color {

        public static final int cardview_dark_background =    2131099693;
        public static final int cardview_light_background =   2131099694;
        public static final int cardview_shadow_end_color =   2131099695;
        public static final int cardview_shadow_start_color = 2131099696;

        private color() {
        }
    }

    public static final class dimen {

        public static final int cardview_compat_inset_shadow =  2131165266;
        public static final int cardview_default_elevation =    2131165267;
        public static final int cardview_default_radius =       2131165268;

        private dimen() {
        }
    }

    private R() {
    }
}
