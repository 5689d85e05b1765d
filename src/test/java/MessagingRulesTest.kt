/*
 * Checks how the conversation dialog and a post's comment box react when a message is refused. The
 * cases are an empty text, a block, the recipient's message-access setting, a comment on one's own
 * post and a comment from a guest. The shared send helper types into the screen's editTextMess and
 * clicks btnSendMess. Each case then waits for the expected toast, dialog or screen and, where it
 * matters, asks the server whether anything was stored.
 */
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.torravex.messenger.R
import com.torravex.messenger.activities.MainActivity
import com.torravex.messenger.dialog.DialogPeyment
import com.torravex.messenger.fragments.DetailPostFragment
import com.torravex.messenger.fragments.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The server's refusals of a message or comment, as the user meets them. */
class MessagingRulesTest : AppScreens() {
    /**
     * The same refusal text is expected both for a block and for a recipient who takes no
     * messages.
     */
    private val restricted = "امکان ارسال پیام به این کاربر محدود می باشد!"

    /** Types [text] in the message box of [screen] and sends it. */
    private fun send(screen: android.view.View, text: String) {
        screen.findViewById<EditText>(R.id.editTextMess).setText(text)
        // Clearing the recorded toasts here leaves only those raised after this send.
        ShadowToast.reset()
        click(screen.findViewById(R.id.btnSendMess))
    }

    @Test
    fun conversationRefusals() {
        register("me@x.com")
        register("sara@x.com", fname = "Sara")
        logIn("me@x.com")
        val activity = launch()
        // Opens the second user's page from the users tab list, and the conversation dialog from
        // that page.
        val dialog = openConversation(activity, openUserPage(activity, usersTab(activity, 1).userRows(), "Sara")).requireView()

        // An empty text is refused with a toast.
        send(dialog, "")
        waitForToast("لطفا متن پیام را وارد کنید!")

        call("Block.php", "idt" to "sara@x.com", "block" to "me@x.com", "status" to "1", post = false)
        send(dialog, "hi")
        waitForToast(restricted)
        call("Block.php", "idt" to "sara@x.com", "block" to "me@x.com", "status" to "1", post = false)

        call("Profile.php", "idt" to "sara@x.com", "mess_acc" to "3")     // receives no messages
        send(dialog, "hi")
        waitForToast(restricted)

        call("Profile.php", "idt" to "sara@x.com", "mess_acc" to "2")     // from premium members only
        send(dialog, "hi")
        // The premium-only setting opens the payment dialog instead of showing a toast.
        waitFor("the payment dialog") { activity.supportFragmentManager.fragments.any { it is DialogPeyment } }
        // None of the refused sends was stored between the two users.
        assertEquals("[]", call("comments.php", "page" to "0", "id_from" to "me@x.com", "id_to" to "sara@x.com", post = false))
    }

    /** The detail of the first post in the feed. */
    private fun MainActivity.firstPostDetail(): Fragment {
        val feed = shown()!!
        val rv = feed.view<RecyclerView>(R.id.rel_postFragment_posts)
        // Waits for exactly one post, because each test here creates just one.
        waitFor("the posts") { rv.adapter?.itemCount == 1 }
        click(rv.row(0).findViewById(R.id.rv_postRow_parent))
        return supportFragmentManager.findFragmentById(R.id.post_fragment) as DetailPostFragment
    }

    @Test
    fun commentOnOwnPostRefused() {
        register("me@x.com")
        sendPost("me@x.com", "mine")
        logIn("me@x.com")
        send(launch().firstPostDetail().requireView(), "nice")
        waitForToast("ارسال پیام به خودت؟!")
    }

    @Test
    fun guestCommentSentToLogIn() {
        register("sara@x.com")
        sendPost("sara@x.com", "hers")
        val activity = launch()
        send(activity.firstPostDetail().requireView(), "nice")
        // A guest's send must open LoginFragment in the detail container and a dialog with the
        // notice text, and no comment may reach post 1.
        waitFor("the login screen") { activity.supportFragmentManager.findFragmentById(R.id.detail_post_fragment) is LoginFragment }
        val notice = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txt_dialog_help)
        assertEquals("قبل از استفاده لازم هست وارد شوید", notice.text.toString())
        assertEquals("[]", call("comments.php", "page" to "0", "id" to "1", post = false))
    }
}
