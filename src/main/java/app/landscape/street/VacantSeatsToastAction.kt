/*
 * Shows a short toast saying the bench has no vacant seats, using RsSystemContext's context.
 */
package app.landscape.street

import android.widget.Toast
import app.core.RsSystemContext

object VacantSeatsToastAction : () -> Unit{

    override fun invoke() {
        val context = RsSystemContext.getInstance().context
        Toast.makeText(context, "Bench - no vacant seats", Toast.LENGTH_SHORT).show()

    }

}
