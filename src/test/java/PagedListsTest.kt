import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.torravex.messenger.R
import com.torravex.messenger.fragments.AlbumFragment
import com.torravex.messenger.fragments.BlockedFragment
import java.time.Duration
import java.util.Base64
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Blocked users (job 23) and the album (job 25), each loading more on scrolling to the end. */
class PagedListsTest : AppTest() {
    override fun serverOptions() = arrayOf("--telegram-user", "123", "reza_a", "Reza", "Ahmadi")

    private fun scrollToEnd(list: RecyclerView) {
        list.smoothScrollToPosition(list.adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun blockedUsersPaged() {
        register("me@x.com")
        for (i in 1..11) {
            register("u$i@x.com", fname = "User$i")
            call("Block.php", "idt" to "me@x.com", "block" to "u$i@x.com", "status" to "1", post = false)
        }
        logIn("me@x.com")
        val activity = launch()
        activity.findViewById<NavigationView>(R.id.navigation_view).menu.performIdentifierAction(R.id.nav_blocked, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.shown() is BlockedFragment)
        val list = activity.shown()!!.view<RecyclerView>(R.id.rel_userFragment_users)
        waitFor("the first page") { list.adapter?.itemCount == 10 }
        scrollToEnd(list)
        waitFor("the second page") { list.adapter?.itemCount == 11 }
    }

    @Test
    fun albumShowsThreeMorePicturesOnEachScroll() {
        logIn("123")
        for (i in 1..5) {
            val image = Base64.getEncoder().encodeToString("picture $i".toByteArray())
            assertTrue(call("upPic.php", "idt" to "123", "image" to image).contains("uploaded"))
        }
        val activity = launch()
        activity.findViewById<BottomNavigationView>(R.id.btn_nav).selectedItemId = R.id.nav_login
        shadowOf(Looper.getMainLooper()).idle()
        click(activity.shown()!!.view(R.id.btn_album_user))
        assertTrue(activity.shown() is AlbumFragment)
        val list = activity.shown()!!.view<RecyclerView>(R.id.rel_albumFragment_users)
        waitFor("three pictures") { list.adapter?.itemCount == 3 }
        scrollToEnd(list)
        waitFor("the other two") { list.adapter?.itemCount == 5 }
    }
}
