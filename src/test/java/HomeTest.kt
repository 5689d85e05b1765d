/*
 * Drives the home feed of MainActivity against the test API server. Each test creates posts
 * through helper calls, launches the activity, and then waits on the HomeFragment's RecyclerView
 * until its adapter reaches an expected count. The tests cover paging by scrolling to the end, a
 * search that replaces the list, the list of the user's own posts, the not-found and retry views,
 * and recovery once the server comes back on the same port. The two private extensions read the
 * feed list from the shown fragment and the subject text of each of its rows.
 */
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torravex.messenger.R
import com.torravex.messenger.activities.MainActivity
import com.torravex.messenger.fragments.HomeFragment
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class HomeTest : AppTest() {
    /**
     * Casts the shown fragment to HomeFragment, so a call made while another screen is on top
     * fails with a ClassCastException.
     */
    private fun MainActivity.posts(): RecyclerView = (shown() as HomeFragment).view(R.id.rel_postFragment_posts)

    /**
     * Subjects are read from each row's textView1 in the order rows(...) returns them, and the
     * assertions below expect newest first.
     */
    private fun RecyclerView.subjects(): List<String> = rows(this).map { it.findViewById<TextView>(R.id.textView1).text.toString() }

    @Test
    fun feedLoadsTwentyPostsThenMoreAtTheEnd() {
        register("sara@example.com")
        // 25 posts make one full page of 20 plus 5 more, and the newest, post 25, is expected at
        // the top.
        for (i in 1..25) sendPost("sara@example.com", "post $i")
        val posts = launch().posts()
        waitFor("the first page") { posts.adapter!!.itemCount == 20 }
        assertEquals("post 25", posts.subjects().first())
        posts.scrollToEnd()
        waitFor("the next page") { posts.adapter!!.itemCount == 25 }
    }

    @Test
    fun searchAfterScrollingStartsAtTheFirstResultAndReplacesTheList() {
        register("sara@example.com")
        sendPost("sara@example.com", "green apple")
        sendPost("sara@example.com", "apple pie")
        // 2 matching posts plus 23 others give 25 in all, so the unfiltered feed again pages as 20
        // and then 25.
        for (i in 1..23) sendPost("sara@example.com", "red car $i")
        val activity = launch()
        val home = activity.shown() as HomeFragment
        val posts = activity.posts()
        waitFor("the feed") { posts.adapter!!.itemCount == 20 }
        posts.scrollToEnd()
        waitFor("the next page") { posts.adapter!!.itemCount == 25 }
        val search = home.view<EditText>(R.id.editTextMess)
        val notFound = home.view<View>(R.id.rel_not_found)
        // A term that matches nothing must empty the list and show the not-found panel.
        search.setText("boat")
        waitFor("no result") { notFound.visibility == View.VISIBLE }
        assertEquals(0, posts.adapter!!.itemCount)
        search.setText("apple")
        waitFor("the search") { posts.adapter!!.itemCount == 2 }
        // Both matches are listed newest first, because apple pie was sent after green apple.
        assertEquals(listOf("apple pie", "green apple"), posts.subjects())
        assertEquals(View.GONE, notFound.visibility)
        posts.scrollToEnd()                               // the feed is not added to the results
        // Lets pending work run, so a page load started by the scroll would have landed before the
        // count is checked.
        runFor()
        assertEquals(2, posts.adapter!!.itemCount)
        search.setText("")                                // the feed again, paged from its start
        waitFor("the feed") { posts.adapter!!.itemCount == 20 }
        posts.scrollToEnd()
        waitFor("its next page") { posts.adapter!!.itemCount == 25 }
    }

    @Test
    fun errorStatusShowsTheRetryControls() {
        val activity = launch()
        // Set after launch, so the error status reaches the requests made when the my-posts item
        // opens.
        answerAllWith(500)
        val home = activity.openDrawerItem(R.id.nav_myPost).shown() as HomeFragment
        val retry = home.view<View>(R.id.btn_error_connection)
        waitFor("the retry controls") { retry.visibility == View.VISIBLE }
        // Typing a search term while the error is showing must not hide the error text.
        home.view<EditText>(R.id.editTextMess).setText("apple")
        runFor()
        assertEquals(View.VISIBLE, home.view<View>(R.id.txt_error_connection).visibility)
    }

    @Test
    fun myPostsShowsOnlyMine() {
        register("sara@example.com")
        register("omid@example.com")
        sendPost("sara@example.com", "by sara")
        sendPost("omid@example.com", "by omid")
        logIn("sara@example.com")
        val activity = launch()
        activity.openDrawerItem(R.id.nav_myPost)
        // The wait also checks idUsr, so it ends only once the fragment is bound to the logged-in
        // user and its list holds just that user's one post.
        waitFor("my posts") { (activity.shown() as HomeFragment).idUsr == "sara@example.com" && activity.posts().adapter!!.itemCount == 1 }
        assertEquals(listOf("by sara"), activity.posts().subjects())
    }

    @Test
    fun notFoundOnlyForNoPostsAndAnEmptyLastPageStopsLoading() {
        // With no posts at all, the first load must show the not-found panel.
        val empty = launch()
        val home = empty.shown() as HomeFragment
        waitFor("not found") { home.view<View>(R.id.rel_not_found).visibility == View.VISIBLE }

        register("sara@example.com")
        // Exactly 20 posts fill the first page, so the scroll asks for a second page that comes
        // back empty.
        for (i in 1..20) sendPost("sara@example.com", "post $i")
        val activity = launch()
        val feed = activity.shown() as HomeFragment
        val posts = activity.posts()
        waitFor("the first page") { posts.adapter!!.itemCount == 20 }
        posts.scrollToEnd()
        // The progress bar hiding marks the end of that empty load, which must neither show
        // not-found nor leave loading set, and the 20 rows must stay.
        waitFor("the empty page") { feed.view<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(View.GONE, feed.view<View>(R.id.rel_not_found).visibility)
        assertFalse(feed.loading)
        assertEquals(20, posts.adapter!!.itemCount)
    }

    @Test
    fun serverDownShowsRetryControlsAndRetryReloads() {
        server.stop()
        // Port 0 lets the system pick a free port, and use closes the socket at once, so nothing
        // listens there until the server is started on that port below.
        val port = ServerSocket(0).use { it.localPort }
        // Sets the messenger.api.url property to that port on the loopback address, so the first
        // loads cannot connect.
        System.setProperty("messenger.api.url", "http://127.0.0.1:$port/api/")
        val activity = launch()
        val home = activity.shown() as HomeFragment
        val retryPosts = home.view<View>(R.id.btn_error_connection)
        val retryBlog = activity.findViewById<View>(R.id.btn_error_connection_main)
        // Both the feed's retry button and the activity's blog retry button must appear.
        waitFor("the error controls") { retryPosts.visibility == View.VISIBLE && retryBlog.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, home.view<View>(R.id.txt_error_connection).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.txt_error_connection_main).visibility)

        // Restarting on the same port lets the retry clicks reach the URL set above without
        // relaunching the activity.
        server = ApiServer.start(port.toString())
        register("sara@example.com")
        sendPost("sara@example.com", "back again")
        click(retryPosts)
        click(retryBlog)
        val blog = activity.findViewById<RecyclerView>(R.id.rv_fragmentHome_blog)
        // The blog count is read null-safely, since its adapter may not be set before the reload.
        waitFor("the reload") { activity.posts().adapter!!.itemCount == 1 && (blog.adapter?.itemCount ?: 0) > 0 }
        assertEquals(View.GONE, retryPosts.visibility)
        assertEquals(View.VISIBLE, blog.visibility)
    }
}
