/*
 * Holds one permission name string as a constant.
 */
package org.welnevel.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "org.welnevel.app.permission.C2D_MESSAGE";
    }
}
