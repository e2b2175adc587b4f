/*
 * Gson fills these fields from the server's JSON, matching each field to the key named in its
 * annotation. A key that is absent leaves the field at its default.
 */
package yo.lib.model.landscape.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A group of landscapes in the server's showcase.
 */
public class ServerGroupInfo {

    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("isPremium")
    public boolean isPremium;
    @SerializedName("landscapes")
    public List<ServerLandscapeInfo> landscapes;
}
