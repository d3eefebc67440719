/*
 * Runs first launch with nothing saved: MainActivity finishes and hands over to SetupActivity,
 * which refuses empty or non-https input, saves a trimmed URL without its trailing slash and opens
 * MainActivity. A later SetupActivity shows the saved URL in its field.
 */
package com.elnomex.pos

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.elnomex.pos.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 1: first-run setup. */
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun firstLaunchAsksForAnHttpsServerAndOpensIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no saved URL, MainActivity finishes at once and starts setup.
        assertTrue(main.isFinishing)
        val toSetup = shadowOf(main).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, toSetup.component!!.className)

        val setup = Robolectric.buildActivity(SetupActivity::class.java, toSetup).setup().get()
        val field = setup.findViewById<EditText>(R.id.editServerUrl)!!
        val error = setup.findViewById<TextView>(R.id.textError)!!
        val save = setup.findViewById<Button>(R.id.btnSave)!!
        // Each refused input shows setup_invalid_url and leaves Prefs empty.
        for (refused in listOf("http://pos.example.test", "")) {
            field.setText(refused)
            save.performClick()
            assertEquals(View.VISIBLE, error.visibility)
            assertEquals(setup.getString(R.string.setup_invalid_url), error.text.toString())
            assertEquals("", Prefs.getServerUrl(app))
        }

        field.setText(" https://pos.example.test/ ")
        save.performClick()
        assertEquals("https://pos.example.test", Prefs.getServerUrl(app))
        assertEquals(MainActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        assertTrue(setup.isFinishing)

        // Built with no intent, setup fills its field from Prefs.
        val again = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        assertEquals("https://pos.example.test", again.findViewById<EditText>(R.id.editServerUrl)!!.text.toString())
    }
}
