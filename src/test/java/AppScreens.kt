import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torravex.messenger.R
import com.torravex.messenger.activities.MainActivity
import com.torravex.messenger.dialog.DialogMessage
import com.torravex.messenger.fragments.DetailUserFragment
import com.torravex.messenger.fragments.UsersFragment
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Helpers for pictures, the users tab, a user's page and the conversation (AccountTest, MessagingRulesTest, PagedListsTest). */
abstract class AppScreens : AppTest() {
    /**
     * Waits until [image] shows a loaded picture [height] pixels high. Picasso hands a finished
     * picture over after a 200 ms delay on its own looper, so the clock is moved on while waiting.
     */
    protected fun waitForPicture(image: ImageView, height: Int) = waitFor("the picture") {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        (image.drawable as? BitmapDrawable)?.bitmap?.height == height
    }

    /** The users tab as a logged-in user sees it, once [rows] users have arrived. */
    protected fun usersTab(activity: MainActivity, rows: Int): UsersFragment {
        val users = activity.openTab(R.id.nav_users) as UsersFragment
        waitFor("$rows users") { users.userRows().adapter?.itemCount == rows }
        return users
    }

    protected fun UsersFragment.userRows(): RecyclerView = requireView().findViewById(R.id.rel_userFragment_users)

    protected fun RecyclerView.texts(id: Int): List<String> =
        (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id).text.toString() }

    /** Taps the row of the user named [fname] and waits for their page. */
    protected fun openUserPage(activity: MainActivity, rv: RecyclerView, fname: String): DetailUserFragment {
        val row = rv.texts(R.id.textView1).indexOfFirst { it.startsWith(fname) }
        click(rv.row(row).findViewById(R.id.rv_userRow_parent))
        val page = activity.supportFragmentManager.findFragmentById(R.id.users_fragment) as DetailUserFragment
        waitFor("$fname's page") { page.view<TextView>(R.id.txt_detailFragment_title).text.startsWith(fname) }
        return page
    }

    /** Opens the conversation from a user's page and waits for its first answer. */
    protected fun openConversation(activity: MainActivity, page: DetailUserFragment): DialogMessage {
        click(page.view(R.id.txt_send_user_message))
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DialogMessage>().single()
        waitFor("the conversation") { dialog.requireView().findViewById<RecyclerView>(R.id.rv_comment_user).adapter != null }
        return dialog
    }
}
