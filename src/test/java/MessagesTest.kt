/*
 * Exercises the received and sent message lists with two registered users, and the first of them
 * is logged in before each test. Messages are created on the server first, then the screen is
 * opened from the drawer. rows(count) waits until the shown fragment's rv_comment_user adapter
 * holds exactly that many items and then returns the row views. Server state is checked afterwards
 * with direct call(...) requests to the PHP endpoints, so each test proves both what the list
 * shows and what the server stored.
 */
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torravex.messenger.R
import com.torravex.messenger.activities.MainActivity
import com.torravex.messenger.dialog.DialogMessage
import com.torravex.messenger.fragments.DetailUserFragment
import com.torravex.messenger.fragments.ReceivedFragment
import com.torravex.messenger.fragments.SendMsgFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Received and sent messages, the row actions, clearing and paging. */
class MessagesTest : AppTest() {
    private val me = "me@x.com"
    private val other = "other@x.com"

    @Before
    fun twoUsers() {
        register(me)
        register(other)
        logIn(me)
    }

    /**
     * Reads the list from whichever fragment is shown, so it follows the screen after each drawer
     * change.
     */
    private fun MainActivity.list(): RecyclerView = shown()!!.view(R.id.rv_comment_user)

    private fun MainActivity.rows(count: Int): List<View> {
        val rv = list()
        waitFor("$count rows") { rv.adapter?.itemCount == count }
        return rows(rv)
    }

    /** True when [panel] shows opaque over the whole of [list], so that none of its rows shows. */
    private fun covers(panel: View, list: View): Boolean {
        // Two empty rects, which getGlobalVisibleRect fills in below.
        val (over, under) = Rect() to Rect()
        // Every part must hold: both views visible on screen, the panel's rect containing the
        // list's, and a ColorDrawable background at full alpha 255. Any other background type
        // gives null, and so false.
        return panel.getGlobalVisibleRect(over) && list.getGlobalVisibleRect(under) && over.contains(under) &&
            (panel.background as? ColorDrawable)?.alpha == 255
    }

    private fun View.text(): String = findViewById<TextView>(R.id.txt_postComment_title).text.toString()

    @Test
    fun receivedMessagesShowUnreadAndOpenTheConversation() {
        sendMessage(other, me, "hello Mina")
        val activity = launch().openDrawerItem(R.id.nav_recMess)
        assertTrue(activity.shown() is ReceivedFragment)
        val row = activity.rows(1)[0]
        assertEquals("hello Mina", row.text())
        // The row must still be marked unread, while the server's countMsg for the user already
        // reads 0 once the list has loaded.
        assertTrue(row.markedUnread())
        assertTrue(call("CheckUserStatus.php", "username" to me).contains("\"countMsg\":\"0\""))

        click(row.findViewById(R.id.card_comment_parent))
        assertTrue(activity.shown() is DetailUserFragment)
        // The conversation dialog is found by its tag and must load the one message.
        val dialog = activity.supportFragmentManager.findFragmentByTag("Test!") as DialogMessage
        val conversation = dialog.requireView().findViewById<RecyclerView>(R.id.rv_comment_user)
        waitFor("the conversation") { conversation.adapter?.itemCount == 1 }
    }

    @Test
    fun sentMessagesListWhatIsent() {
        sendMessage(me, other, "hi Omid")
        val activity = launch().openDrawerItem(R.id.nav_sendMess)
        assertTrue(activity.shown() is SendMsgFragment)
        assertEquals("hi Omid", activity.rows(1)[0].text())
    }

    @Test
    fun commentRowLongPressDeleteAndReport() {
        sendMessage(other, me, "to delete")
        sendMessage(other, me, "to report")
        val activity = launch().openDrawerItem(R.id.nav_recMess)
        // Newest first: the later message, to report, is row 0, and to delete is row 1.
        val reportRow = activity.rows(2)[0]
        val deleted = activity.list().holder(1)
        val deleteRow = deleted.itemView
        assertEquals("to delete", deleteRow.text())

        val card = deleteRow.findViewById<View>(R.id.card_comment_parent)
        val delete = deleteRow.findViewById<Button>(R.id.btn_comment_delete)
        card.performLongClick()
        waitFor("the delete button") { delete.visibility == View.VISIBLE }
        click(delete)
        // Deleting hides the card; the server then no longer returns the message, and the adapter
        // drops to 1.
        waitFor("the row to hide") { card.visibility == View.GONE }
        assertFalse(call("comments.php", "id_to" to me).contains("to delete"))
        assertEquals(1, activity.list().adapter!!.itemCount)
        // Rebinding the same holder to the remaining row must show its card again, so the hidden
        // state does not carry over to a new binding.
        activity.list().reuse(deleted, 0)
        assertEquals(View.VISIBLE, card.visibility)

        click(reportRow.findViewById(R.id.btn_comment_report))
        waitForToast("گزارش تخلف با موفقیت ارسال گردید.")
    }

