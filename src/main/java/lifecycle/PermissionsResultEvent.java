/*
 * Immutable event holding the arguments of a permissions result. Both arrays are stored as given,
 * not copied, and match each other by index.
 */
package lifecycle;

public class PermissionsResultEvent {
    public final int requestCode;
    public final String[] permissions;
    public final int[] grantResults;

    public PermissionsResultEvent(int requestCode, String[] permissions, int[] grantResults) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }
}
