/*
 * Builds a developer-only dialog that lists debug commands and runs the one the user taps. Each
 * list item pairs a display label with a command id, and the click listener matches that id
 * against string literals to choose the action. Dump commands post their work to the app's thread
 * controller, while cache and notification commands run at once and close the dialog. The server
 * command opens a second dialog whose text is stored through DeviceCheck and applied to the
 * YoServer singleton.
 */
package yo.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import app.core.AppConfig
import app.core.RsSystemContext
import support.core.DebugFlags
import app.i18n.LocaleManager
import java.io.File
import rs.lib.gl.util.DisplayDump
import yo.app.R
import app.core2.App
import yo.host.Host
import yo.host.ui.SimpleListAdapter
import yo.host.settings.DeviceCheck
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.model.repository.Options
import yo.lib.model.server.LandscapeServer
import yo.lib.model.server.YoServer
import rs.lib.util.FileUtils

class DebugMenu(private val myApp: App) {

    /**
     * Returns the dialog unshown, so the caller must show it. Items appear in the order they are
     * added to the list, except where an index is given.
     */
    fun createDebugMenu(): AlertDialog {
        val activity: Activity = myApp.activity

        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.simple_list_layout, null)
        val builder = AlertDialog.Builder(activity)
        builder.setView(layout)
        val dialog = builder.create()
        val mainFragment = myApp.fragment
        val listView: ListView = layout.findViewById<View>(R.id.list) as ListView
        val list = ArrayList<SimpleListAdapter.Item>()
        list.add(SimpleListAdapter.Item("Dump Sprite Tree", "dumpSpriteTree"))
        list.add(SimpleListAdapter.Item("Call garbage collector", "gc"))
        list.add(SimpleListAdapter.Item("Clean landscape cache", "cleanLandscapeCache"))
        list.add(SimpleListAdapter.Item("Dump Options", "dumpOptions"))
        list.add(SimpleListAdapter.Item("Check showcase updates", "checkShowcaseUpdates"))
        // Inserted at index 0, so the Server entry is listed first, and only when
        // crashlyticsEnabled is set.
        if (DebugFlags.crashlyticsEnabled) list.add(0, SimpleListAdapter.Item("Server", "server"))
        if (DebugFlags.logEnabled) {
            list.add(SimpleListAdapter.Item("Temperature leap notification", "temperatureLeapNotification"))
            list.add(SimpleListAdapter.Item("Rain notification", "rainNotification"))
            list.add(SimpleListAdapter.Item("TimeSwipeTutorial", "timeSwipeTutorial"))
        }
        list.add(SimpleListAdapter.Item("Test 2", "test2"))

