/*
 * Fills the stub server with a day of card payments made through BillService, including a void, a
 * refund, a chargeback and one declined payment. It then reads them back through the history
 * screens. The pay helper authorizes against the newest activation's hash, and tab finds the
 * PaymentsFragment of a type whether it sits in the tabbed pager or alone in a single-list screen.
 * The shows helper waits until that fragment's header and row count match a given count and total.
 * The main test walks the tabs, the previous and next day, swipes and the calendar picker. The
 * second test checks the header's wording for counts of one, two and five.
 */
package ru.drarelor.merchant.view.pages.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvoro.mpos.Screens.await;
import static ru.telvoro.mpos.Screens.click;
import static ru.telvoro.mpos.Screens.next;
import static ru.telvoro.mpos.Screens.open;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.bill.AuthResponse;
import ru.drarelor.merchant.business.services.BillService;
import ru.drarelor.merchant.business.services.PaymentService;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.view.FragmentTabs;
import ru.drarelor.merchant.view.PaymentsMenuActivity;
import ru.drarelor.merchant.view.components.box.statistic.StatisticInfo;
import ru.drarelor.merchant.view.pages.statistic.calendar.CalendarActivity;
import ru.telvoro.mpos.Merchant;
import stubs.server.PaymentServer;

/** Job 10: the history of a day from the server's records, by tab, by day and by type. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private static PaymentServer server;

    @BeforeClass
    public static void startServer() {
        server = Merchant.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /** A card payment made through the app's own auth call; its id, or null when the server declined it. */
    static String pay(PaymentServer server, Context context, String pan, double amount, String desc) {
        // Uses the hash of the last activation the server recorded, which is the one made by the
        // calling test, and wraps the PAN into a card track string; any response other than an
        // AuthResponse maps to null.
        List<PaymentServer.Activation> a = server.activations();
        Object r = new BillService(context).auth(new Settings(context).getDeviceId(), a.get(a.size() - 1).hash,
                "%B" + pan + "^TEST/CARD^2812101?", amount, desc, null, null, false, 1, null);
        return r instanceof AuthResponse ? ((AuthResponse) r).auth.id : null;
    }

    /** The list of this type on the screen: a tab of the pager, or the one list of a single-type screen. */
    static PaymentsFragment tab(FragmentActivity screen, StatisticType type) {
        // Checks the single-list content slot and the first three pager pages, whose tags follow
        // FragmentPagerAdapter's naming; a page the pager has not created yet gives null and is
        // skipped.
        FragmentManager fm = screen.getSupportFragmentManager();
        for (Fragment f : new Fragment[]{fm.findFragmentById(R.id.content), fm.findFragmentByTag("android:switcher:" + R.id.pager + ":0"),
                fm.findFragmentByTag("android:switcher:" + R.id.pager + ":1"), fm.findFragmentByTag("android:switcher:" + R.id.pager + ":2")})
            if (f instanceof PaymentsFragment && ((PaymentsFragment) f).type == type) return (PaymentsFragment) f;
        // Null when no matching fragment exists yet; shows then never succeeds for it.
        return null;
    }

    private static String header(PaymentsFragment f) {
        // The header text, such as "2 payments approved: 130,00 р.".
        return ((TextView) f.getView().findViewById(R.id.priceView)).getText().toString();
    }

    private static int rows(PaymentsFragment f) {
        return ((ListView) f.getView().findViewById(R.id.listView)).getAdapter().getCount();
    }

    /**
     * Count "2" with total 130 matches the header "2 payments approved: 130,00 р." only while the
     * list also holds exactly two rows; the total is formatted by the app's own doubleFormat.
     */
    private static boolean shows(PaymentsFragment f, String count, double total) throws InterruptedException {
        return await(() -> f != null && f.getView() != null && header(f).startsWith(count + " ")
                && header(f).endsWith(SystemTools.doubleFormat(total) + " р.") && rows(f) == Integer.parseInt(count));
    }

    @Test
    public void dayByTabDayAndTypeFromTheServer() throws Exception {
        Merchant.activate(context);
        // Coffee 100 and tea 30 stay approved, for 130. Cake 50 is voided and counts under voided
        // only, and the 70 payment is declined. Coffee also gets a 40 refund and a 25 chargeback,
        // which go to their own lists and leave the approved total at 130.
        String coffee = pay(server, context, "4111111111111111", 100, "coffee");
        pay(server, context, "5555555555554444", 30, "tea");
        String cake = pay(server, context, "4111111111111111", 50, "cake");
        new PaymentService(context).pVoid(cake, new Settings(context).getDeviceId(), server.activations().get(server.activations().size() - 1).hash);
        // The server declines this card, so pay returns null.
        assertEquals(null, pay(server, context, "4111111111111112", 70, "wrong card"));
        new PaymentService(context).refund(coffee, new Settings(context).getDeviceId(), server.activations().get(server.activations().size() - 1).hash, 40.0, "broken");
        server.addChargeback(coffee, 25, "fraud");

        PaymentsMenuActivity menu = open(PaymentsMenuActivity.class, new Intent(context, PaymentsMenuActivity.class));
        click(menu, R.id.paymentsMenu);
        // The payments menu item starts the tabbed FragmentTabs screen, which is opened from the
        // started intent.
        FragmentTabs tabs = (FragmentTabs) open(next(menu));
        PaymentsFragment approved = tab(tabs, StatisticType.approved);
        assertTrue(shows(approved, "2", 130));
        ListView list = approved.getView().findViewById(R.id.listView);
        String shown = "";
        // Rows are built through the adapter directly; their order is not fixed here, so the check
        // uses contains for each row.
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown += ((TextView) row.findViewById(R.id.textViewDescription)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textViewAmount)).getText() + ";";
        }
        assertTrue(shown, shown.contains("coffee 100,00 " + context.getString(R.string.r) + ";")
                && shown.contains("tea 30,00 " + context.getString(R.string.r) + ";"));

        // Today: next is hidden; the previous day has nothing, and next comes back to today.
        View btnNext = approved.getView().findViewById(R.id.btnNext);
        assertEquals(View.INVISIBLE, btnNext.getVisibility());
        // Going back one day reloads the list empty and makes next visible again.
        approved.getView().findViewById(R.id.btnPrev).performClick();
        assertTrue(shows(approved, "0", 0));
        assertEquals(View.VISIBLE, btnNext.getVisibility());
        btnNext.performClick();
        assertTrue(shows(approved, "2", 130));
        // The voided tab is found while the pager stays put. Declined is looked up only after
        // moving the pager to page 0, and page 1 is restored afterwards, since pages far from the
        // current one may not exist yet.
        assertTrue(shows(tab(tabs, StatisticType.voided), "1", 50));
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(0);
        assertTrue(shows(tab(tabs, StatisticType.declined), "1", 70));
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(1);

        // Refunds and chargebacks each open their own list; a swipe there moves the day.
        click(menu, R.id.refundsMenu);
        // Swiping right, from x 20 to 300, moves the refunds list to the previous day, which is
        // empty; swiping back left returns to today's single refund of 40.
        Activity refunds = open(next(menu));
        PaymentsFragment refundList = tab((FragmentActivity) refunds, StatisticType.refunds);
        assertTrue(shows(refundList, "1", 40));
        swipe(refunds, 20, 300);
        assertTrue(shows(refundList, "0", 0));
        swipe(refunds, 300, 20);
        assertTrue(shows(refundList, "1", 40));
        click(menu, R.id.chargebackMenu);
        Activity chargebacks = open(next(menu));
        assertTrue(shows(tab((FragmentActivity) chargebacks, StatisticType.chargeback), "1", 25));
        // The calendar (the day it sets is then the day of every list): a day picked there is shown.
        approved.getView().findViewById(R.id.btnCalendar).performClick();
        // The calendar is started for a result, so its choice comes back through receiveResult
        // below.
        ShadowActivity.IntentForResult asked = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(CalendarActivity.class.getName(), asked.intent.getComponent().getClassName());
        CalendarActivity calendar = open(CalendarActivity.class, asked.intent);
        Calendar day = Calendar.getInstance();
        // Yesterday, except on the first of a month, where it stays on today so the wanted day
        // lies in the month the calendar shows.
        day.add(Calendar.DATE, day.get(Calendar.DATE) > 1 ? -1 : 0);
        // The framework's clock under Robolectric starts in 1970: the calendar is put on today's month, as it opens on a device.
        ((CalendarView) ((ViewGroup) calendar.findViewById(android.R.id.content)).getChildAt(0)).setDate(System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pick(calendar.getWindow().getDecorView(), day));
        assertTrue(calendar.isFinishing());
        // Robolectric does not pass results between activities by itself, so the calendar's result
        // is handed to the tabs screen by hand; the screen keeps the picked time in its intent
        // under Extras.time.
        shadowOf(tabs).receiveResult(asked.intent, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
        assertEquals(SystemTools.formatDate(day.getTimeInMillis()), SystemTools.formatDate(tabs.getIntent().getLongExtra(Extras.time, 0)));
        // Every payment was made today, so only a different day has to show an empty list.
        if (day.get(Calendar.DATE) != Calendar.getInstance().get(Calendar.DATE)) assertTrue(shows(approved, "0", 0));

    }

    @Test
    public void headerReadsForOneTwoAndFiveAndTheCalendarButtonHasAWord() {
        // A bare Activity inflates the payments layout alone, so the header view can be fed values
        // without any server data.
        View page = Robolectric.buildActivity(Activity.class).setup().get().getLayoutInflater().inflate(R.layout.payments, null);
        assertEquals("Calendar", ((Button) page.findViewById(R.id.btnCalendar)).getText().toString());
        Calendar day = Calendar.getInstance();
        // A fixed date gives a fixed date line whenever the test runs.
        day.set(2026, Calendar.DECEMBER, 12);
        StatisticInfo info = page.findViewById(R.id.descView);
        String[] shown = {"1 payment approved: 100,00 р.", "2 payments declined: 100,00 р.", "5 payments voided: 100,00 р."};
        StatisticType[] types = {StatisticType.approved, StatisticType.declined, StatisticType.voided};
        for (int i = 0; i < 3; i++) {
            // Counts 1, 2 and 5 cover the singular and two plural forms of the word, each with its
            // type's verb and the same total of 100.
            info.setValue(types[i], new int[]{1, 2, 5}[i], 100, day.getTimeInMillis());
            assertEquals("For 12 December 2026", ((TextView) info.findViewById(R.id.dateView)).getText().toString());
            assertEquals(shown[i], ((TextView) info.findViewById(R.id.priceView)).getText().toString());
        }
    }

    /** A fling across the screen from x1 to x2. */
    private static void swipe(Activity screen, float x1, float x2) {
        // All three events share one down time and are 20 ms apart at a fixed y of 200, so the
        // gesture is a quick horizontal move from x1 to x2.
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 200, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 200, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, 200, 0));
    }

    /** Taps the day of the month shown, as a user does, through the month view's own click action. */
    private static boolean pick(View view, Calendar day) {
        // The month view's days are asked for as virtual accessibility nodes by day number; the
        // node's description must hold the wanted month and year, so a day of a neighbouring month
        // is not clicked.
        AccessibilityNodeProvider provider = view.getAccessibilityNodeProvider();
        int dayOfMonth = day.get(Calendar.DATE);
        if (provider != null) {
            AccessibilityNodeInfo node = provider.createAccessibilityNodeInfo(dayOfMonth);
            if (node != null && node.isEnabled() && String.valueOf(node.getContentDescription())
                    .contains(new SimpleDateFormat("MMMM yyyy").format(day.getTime())))
                return provider.performAction(dayOfMonth, AccessibilityNodeInfo.ACTION_CLICK, null);
        }
        // Otherwise the search goes depth-first through the children and stops at the first view
        // that performs the click; it returns false if none does.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (pick(((ViewGroup) view).getChildAt(i), day)) return true;
        return false;
    }
}
