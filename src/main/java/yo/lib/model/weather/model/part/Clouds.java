/*
 * A YoString subtype for cloud values with no behaviour of its own.
 */
package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoString;

public final class Clouds extends YoString {
}
