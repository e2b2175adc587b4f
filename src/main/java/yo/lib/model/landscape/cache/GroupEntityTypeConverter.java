/*
 * Room type converters that store group info objects as JSON text, writing with a plain Gson
 * instance and reading through GsonUtils.
 */
package yo.lib.model.landscape.cache;

import androidx.room.TypeConverter;

import com.google.gson.Gson;

import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.model.ServerGroupInfo;
import yo.lib.utils.GsonUtils;

public class GroupEntityTypeConverter {

    /**
     * Gson writes a null argument as the text "null".
     */
    @TypeConverter
    public static String stringFromServerGroupInfo(ServerGroupInfo serverInfo) {
        Gson gson = new Gson();
        return gson.toJson(serverInfo);
    }

    @TypeConverter
    public static String stringFromLocalGroupInfo(LocalGroupInfo info) {
        Gson gson = new Gson();
        return gson.toJson(info);
    }

    /**
     * Reverse of stringFromLocalGroupInfo; only the fields Gson serializes survive the round trip.
     */
    @TypeConverter
    public static LocalGroupInfo localGroupInfoFromString(String jsonString) {
        return GsonUtils.fromJson(jsonString, LocalGroupInfo.class);
    }

    @TypeConverter
    public static ServerGroupInfo serverGroupInfoFromString(String jsonString) {
        return GsonUtils.fromJson(jsonString, ServerGroupInfo.class);
    }
}
