/*
 * Pairs the raw JSON text of a showcase response with its parsed ServerShowcaseInfo.
 */
package yo.lib.model.landscape.api

import yo.lib.model.landscape.api.model.ServerShowcaseInfo

data class ShowcaseResponseWrapper(
    val json: String,
    val showcase: ServerShowcaseInfo
)
