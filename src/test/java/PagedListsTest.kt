/*
 * Checks lists that load more as they are scrolled to the end, together with the error and guest
 * cases around them. Blocked users come in pages of 10 and album pictures in loads of 3. Server
 * state is set up through direct call(...) requests before the activity is launched, and each step
 * waits on the adapter count.
 */
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.torravex.messenger.R
import com.torravex.messenger.fragments.AlbumFragment
import com.torravex.messenger.fragments.BlockedFragment
import com.torravex.messenger.fragments.LoginFragment
import java.util.Base64
import org.junit.Assert.assertTrue
import org.junit.Test

/** Blocked users, a row opening that user's page, and the album, each loading more on scrolling to the end. */
class PagedListsTest : AppScreens() {
    /**
     * Starts the test server with an extra user whose id, 123, the album test logs in as.
     */
    override fun serverOptions() = arrayOf("--telegram-user", "123", "reza_a", "Reza", "Ahmadi")

    @Test
    fun blockedUsersPaged() {
        register("me@x.com")
        // 11 blocked users give a full first page of 10 and a second page of 1.
        for (i in 1..11) {
            register("u$i@x.com", fname = "User$i")
            call("Block.php", "idt" to "me@x.com", "block" to "u$i@x.com", "status" to "1", post = false)
        }
        logIn("me@x.com")
        val activity = launch()
        activity.openDrawerItem(R.id.nav_blocked)
        assertTrue(activity.shown() is BlockedFragment)
        val list = activity.shown()!!.view<RecyclerView>(R.id.rel_userFragment_users)
        waitFor("the first page") { list.adapter?.itemCount == 10 }
        list.scrollToEnd()
        waitFor("the second page") { list.adapter?.itemCount == 11 }
        // The last user, on the second page, must still open that user's page.
        openUserPage(activity, list, "User11")
    }

    @Test
    fun albumShowsThreeMorePicturesOnEachScroll() {
        logIn("123")
        for (i in 1..5) {
            // Each picture is sent as Base64 text, and the server's reply must report the upload.
            val image = Base64.getEncoder().encodeToString("picture $i".toByteArray())
            assertTrue(call("upPic.php", "idt" to "123", "image" to image).contains("uploaded"))
        }
        val activity = launch()
        // The album button is on the screen shown by the nav_login tab.
        activity.openTab(R.id.nav_login)
        click(activity.shown()!!.view(R.id.btn_album_user))
        assertTrue(activity.shown() is AlbumFragment)
        val list = activity.shown()!!.view<RecyclerView>(R.id.rel_albumFragment_users)
        // 5 pictures at 3 per load: 3 first, then the remaining 2 bring the count to 5.
        waitFor("three pictures") { list.adapter?.itemCount == 3 }
        list.scrollToEnd()
        waitFor("the other two") { list.adapter?.itemCount == 5 }
        answerAllWith(500)                               // an error status shows the retry controls
        list.scrollToEnd()
        waitFor("the retry controls") { activity.shown()!!.view<View>(R.id.btn_error_connection).visibility == View.VISIBLE }
    }

    @Test
    fun blockedUsersForAGuestOnAnErrorAndWhenLeft() {
        val activity = launch().openDrawerItem(R.id.nav_blocked)
        // A guest who opens the blocked list must end up on the login screen.
        runFor()
        assertTrue(activity.shown() is LoginFragment)

        register("me@x.com")
        logIn("me@x.com")
        answerAllWith(500)
        val retry = activity.openDrawerItem(R.id.nav_blocked).shown()!!.view<View>(R.id.btn_error_connection)
        waitFor("the retry button") { retry.visibility == View.VISIBLE }
        useStandIn()
        // After useStandIn(), the list is opened without idling and left at once, before its
        // answer arrives.
        activity.openDrawerItem(R.id.nav_blocked, idle = false).back()
    }
}
