/*
 * Holds one process-wide login and password in static fields behind a singleton; both stay null
 * until setCredentials runs, and ForecaSession refuses to authenticate while either is null.
 */
package app.settings;

public final class Credentials {

    private static String login;

    private static String password;

    public static final Credentials INSTANCE = new Credentials();

    private Credentials() {
    }

    // base url is not used
    public final void setCredentials(String baseUrl, String login, String password) {
        Credentials.login = login;
        Credentials.password = password;
    }

    public final String getPassword() {
        return password;
    }

    public final String getLogin() {
        return login;
    }
}
