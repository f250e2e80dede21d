package jnitest.symetix.com.jniziplib;

public final class R {

    public static final class string {

        /**
         * 库名
         */
        public static final int app_name=0x7f060041;
    }
}
