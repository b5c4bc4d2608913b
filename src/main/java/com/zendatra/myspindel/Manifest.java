/*
 * Holds the permission name string the app defines for cloud-to-device messages.
 */
package com.zendatra.myspindel;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.zendatra.myspindel.permission.C2D_MESSAGE";
    }
}
