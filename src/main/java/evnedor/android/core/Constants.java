package evnedor.android.core;

public class Constants {
    /**
     * Selects which servers AppVersion.getWebServer returns, unless the system property overrides
     * them.
     */
    public static final AppVersion APP_VERSION = AppVersion.PRODUCAO;

    public static AppVersion getAppVersion() {
        return APP_VERSION;
    }
}
