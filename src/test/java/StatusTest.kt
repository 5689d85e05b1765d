import android.app.NotificationManager
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.torravex.messenger.R
import com.torravex.messenger.dialog.DialogChannel
import com.torravex.messenger.dialog.DialogUpdate
import com.torravex.messenger.model.BadgeDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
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
        assertEquals("1", count.text)
        assertEquals(View.VISIBLE, count.visibility)
        val icon = activity.findViewById<Toolbar>(R.id.toolbar).navigationIcon as LayerDrawable
        assertTrue(icon.findDrawableByLayerId(R.id.ic_badge) is BadgeDrawable)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("hello Sara", notifications.single().extras.getString("android.text"))
    }

    @Test
    fun unknownUserIsLoggedOut() {
        logIn("ghost@example.com")
        launch()
        waitFor("the logout") { storedUsername() == "" }
    }
}

class PromptsTest : AppTest() {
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
}
