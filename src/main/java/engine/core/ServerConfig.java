/*
 * One process-wide instance holds the engine's server settings; storeUrl is null until something
 * assigns it.
 */
package engine.core;

/**
 * Server addresses the engine's screens link to; storeUrl is the app's page in its store.
 */
public final class ServerConfig {
    private static final ServerConfig instance = new ServerConfig();

    public String storeUrl;

    private ServerConfig() {
    }

    public static ServerConfig getInstance() {
        return instance;
    }
}
