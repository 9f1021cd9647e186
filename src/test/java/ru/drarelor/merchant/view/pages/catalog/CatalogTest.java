/*
 * Drives the description catalog screen under Robolectric and checks what its list and the catalog
 * content provider hold. Each test reads rows back as one comma-joined string through the two
 * listed helpers, so an expected value such as "Cake,Coffee,X" states both the rows and their
 * order. The class-wide server is started once before the tests and stopped after them. Tests that
 * need an activated device call Merchant.activate first, while the two provider-only tests go
 * straight to the content resolver.
 */
package ru.drarelor.merchant.view.pages.catalog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.telvoro.mpos.Screens.click;
import static ru.telvoro.mpos.Screens.open;
import static ru.telvoro.mpos.Screens.type;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.reader.ReaderType;
import ru.drarelor.merchant.business.domain.settings.SettingType;
import ru.drarelor.merchant.business.services.ServiceBase;
import ru.drarelor.merchant.providers.tables.CatalogTable;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.pages.bill.PayQRActivity;
import ru.telvoro.mpos.Merchant;
import stubs.server.PaymentServer;

/** Job 14: the catalog of saved payment descriptions. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * Started once for the whole class in startServer and stopped in stopServer, so it exists only
     * between those two calls.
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

    /**
     * Joins the desc column of every remaining row with commas and then closes the cursor, so the
     * caller can't reuse it; an empty cursor gives an empty string, and no comma precedes the
     * first value because the builder is still empty then.
     */
    private static String listed(Cursor c) {
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(s.length() > 0 ? "," : "").append(c.getString(c.getColumnIndex("desc")));
        c.close();
        return s.toString();
    }

    /**
     * Reads the same column through the list's adapter: each item is cast to a Cursor positioned
     * on that row, and the cursor is left open because the adapter still owns it.
     */
    private static String listed(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            s.append(i > 0 ? "," : "").append(c.getString(c.getColumnIndex("desc")));
        }
        return s.toString();
    }

    @Test
    public void addEditDelete() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Merchant.activate(context);
        CatalogActivity catalog = open(CatalogActivity.class, new Intent(context, CatalogActivity.class));
        ListView list = catalog.findViewById(R.id.listView);
        EditText edit = catalog.findViewById(R.id.editDesc);
        // The catalog must start with exactly one row, the default description resource, before
        // anything is typed.
        String seeded = context.getString(R.string.default_desc);
        assertEquals(seeded, listed(list));

        // Running with an empty field adds nothing and puts the enter_desc error on the field.
        click(catalog, R.id.btnRun);
        assertEquals(context.getString(R.string.enter_desc), edit.getError().toString());
        type(catalog, R.id.editDesc, "Coffee");
        click(catalog, R.id.btnRun);
        type(catalog, R.id.editDesc, "Cake");
        click(catalog, R.id.btnRun);
        // A second Coffee is refused with the desc_exists toast, so the list keeps three rows; the
        // expected strings show ascending order, with the seeded text sorting between Coffee and
        // Tea.
        type(catalog, R.id.editDesc, "Coffee");
        click(catalog, R.id.btnRun);
        assertEquals(context.getString(R.string.desc_exists), ShadowToast.getTextOfLatestToast());
        assertEquals("Cake,Coffee," + seeded, listed(list));

        // Clicking row 1 (Coffee) loads it into the field; running again then replaces that row
        // rather than adding one, so the count stays at three and Tea takes Coffee's place.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        assertEquals("Coffee", edit.getText().toString());
        type(catalog, R.id.editDesc, "Tea");
        click(catalog, R.id.btnRun);
        assertEquals("Cake," + seeded + ",Tea", listed(list));

        // Long-pressing row 0 (Cake) asks for confirmation; the looper is idled after the positive
        // button so the deletion and list refresh run before the list is read.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.delete_desc), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(seeded + ",Tea", listed(list));
    }

    @Test
    public void aDescriptionTypedAfterDeletingTheOneEditedIsSaved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Merchant.activate(context);
        CatalogActivity catalog = open(CatalogActivity.class, new Intent(context, CatalogActivity.class));
        ListView list = catalog.findViewById(R.id.listView);
        // Row 0 is the seeded description, selected for editing and then deleted; the typed Tea
        // must still be stored as a new row, leaving it as the only entry.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(catalog, R.id.editDesc, "Tea");
        click(catalog, R.id.btnRun);
        assertEquals("Tea", listed(list));
    }

    @Test
    public void aTypedPaymentDescriptionIsSavedWhileTheSettingIsOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Merchant.activate(context);
        Settings settings = new Settings(context);
        // A reader type is set in advance so the payment screen doesn't stop to ask for one.
        settings.setReaderType(ReaderType.symeVan.value());
        for (String desc : new String[]{"Coffee", "Cake"}) {
            PayQRActivity pay = open(PayQRActivity.class, new Intent(context, PayQRActivity.class));
            type(pay, R.id.sumView, "10");
            type(pay, R.id.descView, desc);
            ((EditText) pay.findViewById(R.id.descView)).onEditorAction(EditorInfo.IME_ACTION_DONE);
            // The save setting is turned off only after the first pass, so Coffee is stored and
            // Cake, typed while it is off, is not.
            settings.setUp(SettingType.save_desc.getType(), false);
        }
        // Rows are read straight from the provider with a sort argument, so the order in the
        // expected string doesn't depend on insertion order.
        assertEquals("Coffee," + context.getString(R.string.default_desc), listed(context.getContentResolver()
                .query(CatalogTable.getContentUri(context), new String[]{"desc"}, null, null, "desc")));
    }

    @Test
    public void aDescriptionIsFoundByItsUriAndText() {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues tea = new ContentValues();
        tea.put("desc", "Tea");
        // The insert returns the new row's URI; querying that URI with a desc=? selection must
        // still find the one row.
        Uri saved = context.getContentResolver().insert(CatalogTable.getContentUri(context), tea);
        assertEquals("Tea", listed(context.getContentResolver().query(saved, new String[]{"desc"}, "desc=?", new String[]{"Tea"}, null)));
    }

    @Test
    public void aDatabaseFromBeforeVersion5IsUpgradedWithItsDescriptions() {
        Context context = RuntimeEnvironment.getApplication();
        // A database under the provider's name is built by hand with the old catalog layout, one
        // row and user version 4, then closed so the provider opens the file itself and runs its
        // upgrade from that version.
        SQLiteDatabase old = context.openOrCreateDatabase(context.getString(R.string.desc_authority), Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE catalog (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, desc TEXT NOT NULL);");
        old.execSQL("INSERT INTO catalog (desc) VALUES ('Tea');");
        old.setVersion(4);
        old.close();
        assertEquals("Tea", listed(context.getContentResolver().query(CatalogTable.getContentUri(context), new String[]{"desc"}, null, null, null)));
        // After the upgrade the emergency-payment count read through ServiceBase is 0.
        assertEquals(0, new ServiceBase().getCountEmergencyPayment(context));
    }
}
