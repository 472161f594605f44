// Stand-in for the platform SDK's miui.external.Application: creates the delegate and runs it.
package miui.external;

public abstract class Application extends android.app.Application {
    public abstract ApplicationDelegate onCreateApplicationDelegate();

    @Override
    public void onCreate() {
        super.onCreate();
        onCreateApplicationDelegate().onCreate();
    }
}
