/*
 * Tracks a load state for each radar tile and checks each change of state before storing it.
 * setState and getState build the same string key from a tile's x, y, zoom, time moment and layer
 * id, so two parameter objects that match in those five values share one entry. A tile with no
 * entry reads as DEFAULT, and a rejected change leaves the stored state as it was.
 */
package app.radar.model;

import java.util.HashMap;

import app.logging.Logger;
import support.core.CrashReporter;
import support.core.DebugFlags;

public final class TileStateRegistry
{
    private final HashMap<String, TileState> myTileState = new HashMap<>();
    
    /**
     * Both setState and getState rely on this format, so any change to it changes which tiles
     * share an entry.
     */
    private String createKey(RadarTileParams tileParams)
    {
        return tileParams.getX() + ", "
                + tileParams.getY() + ", "
                + tileParams.getZoom() + ", "
                + tileParams.getTimeMoment() + ", "
                + tileParams.getApi().getLayerId();
    }
    
    public final void setState(RadarTileParams tileParams, TileState state)
    {
        String key = createKey(tileParams);
    
        TileState current = myTileState.get(key);
        if (current == null)
        {
            current = TileState.DEFAULT;
        }
        
        // Returning here also skips the log line, so setting the same state again is silent.
        if (current == state)
        {
            return;
        }
    
        Logger.log("YoRadar::TileStateRegistry",
                "setState: " + tileParams + "  " + current + " -> " + state);
        
        // LOADED_HIGH_RES may not move to LOADING, LOADED_LOW_RES, DEFAULT or ERROR, and
        // LOADED_LOW_RES may not drop to DEFAULT or ERROR; moving up from LOADED_LOW_RES to
        // LOADED_HIGH_RES is still allowed.
        final boolean invalidStateChange = // initially LOADED_HIGH_RES
                (current == TileState.LOADED_HIGH_RES && state == TileState.LOADING) ||
                (current == TileState.LOADED_HIGH_RES && state == TileState.LOADED_LOW_RES) ||
                (current == TileState.LOADED_HIGH_RES && state == TileState.DEFAULT) ||
        
                // initially loaded low res
                (current == TileState.LOADED_LOW_RES && state == TileState.DEFAULT) ||
                (current == TileState.LOADED_LOW_RES && state == TileState.ERROR) ||
        
                // loaded high res -> error
                (current == TileState.LOADED_HIGH_RES && state == TileState.ERROR);
        
        final String message = "Invalid state change " + current + " -> " + state;
        if (invalidStateChange)
        {
            // With the flag set, the caller gets the exception; otherwise the change is only
            // reported, and the return below skips the put.
            if (DebugFlags.crashlyticsEnabled)
            {
                throw new IllegalStateException(message);
            }
            
            CrashReporter.companion.logException(new IllegalStateException(message));
            
            return;
        }
        
        myTileState.put(key, state);
    }
    
    public final TileState getState(RadarTileParams tileParams)
    {
        TileState current = myTileState.get(createKey(tileParams));
        if (current == null)
        {
            current = TileState.DEFAULT;
        }
        
        return current;
    }
}
