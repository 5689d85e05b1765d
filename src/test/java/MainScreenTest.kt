/*
 * Launches MainActivity as a guest and checks the main layout, the service it starts and the blog
 * list, whose first row opens its own link in a view intent.
 */
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.torravex.messenger.R
import com.torravex.messenger.fragments.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTest() {
    @Test
    fun guestSeesMainScreenWithBlogList() {
        val activity = launch()
        assertTrue(activity.findViewById<View>(R.id.toolbar) is Toolbar)
        assertTrue(activity.findViewById<View>(R.id.drawer_layout) is DrawerLayout)
        assertTrue(activity.findViewById<View>(R.id.btn_nav) is BottomNavigationView)
        assertTrue(activity.shown() is HomeFragment)
        // The first service started from the app must carry the package name as its action.
        assertEquals(activity.packageName, shadowOf(app).nextStartedService.action)

        val blog = activity.findViewById<RecyclerView>(R.id.rv_fragmentHome_blog)
        // The elvis operator binds tighter than the comparison, so a null adapter counts as 0 and
        // the wait goes on.
        waitFor("the blog list") { blog.adapter?.itemCount ?: 0 > 0 }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_blog).visibility)
        // The toolbar login button shows because no user is logged in.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_login_toolbar).visibility)
        val row = blog.findViewHolderForAdapterPosition(0)!!.itemView
        val link = row.findViewById<TextView>(R.id.txt_blogRow_link).text.toString()
        // The link text read from the row is what the opened intent's data must equal.
        click(row.findViewById(R.id.rel_blogRow_parent))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(link, opened.data.toString())
    }
}