        listView.adapter =
            SimpleListAdapter(activity, R.layout.dummy_list_item, R.id.dummy_list_item, list.toTypedArray())
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                // The adapter is read by position, and item.value holds the command id tested
                // below; the label is display text only.
                val item = listView.adapter.getItem(position) as SimpleListAdapter.Item
                val commandId = item.value
                // This check and the timeSwipeTutorial one sit outside the else-if chain below,
                // and neither id matches any branch there.
                if (commandId == "server") {
                    // The URL dialog is built from hostActivity, so it does not depend on this
                    // dialog staying open.
                    showServerUrlDialog()
                    dialog.dismiss()
                }
                if (commandId == "timeSwipeTutorial") {
                    // Posted to the app's thread controller, so the tutorial starts and the dialog
                    // is dismissed from inside that posted block rather than from this click
                    // handler.
                    // The app has no time swipe tutorial of its own: the guide controller's guide,
                    // forced in test mode, is the tutorial it shows.
                    myApp.threadController.post {
                        (mainFragment as? MainFragment)?.tutorialController?.showGuide()
                        dialog.dismiss()
                    }
                }
                // The dump and gc commands leave the dialog open, so several of them can be run in
                // a row.
                if (commandId == "dumpSpriteTree") {
                    dumpSpriteTree()
                } else if (commandId == "dumpMemory") {
                    dumpMemory()
                } else if (commandId == "dumpOptions") {
                    dumpOptions()
                } else if (commandId == "gc") {
                    Runtime.getRuntime().gc()
                } else if (commandId == "cleanLandscapeCache") {
                    cleanCache()
                    dialog.dismiss()
                } else if (commandId == "rainNotification") {
                    val host = Host.getInstance()
                    host.rainNotification.debugShow()
                    dialog.dismiss()
                } else if (commandId == "temperatureLeapNotification") {
                    val host = Host.getInstance()
                    host.temperatureLeapNotification.forceCheck()
                    dialog.dismiss()
                } else if (commandId == "newLandscapesGuide") {
                    dialog.dismiss()
                    (mainFragment as? MainFragment)?.tutorialController?.showGuide()
                } else if (commandId == "checkShowcaseUpdates") {
                    val host = Host.getInstance()
                    // Schedules the worker with a delay of 1000, in whatever unit schedule takes,
                    // on the host context.
                    CheckShowcaseVersionWorker.schedule(1000, host.context)
                    dialog.dismiss()
                } else if (commandId == "test2") {
                    (mainFragment as MainFragment).tutorialController.checkForUpdates()
                    dialog.dismiss()
                }
            }

            private fun dumpOptions() {
                // Posted to the thread controller, so Options is read and logged on that thread
                // rather than inside the click handler.
                myApp.threadController.post {
                    AppConfig.log(Options.getRead().toString())
                }
            }

            private fun dumpSpriteTree() {
                myApp.threadController.post {
                    // The stage is dumped from inside the posted block, on the same thread
                    // controller as the options dump.
                    AppConfig.log(DisplayDump.dump(myApp.stageHolder.stage))
                }
            }

            private fun dumpMemory() {
                System.gc()
                AppConfig.log(AppConfig.getSystemInfo())
            }
        }


        return dialog
    }

    /**
     * Deletes three trees: the landscape directory resolved by LandscapeServer, then "appdata"
     * under the internal files dir and under the external files dir. Only the first deletion's
     * result is logged.
     */
    private fun cleanCache() {
        val context = RsSystemContext.getInstance().context
        val dir = LandscapeServer.resolveFile("landscape")
        val result = FileUtils.deleteRecursively(dir)
        AppConfig.log("cleanLandscapeCache(), after deleteDirectory(), dir=${dir}, result=${result}")
        FileUtils.deleteRecursively(File(context.filesDir, "appdata"))
        // getExternalFilesDir can return null, and java.io.File with a null parent then treats
        // "appdata" as a relative path.
        val base: File? = context.getExternalFilesDir(null)
        val file = File(base, "appdata")
        FileUtils.deleteRecursively(file)
        Toast.makeText(hostActivity, "Cache cleaned", Toast.LENGTH_SHORT).show()
    }

    private fun showServerUrlDialog() {
        val alert = AlertDialog.Builder(hostActivity)
        alert.setTitle("Server URL")

        val input = EditText(hostActivity)
        input.inputType = InputType.TYPE_CLASS_TEXT
        // A stored override comes first; otherwise the YoServer singleton's current URL is used.
        // If both are null, the !! below throws.
        var s = DeviceCheck.getServerUrl()
        if (s == null) {
            val server = YoServer.geti()
            s = server.serverUrl
        }
        input.setText(s)
        val serverUrl = s!!
        // The cursor goes to the end of the text, or just before ".skyhost.example" if that
        // occurs. For a URL with that suffix at index 15, the cursor sits at 15, ready to edit the
        // label in front of it.
        var offset = serverUrl.length
        val i = serverUrl.indexOf(".skyhost.example")
        if (i != -1) offset = i
        input.setSelection(offset)
        alert.setView(input)
        // Whatever text is in the field is saved, so an empty field clears the stored override
        // (see saveServerUrl).
        alert.setPositiveButton("OK") { dialog, whichButton -> saveServerUrl(input.text.toString()) }
        alert.setNegativeButton(LocaleManager.translate("Cancel")) { dialog, whichButton -> dialog.cancel() }

        val dialog = alert.create()
        /**
         * show keyboard when user comes to edit text
         */
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        // The listener is set after show(), and requestFocus below fires it. view.post defers the
        // IME call until after the focus change has been handled.
        input.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            view.post {
                val imm =
                    hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (hasFocus) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                } else {
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }
        input.requestFocus()
    }

    /**
     * An empty string becomes null, and that null clears the override in DeviceCheck. YoServer
     * still gets a usable URL: for input "" DeviceCheck stores null while serverUrl is set to the
     * built-in default.
     */
    private fun saveServerUrl(url: String?) {
        var url = url
        if ("" == url) {
            url = null
        }
        DeviceCheck.setServerUrl(url)
        if (url == null) {
            url = "http://android1.skyhost.example"
        }
        val server = YoServer.geti()
        server.serverUrl = url
    }

    /**
     * Read on every access, so it always follows myApp's current activity rather than a copy taken
     * at construction.
     */
    private val hostActivity: Activity
        get() = myApp.activity

}
