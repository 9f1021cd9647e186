package ru.drarelor.merchant.view.pages.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvoro.mpos.Screens.click;
import static ru.telvoro.mpos.Screens.next;
import static ru.telvoro.mpos.Screens.open;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.view.pages.web.WebBrowserActivity;
import ru.telvoro.mpos.Merchant;
import stubs.server.PaymentServer;

/** Job 13: instructions, rules and FAQ from the server in the web screen; About. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * Shared by the test in this class: set in startServer before any test runs and stopped once
     * all have finished.
     */
    private static PaymentServer server;

    @BeforeClass
    public static void startServer() {
        server = Merchant.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void pagesFromTheServerAndAbout() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Merchant.activate(context);
        HelpActivity help = open(HelpActivity.class, new Intent(context, HelpActivity.class));
        // The three arrays are parallel: index i pairs a menu item with the caption string and the
        // URL it must lead to. Instructions use their own URI string, while rules and FAQ append a
        // path to help_uri.
        int[] items = {R.id.instructionsMenu, R.id.rulesMenu, R.id.faqMenu};
        int[] titles = {R.string.instructions_title, R.string.rules_title, R.string.faq_title};
        String[] urls = {context.getString(R.string.help_instructions_uri),
                context.getString(R.string.help_uri) + "/help/rules", context.getString(R.string.help_uri) + "/help/faq"};
        for (int i = 0; i < items.length; i++) {
            click(help, items[i]);
            Intent page = next(help);
            // The URL reaches the web screen only as the "url" extra of the intent the help screen
            // starts.
            assertEquals(urls[i], page.getStringExtra("url"));
            WebBrowserActivity web = (WebBrowserActivity) open(page);
            assertEquals(urls[i], shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
            assertEquals(context.getString(titles[i]), ((TextView) web.findViewById(R.id.caption)).getText().toString());
            // A real HTTP request proves the page exists on the server, not just that the web view
            // was asked to load it.
            HttpURLConnection served = (HttpURLConnection) new URL(urls[i]).openConnection();
            assertEquals(200, served.getResponseCode());
            assertTrue(served.getContentType().startsWith("text/html"));
        }

        click(help, R.id.aboutMenu);
        AboutAppActivity about = (AboutAppActivity) open(next(help));
        // Idling the main looper runs the work the About screen posted, so its text views are
        // filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.version) + " 1.0", ((TextView) about.findViewById(R.id.versionApp)).getText().toString());
        // The expected text uses the current year, so in year Y it is "© Y " followed by app_name.
        assertEquals("\u00a9 " + Calendar.getInstance().get(Calendar.YEAR) + " " + context.getString(R.string.app_name),
                ((TextView) about.findViewById(R.id.copyrightView)).getText().toString());
    }
}
