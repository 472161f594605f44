// Stand-in for the platform SDK's miui.os.Build: this is no CTS build unless a test says so.
package miui.os;

public class Build {
    public static boolean IS_CTS_BUILD = false;
}
