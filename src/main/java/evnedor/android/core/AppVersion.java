package evnedor.android.core;

import evnedor.commons.core.enums.Skin;

public enum AppVersion {
    DEBUG("https://debug.clipescola.invalid/", "https://debug.clipcampus.invalid/"),
    PRODUCAO("https://clipescola.invalid/", "https://clipcampus.invalid/");

    private static final String WEB_SERVER_PROPERTY = "evnedor.web_server";

    private final String webServerEscola;
    private final String webServerCampus;

    AppVersion(String webServerEscola, String webServerCampus) {
        this.webServerEscola = webServerEscola;
        this.webServerCampus = webServerCampus;
    }

    public String getWebServer(Skin skin) {
        // A non-blank system property overrides the server for every skin and version.
        String webServer = System.getProperty(WEB_SERVER_PROPERTY);
        if (webServer == null || webServer.trim().isEmpty()) {
            // A null skin, or any base other than CLIP_CAMPUS, uses the escola server.
            webServer = skin != null && skin.getBase() == Skin.CLIP_CAMPUS ? webServerCampus : webServerEscola;
        }
        webServer = webServer.trim();
        // The result always ends with exactly one added slash when it has none.
        return webServer.endsWith("/") ? webServer : webServer + "/";
    }
}
