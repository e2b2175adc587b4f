/*
 * One process-wide instance holds the base URL. The weather script URL (base plus /weather) and
 * the landscape server URL (base plus /landscape) are derived from it on each call.
 * locationServerUrl starts equal to the base URL and is public, so it can be changed on its own;
 * setServerUrl() sets both again.
 */
package yo.lib.model.server;

import app.core.ParamMap;

/**
 * The weather server, reached at the base URL it is instantiated with, and the location server.
 * Every weather request carries the params.
 */
public final class YoServer {
    private static YoServer instance;

    public int version;
    public String locationServerUrl;
    private String url;
    /**
     * Final, so getParams() hands out the same map for the server's whole life and callers fill it
     * in place.
     */
    private final ParamMap params = new ParamMap();

    private YoServer(String url) {
        this.url = url;
        this.locationServerUrl = url;
    }

    public static void instantiate(String url) {
        instance = new YoServer(url);
    }

    /**
     * Null until instantiate() is called.
     */
    public static YoServer geti() {
        return instance;
    }

    public String getServerUrl() {
        return url;
    }

    /**
     * The server-URL setting changed: the weather and the location server are reached there from
     * now on.
     */
    public void setServerUrl(String url) {
        this.url = url;
        this.locationServerUrl = url;
    }

    public ParamMap getParams() {
        return params;
    }

    public String getServerScriptUrl() {
        return url + "/weather";
    }

    public String getLandscapeServerUrl() {
        return url + "/landscape";
    }

    /**
     * The location request's URL up to its first parameter, for the caller to append more.
     */
    public StringBuilder formatBaseUrlForWorldRequest() {
        // A new builder is made on each call, so what a caller appends never leaks into later
        // calls; callers add further parameters with &.
        return new StringBuilder(locationServerUrl).append("/location?request=world");
    }
}
