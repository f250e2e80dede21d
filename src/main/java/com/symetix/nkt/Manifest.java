/*
 * Holds the app's permission name for cloud-to-device messages.
 */
package com.symetix.nkt;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.symetix.nkt.gcm.permission.C2D_MESSAGE";
    }
}
