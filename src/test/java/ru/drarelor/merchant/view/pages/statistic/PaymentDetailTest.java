/*
 * Opens PayInfoActivity, a payment's detail screen, the way a user reaches it, and checks each
 * action it offers against the stub payment server's records. openFromList opens the one-type list
 * screen and waits until the payment's row appears. It clicks that row, opens the detail from the
 * intent started for a result, and waits until the detail has loaded its payment. linked follows
 * the payment id shown inside a refund's detail. The long test runs in order on one day's data:
 * receipt and signature on an unsigned payment, its void, a partial refund of another payment, and
 * a void refused after that refund.
 */
package ru.drarelor.merchant.view.pages.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.drarelor.merchant.view.pages.statistic.HistoryTest.tab;
import static ru.telvoro.mpos.Screens.await;
import static ru.telvoro.mpos.Screens.click;
import static ru.telvoro.mpos.Screens.open;
import static ru.telvoro.mpos.Screens.type;
import static ru.telvoro.mpos.Screens.withText;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.view.pages.bill.ReceiptActivity;
import ru.drarelor.merchant.view.pages.bill.RefundActivity;
import ru.drarelor.merchant.view.pages.bill.SignatureActivity;
import ru.telvoro.mpos.Merchant;
import stubs.server.PaymentServer;
import stubs.server.Payments;

/** Job 11: a payment's detail from the history, its void, refund, receipt sent again and signing later. */
@RunWith(RobolectricTestRunner.class)
public class PaymentDetailTest {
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

    private static Payments.Payment payment(String id) {
        // Looks a payment up in the server's records by id; null if the server holds none with
        // that id.
        for (Payments.Payment p : server.payments()) if (p.id.equals(id)) return p;
        return null;
    }

    /** The detail screen a tap on the row of this payment in the day's list of the type opens, once loaded. */
    private PayInfoActivity openFromList(StatisticType type, String id) throws Exception {
        // The type extra makes the stack screen show a single list of that type, which tab then
        // finds.
        Activity list = open(PaymentsFragmentStack.class, new Intent(context, PaymentsFragmentStack.class).putExtra(Extras.type, type));
        PaymentsFragment f = tab((PaymentsFragmentStack) list, type);
        ListView rows = f.getView().findViewById(R.id.listView);
        // A one-element array lets the polling lambda record the row index; if several rows match,
        // the last one wins.
        int[] at = {-1};
        assertTrue(await(() -> {
            for (int i = 0; i < rows.getAdapter().getCount(); i++)
                if (((ru.drarelor.merchant.business.domain.statistic.Payment) rows.getAdapter().getItem(i)).id.equals(id)) at[0] = i;
            return at[0] >= 0;
        }));
        // The click goes through the list's own item-click path with a freshly built row view, as
        // a tap would.
        rows.performItemClick(rows.getAdapter().getView(at[0], null, rows), at[0], at[0]);
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        PayInfoActivity info = open(PayInfoActivity.class, started.intent);
        // The payment loads asynchronously and stays null until it arrives.
        assertTrue(await(() -> info.payment != null));
        return info;
    }

    /** The detail a tap on the payment id in a refund's detail opens, once loaded. */
    private static PayInfoActivity linked(PayInfoActivity info, String paymentId) throws Exception {
        // The id is found by its text inside the info box and clicked, which starts another detail
        // screen for that payment.
        withText(info.findViewById(R.id.infoBox), paymentId).performClick();
        PayInfoActivity linked = (PayInfoActivity) open(shadowOf(info).getNextStartedActivity());
        assertTrue(await(() -> linked.payment != null));
        return linked;
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Presses a button of the latest alert dialog, for example BUTTON_POSITIVE to confirm.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void detailOpenedWithoutATypeLoadsAsAPayment() throws Exception {
        Merchant.activate(context);
        String tea = HistoryTest.pay(server, context, "5555555555554444", 30, "tea");
        // Only a paymentId extra and no type: the detail must still load the item as a payment.
        PayInfoActivity info = open(PayInfoActivity.class, new Intent(context, PayInfoActivity.class).putExtra(Extras.paymentId, tea));
        assertTrue(await(() -> info.payment != null));
        assertNotNull(withText(info.findViewById(R.id.infoBox), "tea"));
    }

    @Test
    public void detailVoidRefundReceiptAndSignLater() throws Exception {
        Merchant.activate(context);
        String coffee = HistoryTest.pay(server, context, "4111111111111111", 100, "coffee");
        String tea = HistoryTest.pay(server, context, "5555555555554444", 30, "tea");

        // The detail of an approved payment, unsigned: it offers void, refund, receipt and signature.
        PayInfoActivity info = openFromList(StatisticType.approved, tea);
        View box = info.findViewById(R.id.infoBox);
        assertNotNull(withText(box, tea));
        assertNotNull(withText(box, "30,00 " + context.getString(R.string.r)));
        assertNotNull(withText(box, "tea"));
        // An approved, unsigned payment offers all four actions.
        assertTrue(shown(info, R.id.btnVoid) && shown(info, R.id.btnRefund) && shown(info, R.id.btnReceipt) && shown(info, R.id.btnSign));

        // Receipt again: the receipt screen sends it to the address given.
        click(info, R.id.btnReceipt);
        Intent receiptIntent = shadowOf(info).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), receiptIntent.getComponent().getClassName());
        ReceiptActivity receipt = open(ReceiptActivity.class, receiptIntent);
        type(receipt, R.id.edtEmail, "buyer@example.com");
        click(receipt, R.id.button1);
        // The server records each receipt it is asked to send, with the address at index 1 of the
        // record.
        assertTrue(await(() -> payment(tea).receipts.size() == 1));
        assertEquals("buyer@example.com", payment(tea).receipts.get(0)[1]);

