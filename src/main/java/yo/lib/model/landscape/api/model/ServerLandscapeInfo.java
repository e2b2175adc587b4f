/*
 * Gson data holder for one landscape entry from the server; isPremium is a boxed Boolean, so a
 * missing key stays null instead of false.
 */
package yo.lib.model.landscape.api.model;

import com.google.gson.annotations.SerializedName;

public class ServerLandscapeInfo {

    @SerializedName("downloads")
    public long downloads;
    @SerializedName("id")
    public int id;
    @SerializedName("isPremium")
    public Boolean isPremium;
    @SerializedName("name")
    public String name;
    @SerializedName("version")
    public int version;
    @SerializedName("views")
    public String[] views;
}
