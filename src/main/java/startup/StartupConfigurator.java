package startup;

import android.app.Activity;

import androidx.core.splashscreen.SplashScreen;

/**
 * The launcher's splash screen, on AndroidX core-splashscreen: installed before the activity's
 * super.onCreate, it stays on screen while the given condition holds.
 */
public class StartupConfigurator {

    /**
     * Condition checked on each frame; the splash screen stays while it returns true.
     */
    public interface KeepOnScreenCondition {
        boolean shouldKeepOnScreen();
    }

    private final SplashScreen splashScreen;

    private StartupConfigurator(SplashScreen splashScreen) {
        this.splashScreen = splashScreen;
    }

    public static StartupConfigurator install(Activity activity) {
        return new StartupConfigurator(SplashScreen.installSplashScreen(activity));
    }

    public void keepOnScreenWhile(KeepOnScreenCondition condition) {
        splashScreen.setKeepOnScreenCondition(condition::shouldKeepOnScreen);
    }
}
