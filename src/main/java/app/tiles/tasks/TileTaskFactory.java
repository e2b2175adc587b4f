/*
 * Builds request objects whose execute() runs a network call through ForecaSession, stores the
 * result, marks success and completion, then fires the request's signal. Tile tasks succeed only
 * on a non-empty byte array, and capability tasks on a non-null result.
 */
package app.tiles.tasks;

import rs.weather.radar.foreca.model.CapabilitiesData;

import app.radar.model.RadarLayer;
import app.radar.model.RadarTileParams;
import app.radar.model.requests.CapabilitiesRequest;
import app.radar.model.requests.TileRequest;
import app.weather.client.ForecaSession;
import app.event.Signal;

public final class TileTaskFactory {

    private final ForecaSession forecaClient;

    public TileTaskFactory(ForecaSession forecaClient) {
        this.forecaClient = forecaClient;
    }

    public final TileRequest createTileTask(RadarTileParams params) {
        final RadarLayer layer = params.getApi();
        // The copy keeps the high-res flag, and later setHighRes calls on the caller's params do
        // not change the params this task was built with.
        final RadarTileParams copy = new RadarTileParams(params);

        return new TileRequest(copy) {

            @Override
            public void execute() {
                byte[] bytes = forecaClient.getTile(copy.getX(), copy.getY(), copy.getZoom(), layer.getLayerId(),
                        copy.getTimeMoment().getTimestamp());
                setResult(bytes);

                // An empty array, which the web client returns for an HTTP 400, counts as a
                // failure just like null.
                setSuccess(bytes != null && bytes.length > 0);

                setCompleted(true);
                signal.dispatch((Boolean) null);
            }

        };
    }

    public final CapabilitiesRequest<Object> createCapabilitiesTask() {
        return new CapabilitiesRequest<Object>() {

            @Override
            public void execute() {
                CapabilitiesData caps = forecaClient.getCapabilities();

                setResult(caps);
                setSuccess(caps != null);

                setCompleted(true);
                // dispatch with the default argument
                Signal.dispatch(signal, null, 1, null);
            }

        };
    }
}
