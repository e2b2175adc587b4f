/*
 * Describes one server location lookup, either by id or by coordinates, together with the flags
 * createUrlRequest turns into query parameters. The id constructor marks the request valid at
 * once. Coordinates start as NaN, and setCoordinates accepts only non-NaN pairs, so
 * haveCoordinates can tell whether they were set.
 */
package yo.lib.model.location;

import app.core.AppConfig;

public class ServerLocationInfoRequest {
    public static final String AUTO = "auto";
    private String myId;
    private float myLatitude = Float.NaN;
    private float myLongitude = Float.NaN;
	private boolean myIsValid = false;
    /**
     * Public field kept apart from myIsBackground, which setBackground sets; loadCityInfo copies
     * both onto the city request.
     */
    public boolean background;
    /**
     * When not null, it is sent as the citem query parameter.
     */
    public String clientItem;
    private boolean myIsBackground;
    private boolean myIsForceUpdate = false;

    /**
     * A leading "gn " with a space is removed, so "gn 123" becomes "123". "#home" is rejected with
     * a RuntimeException. A null id is still accepted and marks the request valid.
     */
    public ServerLocationInfoRequest (String id) {
        if (id != null && id.indexOf("gn ") == 0) {
            id = id.substring(3);
        }
        if ("#home".equals(id)) {
            throw new RuntimeException("Unexpected locationId: " + id);
        }
        myId = id;
        myIsValid = true;
    }

    public String getId () {
        return myId;
    }

    public float getLatitude () {
        return myLatitude;
    }

    public float getLongitude () {
        return myLongitude;
    }

    /**
     * Coordinates default to NaN, so this is false until setCoordinates is called.
     */
    public boolean haveCoordinates () {
        return !Float.isNaN(myLatitude) && !Float.isNaN(myLongitude);
    }

    public boolean isBackground () {
        return myIsBackground;
    }

    public boolean isForceUpdate () {
        return myIsForceUpdate;
    }

	public boolean isValid() {return myIsValid;}

    public void setBackground (boolean isBackground) {
        myIsBackground = isBackground;
    }

    /**
     * A NaN in either value logs a severe message and leaves the coordinates and the validity flag
     * unchanged.
     */
    public void setCoordinates (float lat, float lon) {
        if (Float.isNaN(lat) || Float.isNaN(lon)) {
			AppConfig.severe("setCoordinates(), unexpected params, lat=" + lat + ", lon=" + lon);
			return;
        }
        myLatitude = lat;
        myLongitude = lon;
		myIsValid = true;
    }

    public void setForceUpdate (boolean isForceUpdate) {
        myIsForceUpdate = isForceUpdate;
    }

    @Override
    public String toString () {
		StringBuilder sb = new StringBuilder();
		if (myId != null) {
			sb.append("id  \"");
			sb.append(myId);
			sb.append("\"");
			return sb.toString();
		}
		if (Float.isNaN(myLatitude) && Float.isNaN(myLongitude)) {
			sb.append("valid=");
			sb.append(myIsValid);
			return sb.toString();
		}
		sb.append("lat=");
		sb.append(myLatitude);
		sb.append(", lon=");
		sb.append(myLongitude);
		return sb.toString();
    }
}
