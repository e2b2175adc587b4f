/*
 * Shows a prompt built from two translated sentences joined by a space, plus one button that
 * starts the manual sky erase inherited from BaseEraserFragment, using the photo_welcome_fragment
 * layout. No automatic erase option is wired up on this screen.
 */
package app.valdero.ui

import android.view.View
import android.widget.Button
import android.widget.TextView
import app.i18n.LocaleManager
import yo.app.R

class EraseChoiceFragment : BaseEraserFragment("EraseChoiceFragment") {

    override val layoutId: Int
        get() = R.layout.photo_welcome_fragment

    protected override fun initViews(rootView: View) {
        val labelPrompt = rootView.findViewById<TextView>(R.id.label_prompt)
        labelPrompt.setText(LocaleManager.translate("Do you want the sky to reflect the weather?") + " " + LocaleManager.translate("Erase the sky - we will replace it with YoWindow Sky"))
        val nextButton = rootView.findViewById<View>(R.id.next) as Button
        nextButton.setText(LocaleManager.translate("Erase the sky"))
        nextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startManualErase()
            }
        })
    }
}
