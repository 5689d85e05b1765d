import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torravex.messenger.R
import com.torravex.messenger.activities.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start here, where Robolectric is the host: creates MainActivity against the API
 * server that -Dmessenger.api.url names, waits for its first answers, prints what the main screen
 * shows and saves a screenshot to target/main-screen.png (blank where Robolectric has no native
 * graphics for the machine). Run by the pom's start profile, not by the plain test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        checkNotNull(System.getProperty("messenger.api.url")) { "set -Dmessenger.api.url" }
        startProviders()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val blog = activity.findViewById<RecyclerView>(R.id.rv_fragmentHome_blog)
        val posts = activity.findViewById<RecyclerView>(R.id.rel_postFragment_posts)
        val homeProgress = activity.findViewById<View>(R.id.place_holder).findViewById<View>(R.id.progressBar)
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end &&
            (activity.findViewById<View>(R.id.progressBar_main).visibility == View.VISIBLE ||
                homeProgress.visibility == View.VISIBLE)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        val toolbar = listOf(R.id.btn_login_toolbar, R.id.txt_fullname_main, R.id.txt_username_main, R.id.txt_count_message)
            .map { activity.findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }
        println("toolbar: " + toolbar.joinToString(" | ") { it.text })
        println("blog: " + rows(blog, R.id.txt_blogRow_title))
        println("posts: " + rows(posts, R.id.textView1))
        if (activity.findViewById<View>(R.id.txt_error_connection_main).visibility == View.VISIBLE) {
            println("the server did not answer: " + System.getProperty("messenger.api.url"))
        }

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/main-screen.png")
    }

    private fun rows(list: RecyclerView, textId: Int): String =
        (0 until list.childCount).joinToString(" | ") { list.getChildAt(it).findViewById<TextView>(textId).text }
}
