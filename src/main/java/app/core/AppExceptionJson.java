/*
 * Writes only id and message to JSON, so after read the details and the cause are null.
 */
package app.core;

import app.json.JsonUtil;
import org.json.JSONObject;

public class AppExceptionJson {


	static public void write(AppException error, JSONObject jse) {
		JsonUtil.putString(jse, "id", error.getId());
		JsonUtil.putString(jse, "message", error.getMessageText());
	}

	static public AppException read(JSONObject jse) {
		return new AppException(
				JsonUtil.getString(jse, "id"),
				JsonUtil.getString(jse, "message")
		);
	}

}
