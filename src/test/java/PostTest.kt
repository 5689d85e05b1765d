/*
 * Drives the post detail screen with two users: setup has the first user publish one post and then
 * logs in the second, so the viewer is never the author. openFirstPost waits for the first row of
 * a list in a given container, clicks it and returns the last DetailPostFragment. The tests then
 * check counts, comments, likes, favourites, reports and errors, both on screen and through direct
 * server calls or the local MyDatabase. The counts line is read as comment count followed by like
 * count, so 12 comments and 1 like are expected as 12 and then 1.
 */
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torravex.messenger.R
import com.torravex.messenger.activities.MainActivity
import com.torravex.messenger.fragments.DetailPostFragment
import com.torravex.messenger.fragments.DetailUserFragment
import com.torravex.messenger.fragments.FavFragment
import com.torravex.messenger.sqlite.MyDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class PostTest : AppTest() {
    @Before
    fun aPostBySara() {
        register("sara@example.com", fname = "Sara")
        register("omid@example.com", fname = "Omid")
        sendPost("sara@example.com", "post 1", "the whole text of post 1")
        logIn("omid@example.com")
    }

    /**
     * The defaults open from the home feed; the favourites test passes its own list id.
     */
    private fun openFirstPost(activity: MainActivity, container: Int = R.id.place_holder, list: Int = R.id.rel_postFragment_posts): DetailPostFragment {
        val posts = activity.shown(container)!!.view<RecyclerView>(list)
        // Waits until row 0 has a view holder, because the click needs its item view.
        waitFor("the list") { posts.findViewHolderForAdapterPosition(0) != null }
        click(posts.findViewHolderForAdapterPosition(0)!!.itemView)
        // Opening twice can leave more than one detail fragment, so the last one in the manager's
        // list is taken.
        return activity.supportFragmentManager.fragments.filterIsInstance<DetailPostFragment>().last()
    }

    /**
     * Pulls the digits of countLike from the lastPosts.php reply for post 1, so a reply holding
     * countLike "3" gives "3"; a reply without it throws.
     */
    private fun serverLikes(): String = Regex("\"countLike\":\"(\\d+)\"").find(call("lastPosts.php", "id" to "1", post = false))!!.groupValues[1]

    @Test
    fun detailShowsPostCountsCommentsByPageAndLikers() {
        // 12 comments with a page size of 10 give a first page of 10 and a second page of 2, after
        // which the next-page control hides.
        for (i in 1..12) sendMessage("omid@example.com", "", "comment $i", post = "1")
        // After this call the counts show one like and one liker is listed.
        call("Like.php", "idt" to "sara@example.com", "id_post" to "1", "delet" to "1", post = false)
        val activity = launch()
        val detail = openFirstPost(activity)
        // The detail must be placed in the post_fragment container.
        assertEquals(detail, activity.shown(R.id.post_fragment))
        assertEquals("post 1", detail.view<TextView>(R.id.txt_detailFragment_title).text)
        assertEquals("the whole text of post 1", detail.view<TextView>(R.id.txt_detailFragment_desc).text)
        assertEquals("نویسنده: Sara Karimi", detail.view<TextView>(R.id.txt_row_footer_right).text)
        val counts = detail.view<TextView>(R.id.txt_row_footer_left)
        waitFor("the counts") { counts.text == "\uD83D\uDCAC12 \uD83D\uDC4D1 ✅" }
        val comments = detail.view<RecyclerView>(R.id.rv_comment_post)
        val likers = detail.view<RecyclerView>(R.id.rv_like_post)
        waitFor("comments and likers") { comments.adapter?.itemCount == 10 && likers.adapter?.itemCount == 1 }
        val next = detail.view<View>(R.id.txt_NextPage_comment)
        assertEquals(View.VISIBLE, next.visibility)
        click(next)
        waitFor("the second page") { comments.adapter?.itemCount == 2 }
        assertEquals(View.GONE, next.visibility)
    }

    @Test
    fun heartSavesAndLikesThenRemovesBoth() {
        val detail = openFirstPost(launch())
        val heart = detail.view<ImageView>(R.id.img_detailFragment_fav)
        val counts = detail.view<TextView>(R.id.txt_row_footer_left)
        // The first click turns the heart black, adds the like on the server and stores the post
        // in MyDatabase; the second click undoes all three.
        click(heart)
        assertEquals("black", heart.contentDescription)
        waitFor("the like") { counts.text == "\uD83D\uDCAC0 \uD83D\uDC4D1 ✅" }
        assertEquals("1", serverLikes())
        // getUniqeData(1) returns a cursor, which use closes once its row count has been read.
        assertEquals(1, MyDatabase(app).getUniqeData(1).use { it.count })
        click(heart)
        assertEquals("white", heart.contentDescription)
        waitFor("the unlike") { counts.text == "\uD83D\uDCAC0 \uD83D\uDC4D0 ✅" }
        assertEquals("0", serverLikes())
        assertEquals(0, MyDatabase(app).getUniqeData(1).use { it.count })
    }

    @Test
    fun favouritesListTheSavedPostAndOpenIt() {
        MyDatabase(app).run { onUpgrade(writableDatabase, 1, 2) }
        val activity = launch()
        // Clicking the heart in the detail saves the post, which the favourites tab must then
        // list.
        click(openFirstPost(activity).view(R.id.img_detailFragment_fav))
        activity.openTab(R.id.nav_favorite)
        waitFor("favourites") { activity.shown() is FavFragment }
        val saved = rows(activity.shown()!!.view(R.id.rv_favFragment_list)).single()
        assertEquals("post 1", saved.findViewById<TextView>(R.id.textView1).text)
        // Opened from the favourites list, the detail goes into the fav_fragment container.
        val detail = openFirstPost(activity, list = R.id.rv_favFragment_list)
        assertEquals(detail, activity.shown(R.id.fav_fragment))
        assertEquals("the whole text of post 1", detail.view<TextView>(R.id.txt_detailFragment_desc).text)
    }

    @Test
    fun commentIsStoredAndTheListReloads() {
        val detail = openFirstPost(launch())
        detail.view<EditText>(R.id.editTextMess).setText("nice post")
        // Sending must store the comment on post 1 and reload the list to show it.
        click(detail.view(R.id.btnSendMess))
        val comments = detail.view<RecyclerView>(R.id.rv_comment_post)
        waitFor("the comment") { comments.adapter?.itemCount == 1 }
        assertEquals("nice post", rows(comments).single().findViewById<TextView>(R.id.txt_postComment_title).text)
        assertTrue(call("comments.php", "page" to "0", "id" to "1", post = false).contains("\"msg\":\"nice post\""))
    }

    @Test
    fun reportsOfThePostAndItsAuthorAreSent() {
        val activity = launch()
        val detail = openFirstPost(activity)
        click(detail.view(R.id.txt_detailFragment_report))
        // Toast counts keep the two reports apart: the post's report makes 1 and the author's
        // makes 2.
        waitFor("the post report") { ShadowToast.shownToastCount() == 1 }
        assertEquals("گزارش شما با موفقیت به ما ارسال گردید.", ShadowToast.getTextOfLatestToast())
        // Clicking the author line opens the author's page in the detail_post_fragment container.
        click(detail.view(R.id.txt_row_footer_right))
        val author = activity.shown(R.id.detail_post_fragment) as DetailUserFragment
        click(author.view(R.id.txt_detailFragment_report))
        waitFor("the user report") { ShadowToast.shownToastCount() == 2 }
        assertEquals("گزارش شما با موفقیت به ما ارسال گردید.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun errorStatusesShowErrorsAndRetryShowsTheComments() {
        sendMessage("omid@example.com", "", "first", post = "1")
        val activity = launch()
        // Set after launch but before the post opens, so every request made by the detail fails.
        answerAllWith(500)
        val detail = openFirstPost(activity)
        val retry = detail.view<View>(R.id.btn_error_connection)
        val counts = detail.view<TextView>(R.id.txt_row_footer_left)
        // The failure shows the retry button and replaces the counts line with the error text.
        waitFor("the error views") { retry.visibility == View.VISIBLE && counts.text == "بارگذاری مجدد ❌" }
        for (id in listOf(R.id.img_detailFragment_fav, R.id.btnSendMess, R.id.txt_detailFragment_report)) click(detail.view(id))
        // Four toasts are expected: one from the failed like list and one from each of the three
        // clicks.
        waitFor("the like list's and these three failures") { ShadowToast.shownToastCount() == 4 }
        useStandIn()
        // After useStandIn(), the retry must load the one comment and show the list.
        click(retry)
        val comments = detail.view<RecyclerView>(R.id.rv_comment_post)
        waitFor("the comments") { comments.adapter?.itemCount == 1 }
        assertEquals(View.VISIBLE, comments.visibility)
    }

    @Test
    fun leavingThePostAndItsAuthorBeforeTheAnswers() {
        val activity = launch()
        val detail = openFirstPost(activity)
        click(detail.view(R.id.txt_row_footer_right))
        val author = activity.shown(R.id.detail_post_fragment) as DetailUserFragment
        runFor()
        // The clicks use performClick directly, and both screens are popped before their answers
        // are run.
        detail.view<View>(R.id.txt_detailFragment_report).performClick()
        author.view<View>(R.id.txt_block_user).performClick()
        author.view<View>(R.id.txt_detailFragment_report).performClick()
        activity.supportFragmentManager.popBackStackImmediate()
        activity.supportFragmentManager.popBackStackImmediate()
        runFor()
        // No toast may appear for answers that arrive after both screens are gone, while the
        // Block.php reply is expected to show the block made before leaving.
        assertEquals(0, ShadowToast.shownToastCount())
        assertTrue(call("Block.php", "idt" to "omid@example.com", "block" to "sara@example.com", "status" to "0", post = false).contains("status is blocked"))
    }
}
