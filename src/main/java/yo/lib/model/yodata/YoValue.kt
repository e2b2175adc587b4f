package yo.lib.model.yodata

import org.json.JSONObject
import app.json.JsonUtil

class YoValue(value: String?, private val keyName: String) : YoDataEntity() {

    var value: String? = value

    override fun reflectJson(json: JSONObject) {
        super.reflectJson(json)
        // The helper returns null when the key is absent, so reflecting a JSON without this key
        // clears the value.
        value = JsonUtil.getText(json, keyName) as String?
    }

    override fun toJson(): JSONObject {
        val result = super.toJson()

        var valueJson = value

        // A null value writes no key at all, so the output omits the field instead of storing a
        // JSON null.
        if (valueJson != null) {
            if (valueJson is String) {
                JsonUtil.putString(result, keyName, valueJson)
            } else {
                throw IllegalArgumentException("NOT implemented: $value")
            }
        }
        return result
    }
}
