/*
 * Shows a short toast saying there are no street benches, using the context held by
 * RsSystemContext.
 */
package app.landscape.street

import android.widget.Toast
import app.core.RsSystemContext

object NoBenchesToastAction : () -> Unit{

    override fun invoke() {
        val context = RsSystemContext.getInstance().context
        Toast.makeText(context, "No street benches", Toast.LENGTH_SHORT).show()

    }

}
