/*
 * Holds the package-qualified name of the C2D_MESSAGE permission as a constant.
 */
package pl.net.ixtetro.NativeMedAbbrev;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "pl.net.ixtetro.NativeMedAbbrev.permission.C2D_MESSAGE";

    }
}
