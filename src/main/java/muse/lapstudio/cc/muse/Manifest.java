/*
 * Exposes one permission name as a string constant under Manifest.permission.
 */
package muse.lapstudio.cc.muse;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "cc.lapstudio.muselite.permission.C2D_MESSAGE";
    }
}
