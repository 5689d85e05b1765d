import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torravex.messenger.R
import com.torravex.messenger.dialog.DialogMessage
import com.torravex.messenger.dialog.DialogPeyment
import com.torravex.messenger.fragments.AlbumFragment
import com.torravex.messenger.fragments.DetailUserFragment
import com.torravex.messenger.fragments.UsersFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Users list and search, a user's page, the conversation; the list's paging. */
class UsersTest : AppScreens() {
    /**
     * The option's user, with id 123, takes a row in every list besides the registered users.
     */
    override fun serverOptions() = arrayOf("--telegram-user", "123", "reza_t", "Reza", "Ahmadi")

    @Test
    fun searchUsersByEveryField() {
        register("me@x.com")
        register("sara@x.com", fname = "Sara", gender = "زن", age = "28", job = "nurse", marriage = "4")
        register("man@x.com", fname = "Man", gender = "مرد", age = "28", job = "nurse", marriage = "4")
        register("old@x.com", fname = "Old", gender = "زن", age = "40", job = "nurse", marriage = "4")
        register("far@x.com", fname = "Far", gender = "زن", age = "28", province = "5", job = "nurse", marriage = "4")
        register("single@x.com", fname = "Single", gender = "زن", age = "28", job = "nurse", marriage = "1")
        register("cook@x.com", fname = "Cook", gender = "زن", age = "28", job = "cook", marriage = "4")
        logIn("me@x.com")
        val activity = launch()
        // Seven rows: the six registered users other than the logged-in one, plus the option's
        // user.
        val users = usersTab(activity, 7)

        click(users.view(R.id.ImageViewSearchPro))
        assertEquals(View.VISIBLE, users.view<View>(R.id.ConsSrch).visibility)
        click(users.view<RadioButton>(R.id.radioSearchWoman))
        click(users.view<RadioButton>(R.id.radioSearchMarried))
        users.view<EditText>(R.id.editTextAgeFrom).setText("25")
        users.view<EditText>(R.id.editTextAgeTo).setText("30")
        users.view<EditText>(R.id.editTextJob).setText("nur")
        users.view<Spinner>(R.id.spinner).setSelection(8)
        click(users.view(R.id.btnSearchUsers))
        waitFor("the search") { users.view<View>(R.id.progressBar).visibility == View.GONE }
        // Besides the match, each registered user differs from it in exactly one field: gender,
        // age, province, marriage or job. A single result therefore shows that every filter was
        // applied, and the option's user is left out as well.
        assertEquals(listOf("Sara Karimi"), users.userRows().texts(R.id.textView1))
    }