        // Signing later: the signature screen for this payment sends the drawing.
        click(info, R.id.btnSign);
        Intent signIntent = shadowOf(info).getNextStartedActivity();
        assertEquals(SignatureActivity.class.getName(), signIntent.getComponent().getClassName());
        // The signature screen receives the payment's auth code, which is compared with the
        // server's record.
        assertEquals(payment(tea).authCode, signIntent.getStringExtra(Extras.authCode));
        SignatureActivity sign = open(SignatureActivity.class, signIntent);
        View pad = sign.findViewById(R.id.sign);
        // A down, a move and an up on the pad draw one stroke, so there is a drawing to send.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 20, 0));
        click(sign, R.id.forward);
        assertTrue(await(() -> payment(tea).signature != null));
        // Once the drawing is sent, the signature screen moves on to another screen.
        assertTrue(await(() -> shadowOf(sign).getNextStartedActivity() != null));

        // Void: confirmed, the payment is voided on the server and the screen closes for the list to reload.
        click(info, R.id.btnVoid);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(await(info::isFinishing));
        // The result code is 1, the value of RESULT_FIRST_USER, which is the same code the refund
        // screen returns below.
        assertEquals(1, shadowOf(info).getResultCode());
        assertEquals(Payments.VOIDED, payment(tea).status);
        PayInfoActivity voided = openFromList(StatisticType.voided, tea);
        // A voided payment no longer offers a void.
        assertEquals(View.GONE, voided.findViewById(R.id.btnVoid).getVisibility());

        // Refund, partial: more than the payment is refused, an empty reason is refused.
        info = openFromList(StatisticType.approved, coffee);
        click(info, R.id.btnRefund);
        ShadowActivity.IntentForResult asked = shadowOf(info).getNextStartedActivityForResult();
        RefundActivity refund = open(RefundActivity.class, asked.intent);
        // The refund amount starts at the full payment, shown as 100,00 for the 100 coffee.
        assertEquals("100,00", ((EditText) refund.findViewById(R.id.sumInput)).getText().toString());
        type(refund, R.id.sumInput, "150");
        type(refund, R.id.editDesc, "broken");
        click(refund, R.id.btnRun);
        // 150 against a 100 payment opens an alert and sends nothing; the alert is dismissed
        // before the next try.
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        ShadowAlertDialog.getLatestDialog().dismiss();
        type(refund, R.id.sumInput, "40");
        type(refund, R.id.editDesc, "");
        click(refund, R.id.btnRun);
        // An empty reason becomes an error on the reason field, and still no refund reaches the
        // server.
        assertEquals(context.getString(R.string.enter_back_describe), ((EditText) refund.findViewById(R.id.editDesc)).getError().toString());
        assertTrue(server.refunds().isEmpty());
        type(refund, R.id.editDesc, "broken");
        click(refund, R.id.btnRun);
        assertTrue(await(refund::isFinishing));
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(refund).getResultCode());
        Payments.Refund made = server.refunds().get(0);
        // Only the 40 typed last reaches the server, with its reason.
        assertEquals(40.0, made.amount, 0.001);
        assertEquals("broken", made.reason);
        // Handing the refund's result to the detail by hand makes the detail close as well.
        shadowOf(info).receiveResult(asked.intent, shadowOf(refund).getResultCode(), null);
        assertTrue(info.isFinishing());

        // The refund is listed under refunds and opens with its payment.
        PayInfoActivity refundInfo = openFromList(StatisticType.refunds, made.id);
        assertNotNull(withText(refundInfo.findViewById(R.id.infoBox), "broken"));
        assertNotNull(withText(refundInfo.findViewById(R.id.infoBox), coffee));
        // Following the coffee id from the refund's detail opens the original payment.
        assertEquals(coffee, linked(refundInfo, coffee).payment.id);

        // Void after a refund: the server's refusal is shown and the screen stays.
        info = openFromList(StatisticType.approved, coffee);
        click(info, R.id.btnVoid);
        answer(DialogInterface.BUTTON_POSITIVE);
        // A final copy of info for the lambda below, since info itself is reassigned in this test.
        PayInfoActivity last = info;
        assertTrue(await(() -> withText(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), "Wrong payment status") != null));
        assertTrue(!last.isFinishing());
        // After the refusal, the payment keeps its authorized status and has no void date.
        assertEquals(Payments.AUTHED, payment(coffee).status);
        assertNull(payment(coffee).voidDate);
    }
}
