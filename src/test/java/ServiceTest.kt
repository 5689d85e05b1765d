/*
 * Drives MessageService through Robolectric's service controller against the ApiServer and checks
 * its polling, its notifications and its stop, then starts MainActivity from one of those
 * notifications.
 */
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.torravex.messenger.R
import com.torravex.messenger.activities.MainActivity
import com.torravex.messenger.activities.utils.MessageService
import com.torravex.messenger.fragments.ReceivedFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The message service: polls while logged in, notifies, stops; the notification opens the inbox. */
class ServiceTest : AppTest() {
    /**
     * Finds the latest notification whose text is the given text, or null when none has been
     * posted.
     */
    private fun notified(text: String): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .lastOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == text }

    @Test
    fun pollsTheStatusAndNotifiesOfNewMessagesUntilStopped() {
        register("me@x.com")
        register("other@x.com")
        sendMessage("other@x.com", "me@x.com", "first")
        logIn("me@x.com")
        val controller = Robolectric.buildService(MessageService::class.java, Intent().setAction(app.packageName))
        // The start intent's action is the package name. The first poll reports the message
        // already waiting.
        controller.create().startCommand(0, 1)
        waitFor("the first notification") { notified("first") != null }

        sendMessage("other@x.com", "me@x.com", "second")
        // Moving the clock on 12 seconds lets the next scheduled poll run and pick up the second
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        waitFor("the next poll's notification") { notified("second") != null }

        (controller.get() as Service).onStartCommand(null, 0, 2)
        assertTrue(MessageService.isServiceRunning)
        // A start with the stop action makes the service stop itself and clears isServiceRunning.
        // After that, even 24 seconds of clock time bring no notification for the third message.
        controller.withIntent(Intent().setAction("stop")).startCommand(0, 3)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertFalse(MessageService.isServiceRunning)
        sendMessage("other@x.com", "me@x.com", "third")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24))
        repeat(50) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        assertNull(notified("third"))

        val opens = shadowOf(notified("second")!!.contentIntent).savedIntent
        assertEquals("notifyFrag", opens.getStringExtra("From"))
        startProviders()
        // The inbox counts all three messages, including the third, which was never notified, and
        // shows each one as unread.
        val activity = Robolectric.buildActivity(MainActivity::class.java, opens).setup().get()
        val inbox = (activity.shown() as ReceivedFragment).view<RecyclerView>(R.id.rv_comment_user)
        waitFor("the inbox") { inbox.adapter?.itemCount == 3 }
        assertTrue(rows(inbox).all { it.markedUnread() })
    }
}
