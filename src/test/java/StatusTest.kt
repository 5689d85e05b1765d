/*
 * Checks what MainActivity does with the app's status check against the ApiServer. For a logged-in
 * user it covers the toolbar's name, unread count, badge and notification. It also checks that
 * checks stop when the activity ends, shows the error state, and logs out a username the server
 * does not know. PromptsTest starts the server with a version code option and checks the update
 * and channel prompts, including an answer that arrives while the activity is stopped.
 */
import android.app.NotificationManager
import android.graphics.drawable.LayerDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.torravex.messenger.R
import com.torravex.messenger.activities.MainActivity
import com.torravex.messenger.dialog.DialogChannel
import com.torravex.messenger.dialog.DialogUpdate
import com.torravex.messenger.model.BadgeDrawable
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StatusTest : AppTest() {
    @Test
    fun loggedInUserSeesNameUnreadCountBadgeAndNotification() {
        register("sara@example.com", fname = "Sara")
        register("omid@example.com", fname = "Omid")
        sendMessage("omid@example.com", "sara@example.com", "hello Sara")
        logIn("sara@example.com")
        val activity = launch()
        val name = activity.findViewById<TextView>(R.id.txt_fullname_main)
        waitFor("the status check") { name.text == "Sara Karimi" }
        assertEquals("sara@example.com", activity.findViewById<TextView>(R.id.txt_username_main).text)
        val count = activity.findViewById<TextView>(R.id.txt_count_message)
        // One waiting message gives an unread count of 1, shown in the toolbar and as a badge
        // layer in the navigation icon.
        assertEquals("1", count.text)
        assertEquals(View.VISIBLE, count.visibility)
        val icon = activity.findViewById<Toolbar>(R.id.toolbar).navigationIcon as LayerDrawable
        assertTrue(icon.findDrawableByLayerId(R.id.ic_badge) is BadgeDrawable)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("hello Sara", notifications.single().extras.getString("android.text"))
    }

    @Test
    fun statusChecksEndWithTheActivity() {
        register("sara@example.com", fname = "Sara")
        register("omid@example.com")
        logIn("sara@example.com")
        startProviders()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("the status check") { controller.get().findViewById<TextView>(R.id.txt_fullname_main).text == "Sara Karimi" }
        controller.pause().stop().destroy()
        sendMessage("omid@example.com", "sara@example.com", "after the end")
        // After destroy, a new message and six seconds of clock time bring no notification, so no
        // check outlives the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        runFor()
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun errorStatusesShowTheConnectionState() {
        logIn("sara@example.com")
        answerAllWith(500)
        val activity = launch()
        // With every request failing, both the blog's retry and the connection progress must show.
        waitFor("the blog's retry") { activity.findViewById<View>(R.id.btn_error_connection_main).visibility == View.VISIBLE }
        waitFor("the status check's failure") { activity.findViewById<View>(R.id.progressBar_connect).visibility == View.VISIBLE }
    }

    @Test
    fun unknownUserIsLoggedOut() {
        logIn("ghost@example.com")
        launch()
        // The wait ends only on an empty stored username, not on null.
        waitFor("the logout") { storedUsername() == "" }
    }
}

class PromptsTest : AppTest() {
    /**
     * Starts the ApiServer with a version code of 22, the same value the next test's own server
     * answers with.
     */
    override fun serverOptions() = arrayOf("--version-code", "22")

    @Test
    fun newerVersionAndChannelPromptsShow() {
        register("sara@example.com")
        logIn("sara@example.com")
        val activity = launch()
        waitFor("both prompts") {
            activity.supportFragmentManager.fragments.any { it is DialogUpdate } &&
                activity.supportFragmentManager.fragments.any { it is DialogChannel }
        }
    }

    @Test
    fun aVersionAnswerWhileStoppedWaitsForTheReturn() {
        // Only VersionCode.php answers, 300 ms late and with a two-byte body. Every other request
        // fails, so the update prompt is the only prompt to expect.
        answerWith { exchange ->
            if (!exchange.requestURI.path.endsWith("VersionCode.php")) return@answerWith exchange.sendResponseHeaders(500, -1)
            Thread.sleep(300)
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.write("22".toByteArray())
        }
        startProviders()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        // The answer arrives while the activity is stopped, so no prompt may appear until the
        // activity is started and resumed.
        runFor(1000)
        assertTrue(controller.get().supportFragmentManager.fragments.none { it is DialogUpdate })
        controller.start().resume()
        waitFor("the update prompt") { controller.get().supportFragmentManager.fragments.any { it is DialogUpdate } }
    }
}
