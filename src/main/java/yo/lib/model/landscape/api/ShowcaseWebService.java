/*
 * Declares GET endpoints on one "showcase" path relative to the client's base URL, differing only
 * in query parameters: getShowcase(5, 10) requests showcase?from=5&to=10.
 */
package yo.lib.model.landscape.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import yo.lib.model.landscape.api.model.ServerShowcaseInfo;

public interface ShowcaseWebService {
    /**
     * Returns the untouched body so the exact JSON text can be kept.
     */
    @GET("showcase")
    Call<ResponseBody> getShowcase();

    @GET("showcase")
    Call<ServerShowcaseInfo> getShowcase(@Query("version_only") boolean versionOnly);

    @GET("showcase")
    Call<ServerShowcaseInfo> getShowcase(@Query("from") int from, @Query("to") int to);

    @GET("showcase")
    Call<ServerShowcaseInfo> getShowcase(@Query("groupId") int groupId);
}
