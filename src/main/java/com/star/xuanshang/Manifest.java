/*
 * Holds two permission name strings as constants, so code can refer to them by field instead of by
 * literal.
 */
package com.star.xuanshang;

public final class Manifest {
    public static final class permission {
        public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
        public static final String JPUSH_MESSAGE="com.star.xuanshang.permission.JPUSH_MESSAGE";
    }
}
