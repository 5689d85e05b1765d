/*
 * Checks where the rules page and the toolbar and drawer-header images send the user. Robolectric
 * shadows read the URL that the WebView was asked to load and the intents that the activity
 * started.
 */
import android.content.Intent
import android.webkit.WebView
import android.widget.ImageView
import com.google.android.material.navigation.NavigationView
import com.torravex.messenger.R
import com.torravex.messenger.fragments.LawFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rules page and the toolbar and drawer-header links. */
class LinksTest : AppTest() {
    @Test
    fun rulesPageLoadsInTheWebView() {
        val activity = launch()
        activity.openDrawerItem(R.id.nav_law)
        val law = activity.shown() as LawFragment
        // The shadow WebView records the last URL it was asked to load, so the page itself never
        // has to load.
        assertEquals("https://messenger-app.example/blog/قوانین-و-مقررات/",
            shadowOf(law.view<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun channelBotSiteAndShare() {
        val activity = launch()
        val header = activity.findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0)
        // Each image is paired with the URL its ACTION_VIEW intent must carry; the logo is looked
        // up in the drawer's first header view rather than in the activity layout.
        for ((view, url) in listOf(
            activity.findViewById<ImageView>(R.id.img_channell) to "https://t.me/example_channel",
            activity.findViewById<ImageView>(R.id.img_robot) to "https://t.me/example_bot",
            header.findViewById<ImageView>(R.id.img_logo) to "https://messenger.example",
        )) {
            click(view)
            // nextStartedActivity takes the oldest started intent off Robolectric's queue, so each
            // pass checks the intent from its own click.
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(url, opened.data.toString())
        }

        click(activity.findViewById(R.id.img_share))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share goes through a chooser: the ACTION_SEND intent travels in the chooser's
        // EXTRA_INTENT, and its text must include the store page link.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://cafebazaar.ir/app/com.torravex.messenger/"))
    }
}
