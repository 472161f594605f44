// Stand-in for the platform SDK's miui.external.ApplicationDelegate.
package miui.external;

public class ApplicationDelegate {
    public void onCreate() {
    }
}