    @Test
    fun usersComeTenAPageAndMoreAtTheEnd() {
        register("me@x.com")
        // Thirteen users plus the option's user make fourteen rows: ten on the first page, newest
        // first, then four.
        for (i in 1..13) register("u$i@x.com", fname = "User$i")
        logIn("me@x.com")
        val activity = launch()
        val users = usersTab(activity, 10)
        val rv = users.userRows()
        assertEquals("User13 Karimi", rv.texts(R.id.textView1)[0])

        fun scrollToEnd() {
            // The toast is reset first, so each scroll is checked for its own loading toast.
            ShadowToast.reset()
            rv.scrollToEnd()
            assertTrue(ShadowToast.showedToast("درحال بارگذاری..."))
            waitFor("the next page") { users.view<View>(R.id.progressBar).visibility == View.GONE }
        }
        scrollToEnd()
        assertEquals(14, rv.adapter!!.itemCount)         // the Telegram user is the oldest
        assertEquals("Reza Ahmadi", rv.texts(R.id.textView1).last())
        scrollToEnd()                                     // an empty page leaves the list as it is
        assertEquals(14, rv.adapter!!.itemCount)
        click(users.view(R.id.btnSearchUsers))             // a search starts again from the first user
        waitFor("the search") { users.view<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals("User13 Karimi", rv.texts(R.id.textView1)[0])
        assertEquals(10, rv.adapter!!.itemCount)
    }

    @Test
    fun userPageShowsProfileLinksAndBlock() {
        register("me@x.com")
        register("sara@x.com", fname = "Sara")
        // The second user gets only an Instagram name, and the option's user only a Telegram id.
        call("Social.php", "idt" to "sara@x.com", "telegram" to "", "whatsapp" to "", "instagram" to "sara_i", "facebook" to "")
        call("Social.php", "idt" to "123", "telegram" to "reza_t", "whatsapp" to "", "instagram" to "", "facebook" to "")
        logIn("me@x.com")
        val activity = launch()
        val users = usersTab(activity, 2)
        val rows = users.userRows()
        // A holder bound to the Telegram user's row and then rebound to a row without Telegram
        // must hide the icon again, as happens when scrolling reuses a row.
        val reused = rows.holder(rows.texts(R.id.textView1).indexOfFirst { it.startsWith("Reza") })
        rows.reuse(reused, rows.texts(R.id.textView1).indexOfFirst { it.startsWith("Sara") })
        assertEquals(View.GONE, reused.itemView.findViewById<View>(R.id.telegram).visibility)

        val sara = openUserPage(activity, users.userRows(), "Sara")
        assertEquals("about me", sara.view<TextView>(R.id.txt_detailFragment_desc).text.toString())
        val picture = sara.view<ImageView>(R.id.img_detailFragment_slide)
        // The page's picture must load at 64 pixels high before its links are checked.
        waitForPicture(picture, 64)
        assertEquals(View.GONE, sara.view<View>(R.id.telegram).visibility)
        val block = sara.view<TextView>(R.id.txt_block_user)
        // The block label is filled in by a separate answer, so it is awaited before tapping.
        waitFor("the block state") { block.text.toString() == "قطع ارتباط" }
        click(sara.view(R.id.instagram))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://instagram.com/sara_i", opened.data.toString())

        click(block)
        waitForToast("قطع ارتباط با موفقیت انجام شد.")
        assertEquals("ایجاد ارتباط", block.text.toString())
        // Block.php with status 0 asks the server for the current block state, confirming that
        // each tap reached it.
        assertTrue(call("Block.php", "idt" to "me@x.com", "block" to "sara@x.com", "status" to "0", post = false).contains("status is blocked"))
        click(block)
        waitForToast("ایجاد ارتباط با موفقیت انجام شد.")
        assertTrue(call("Block.php", "idt" to "me@x.com", "block" to "sara@x.com", "status" to "0", post = false).contains("status is not blocked"))

        // a Telegram user's links are for premium viewers: the payment dialog opens instead
        activity.supportFragmentManager.popBackStack()
        val reza = openUserPage(activity, users.userRows(), "Reza")
        // Without premium, the Telegram id line shows fixed text instead of reza_t.
        assertEquals(" آی دی تلگرام: عضویت ویژه ", reza.view<TextView>(R.id.txt_detailFragment_tlg).text.toString())
        click(reza.view(R.id.telegram))
        assertTrue(activity.supportFragmentManager.fragments.any { it is DialogPeyment })
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun errorStatusesShowTheRetryControls() {
        register("me@x.com")
        register("sara@x.com", fname = "Sara")
        logIn("me@x.com")
        val activity = launch()
        // Switched after launch, so only the users tab's requests fail.
        answerAllWith(500)
        val users = activity.openTab(R.id.nav_users) as UsersFragment
        waitFor("the retry controls") { users.view<View>(R.id.btn_error_connection).visibility == View.VISIBLE }
        // This failing search runs for half a second before the server is switched back.
        click(users.view(R.id.btnSearchUsers))
        runFor()
        useStandIn()
        click(users.view(R.id.btnSearchUsers))            // a search that succeeds shows the hidden list
        waitFor("the users") { users.userRows().adapter?.itemCount == 2 }
        assertEquals(View.VISIBLE, users.userRows().visibility)

        answerAllWith(500)
        click(users.userRows().row(0).findViewById(R.id.rv_userRow_parent))
        val page = activity.supportFragmentManager.findFragmentById(R.id.users_fragment) as DetailUserFragment
        val retry = page.view<View>(R.id.btn_error_connection)
        waitFor("the page's error") { retry.visibility == View.VISIBLE && page.view<View>(R.id.txt_error_connection).visibility == View.VISIBLE }
        // With the page in its error state, the album, Telegram, block and report controls are
        // tapped, and none may open the album.
        for (id in listOf(R.id.txt_album_user, R.id.txt_detailFragment_tlg, R.id.txt_block_user, R.id.txt_detailFragment_report)) click(page.view(id))
        runFor()
        assertTrue(activity.supportFragmentManager.fragments.none { it is AlbumFragment })
        useStandIn()
        // The retry reloads the page once the server is restored.
        click(retry)
        waitFor("Sara's page") { page.view<TextView>(R.id.txt_detailFragment_title).text.startsWith("Sara") }
    }

    @Test
    fun conversationPagedAndSent() {
        register("me@x.com")
        register("sara@x.com", fname = "Sara")
        for (i in 1..10) sendMessage("sara@x.com", "me@x.com", "m$i")
        logIn("me@x.com")
        val activity = launch()
        val dialog = openConversation(activity, openUserPage(activity, usersTab(activity, 2).userRows(), "Sara"))
        val rv = dialog.requireView().findViewById<RecyclerView>(R.id.rv_comment_user)
        // Ten messages fill the first page, newest first.
        assertEquals((10 downTo 1).map { "m$it" }, rv.texts(R.id.txt_postComment_title))

        var shown = rv.adapter                            // each answer gets a new adapter
        dialog.requireView().findViewById<EditText>(R.id.editTextMess).setText("hello")
        click(dialog.requireView().findViewById(R.id.btnSendMess))
        // The first page now holds hello and m10 down to m2, so the next page holds only m1, and
        // the link to it is visible.
        waitFor("the sent message") { rv.adapter !== shown }
        assertEquals("hello", rv.texts(R.id.txt_postComment_title)[0])
        val next = dialog.requireView().findViewById<TextView>(R.id.txt_NextPage_comment)
        assertEquals(View.VISIBLE, next.visibility)
        shown = rv.adapter
        click(next)
        waitFor("the next page") { rv.adapter !== shown }
        assertEquals(listOf("m1"), rv.texts(R.id.txt_postComment_title))
        // comments.php confirms the message was stored from the logged-in user to the second user
        // with post 0.
        assertTrue(call("comments.php", "page" to "0", "id_from" to "sara@x.com", "id_to" to "me@x.com", post = false)
            .contains("\"id_from\":\"me@x.com\",\"id_to\":\"sara@x.com\",\"id_post\":0,\"msg\":\"hello\""))
    }

    @Test
    fun conversationErrorsRetryAndClosingBeforeTheAnswers() {
        register("me@x.com")
        register("sara@x.com", fname = "Sara")
        logIn("me@x.com")
        val activity = launch()
        val page = openUserPage(activity, usersTab(activity, 2).userRows(), "Sara")
        val manager = activity.supportFragmentManager
        answerAllWith(500)
        click(page.view(R.id.txt_send_user_message))
        // The conversation dialog is shown under the tag Test!, which this lookup relies on.
        val dialog = manager.findFragmentByTag("Test!") as DialogMessage
        val retry = dialog.view<View>(R.id.btn_error_connection)
        waitFor("the retry button") { retry.visibility == View.VISIBLE }
        // Sending while every request fails must give the error toast.
        click(dialog.view(R.id.btnSendMess))
        waitForToast("خطا در اتصال!!")
        useStandIn()
        click(retry)
        val rv = dialog.view<RecyclerView>(R.id.rv_comment_user)
        waitFor("the conversation") { rv.adapter != null }
        assertEquals(View.VISIBLE, rv.visibility)

        dialog.dismiss()
        // The tap only commits the dialog. The post runs after that commit, so it finds the new
        // dialog, sends and dismisses it before any answer arrives. runFor then delivers those
        // answers to a closed dialog, and the case passes if nothing throws.
        page.view<View>(R.id.txt_send_user_message).performClick()
        Handler(Looper.getMainLooper()).post {          // an empty message sent and closed before the answers
            val again = manager.findFragmentByTag("Test!") as DialogMessage
            again.view<View>(R.id.btnSendMess).performClick()
            again.dismiss()
            manager.executePendingTransactions()
        }
        runFor()
    }
}