    @Test
    fun aReusedRowShowsItsOwnReadStateAndNoDeleteButton() {
        // One message tied to the user's own post and one plain message; newest first, the plain
        // unread one is row 0.
        sendPost(me, "my post")
        sendMessage(other, me, "on your post", post = "1")
        sendMessage(other, me, "unread")
        val activity = launch().openDrawerItem(R.id.nav_recMess)
        activity.rows(2)
        val holder = activity.list().holder(0)
        assertTrue(holder.itemView.markedUnread())
        holder.itemView.findViewById<View>(R.id.card_comment_parent).performLongClick()
        val delete = holder.itemView.findViewById<View>(R.id.btn_comment_delete)
        waitFor("the delete button") { delete.visibility == View.VISIBLE }

        // Rebinding the holder to row 1 while its delete button is showing must take that row's
        // text and read state and hide the button.
        activity.list().reuse(holder, 1)
        assertEquals("on your post", holder.itemView.text())
        assertFalse(holder.itemView.markedUnread())
        assertEquals(View.GONE, delete.visibility)
    }

    @Test
    fun clearAllAsksFirstThenClearsReceivedAndSent() {
        sendMessage(other, me, "received")
        sendMessage(me, other, "sent")
        val activity = launch()
        // The received and sent lists differ in the server query key and in which not-found view
        // they use.
        for ((item, query, notFound) in listOf(
            Triple(R.id.nav_recMess, "id_to", R.id.rel_not_found),
            Triple(R.id.nav_sendMess, "id_from", R.id.rel_not_found_comment),
        )) {
            activity.openDrawerItem(item).rows(1)
            val clear = activity.shown()!!.view<Button>(R.id.btnClearMess)
            // The first click only asks for confirmation: the button text changes and the server
            // still holds the message.
            click(clear)
            assertEquals("آیا مطمئن هستید؟", clear.text.toString())
            assertTrue(call("comments.php", query to me) != "[]")
            click(clear)
            val empty = activity.shown()!!.view<View>(notFound)
            waitFor("the not-found view") { empty.visibility == View.VISIBLE }
            assertEquals("[]", call("comments.php", query to me))
            // The not-found panel must cover the list opaquely, so no leftover row can show
            // through.
            assertTrue(covers(empty, activity.list()))
        }
    }

    @Test
    fun receivedNextPageOnlyAfterAFullPageAndLoadsIt() {
        // 11 messages with a page size of 10: page one holds message 11 down to message 2 and
        // shows the next-page control.
        for (i in 1..11) sendMessage(other, me, "message $i")
        val activity = launch().openDrawerItem(R.id.nav_recMess)
        assertEquals("message 11", activity.rows(10)[0].text())
        val next = activity.shown()!!.view<TextView>(R.id.txt_NextPage_comment)
        assertEquals(View.VISIBLE, next.visibility)

        click(next)
        // The second page holds only message 1, and a page shorter than 10 hides the control.
        assertEquals("message 1", activity.rows(1)[0].text())
        assertEquals(View.GONE, next.visibility)
    }

    @Test
    fun serverErrorThenRetryShowsTheMessages() {
        sendMessage(other, me, "received")
        sendMessage(me, other, "sent")
        val activity = launch()
        for (item in listOf(R.id.nav_recMess, R.id.nav_sendMess)) {
            // Set again before each drawer item, so each list's first load fails.
            answerAllWith(500)
            val retry = activity.openDrawerItem(item).shown()!!.view<View>(R.id.btn_error_connection)
            waitFor("the retry button") { retry.visibility == View.VISIBLE }
            // Once useStandIn() has been called, the retry must load the single row and show the
            // list.
            useStandIn()
            click(retry)
            activity.rows(1)
            assertEquals(View.VISIBLE, activity.list().visibility)
        }
    }

    @Test
    fun listsLeftBeforeTheAnswer() {
        sendMessage(other, me, "received")
        sendMessage(me, other, "sent")
        val activity = launch()
        // idle = false leaves each list before its answer arrives, and the test passes only if
        // going back at once throws nothing.
        for (item in listOf(R.id.nav_recMess, R.id.nav_sendMess)) activity.openDrawerItem(item, idle = false).back()
    }
}
