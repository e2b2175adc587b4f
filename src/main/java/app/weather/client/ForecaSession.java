/*
 * Keeps one Foreca bearer token and uses it for capability and tile requests, logging in again
 * with the stored credentials whenever the token is missing or has outlived its lifetime.
 * Authentication runs through the synchronized ensureAuthenticated, while token checks and
 * requests read the shared auth field without a lock and copy it to a local first. The public
 * methods log most failures and turn them into null or false; a serialization error is rethrown
 * instead when crashlyticsEnabled is set.
 */
package app.weather.client;

import java.io.IOException;
import java.util.Collections;

import kotlinx.serialization.SerializationException;

import rs.weather.radar.foreca.model.AuthenticationData;
import rs.weather.radar.foreca.model.CapabilitiesData;

import app.settings.Credentials;
import app.tiles.tasks.ThreadLocalHolder;
import support.core.AnalyticsTracker;
import support.core.DebugFlags;
import support.core.Environment2;
import support.core.Logger;
import s.a.i0.time.CalendarWrapper;
import s.a.i0.time.DateTimeFactory;

public final class ForecaSession {

    private static final String TAG = "YoRadar::ForecaWebClient";

    // mutable state
    private AuthenticationData auth;

    private final ForecaWebClient webClient;

    public ForecaSession(ForecaWebClient webClient) {
        this.webClient = webClient;
    }

    private boolean isAuthValid() {
        AuthenticationData authValue = auth;
        if (authValue != null) {
            long now = Environment2.currentTimeMillis();
            // Integer division truncates to whole seconds: with expiresIn 3600, 3599.9 s elapsed
            // gives 3599 and passes, while 3600.0 s gives 3600 and fails.
            long diffSeconds = (now - authValue.timestamp) / 1000L;

            return diffSeconds < authValue.expiresIn;
        }
        return false;
    }

    private CapabilitiesData fetchCapabilities() throws IOException {
        // A missing or expired token triggers authentication here.
        if (!isAuthValid() && !ensureAuthenticated()) {  // if cannot authorize - return
            return null;
        }

        // Read once into a local so that a concurrent authorize(), which sets auth to null before
        // logging in, cannot clear it between the null check and the header read.
        AuthenticationData authValue = auth;
        if (authValue != null) {
            String authHeader = authValue.authHeaderValue;
            if (authHeader != null) {
                CapabilitiesData caps = webClient.getCapabilities(authHeader);
                logAction("caps");
                return caps;
            }
        }

        return null;
    }

    private boolean authorize() throws IOException {
        // Checked again under the lock taken by ensureAuthenticated, so threads that waited while
        // another thread logged in reuse its token instead of logging in again.
        if (auth != null && isAuthValid()) {
            return true;
        }
        // Dropping the old token first means a failed login leaves no token, so later calls try to
        // authenticate again.
        auth = null;
        String login = Credentials.INSTANCE.getLogin();
        // Missing credentials throw here; ensureAuthenticated catches the exception, logs it and
        // returns false.
        if (login == null) {
            throw new IllegalStateException("Required value was null.");
        }
        String password = Credentials.INSTANCE.getPassword();
        if (password == null) {
            throw new IllegalStateException("Required value was null.");
        }
        AuthenticationData authData = webClient.authenticate(login, password);
        logAction("auth");
        app.logging.Logger.errorLogger.log(TAG, "authenticate: success=" + (authData != null));
        if (authData != null) {
            // The token's age is measured from when this client received it, on the same clock
            // that isAuthValid uses.
            authData.timestamp = Environment2.currentTimeMillis();  // now
            authData.authHeaderValue = "Bearer " + authData.accessToken;
            auth = authData;
            return true;
        }
        return false;
    }

    public final CapabilitiesData getCapabilities() {
        try {
            return fetchCapabilities();
        } catch (SerializationException libraryError) {
            // When crashlyticsEnabled is set, a parse failure is rethrown wrapped instead of being
            // returned as null.
            if (DebugFlags.crashlyticsEnabled) {
                throw new IllegalStateException(libraryError);
            }
            Logger.logException(libraryError);
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        return null;
    }

    public final synchronized boolean ensureAuthenticated() {
        try {
            return authorize();
        } catch (SerializationException libraryError) {
            if (DebugFlags.crashlyticsEnabled) {
                throw new IllegalStateException(libraryError);
            }
            Logger.logException(libraryError);
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        return false;
    }

    public final byte[] getTile(int x, int y, int zoom, int radarLayerId, long timeInMillis) {
        // If authentication fails, the result is null, which TileTaskFactory counts as an
        // unsuccessful tile.
        if (!isAuthValid() && !ensureAuthenticated()) {  // if cannot authorize - return
            return null;
        }

        // time string is suffixed with "Z"
        CalendarWrapper requestTime = ThreadLocalHolder.INSTANCE.getContexts().get();
        requestTime.setTimeInMillis(timeInMillis);
        String formattedTime = DateTimeFactory.format(requestTime);
        // Unlike network errors, a null formatted time escapes as an exception, because only
        // IOException is caught below.
        if (formattedTime == null) {
            throw new IllegalStateException("Required value was null.");
        }
        String requestTimeString = formattedTime + "Z";

        AuthenticationData authValue = auth;
        if (authValue != null) {
            String authHeader = authValue.authHeaderValue;
            if (authHeader != null) {
                try {
                    byte[] tile = webClient.getTile(zoom, x, y, requestTimeString, radarLayerId, authHeader);
                    logAction("tile");
                    return tile;
                } catch (IOException e) {
                    Logger.logException(e);
                    return null;
                }
            }
        }
        return null;
    }

    private void logAction(String requestType) {
        AnalyticsTracker.companion.logEvent("radar_foreca", Collections.singletonMap("action", requestType));
    }
}
