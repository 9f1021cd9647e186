/*
 * Lists the descriptions from CatalogProvider through a cursor adapter and uses one text field
 * both to add and to edit them. Tapping a row loads its text and remembers its id in editId; the
 * run button then updates that row, or inserts when editId is -1. Each insert, update or delete is
 * followed by a fresh cursor.
 */
package ru.drarelor.merchant.view.pages.catalog;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.providers.CatalogProvider;
import ru.drarelor.merchant.view.AActivity;
import ru.drarelor.merchant.view.components.dialogs.ConfirmAlert;
import ru.drarelor.merchant.view.components.notify.Notify;

/**
 * The catalog of saved payment descriptions: add one, tap one to edit it, long-tap to delete it.
 */
public class CatalogActivity extends AActivity {

    private SimpleCursorAdapter adapter;
    /** Row being edited, or -1 when the field adds a new description. */
    private long editId = -1;

    @Override
    protected void create() {
        final EditText editDesc = (EditText) findViewById(R.id.editDesc);
        ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new SimpleCursorAdapter(this, R.layout.item, CatalogProvider.getInstance(getApplicationContext()).load(), new String[]{"desc"}, new int[]{R.id.textView});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is the one the adapter reads from the cursor row; it is kept for the
                // update on the next run.
                editId = id;
                Cursor c = (Cursor) adapter.getItem(position);
                editDesc.setText(c.getString(c.getColumnIndex("desc")));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
                // The row is deleted only in the handler run on confirmation; deleting the row
                // being edited resets editId so the next run inserts instead of updating a row
                // that is gone.
                ConfirmAlert.show(getString(R.string.confirming), getString(R.string.delete_desc), getString(R.string.yes), getString(R.string.no), new Handler() {
                    public void handleMessage(Message msg) {
                        CatalogProvider.getInstance(getApplicationContext()).deleteById(id);
                        if (id == editId) editId = -1;
                        reload();
                    }
                }, null, getActivity());
                // Returning true consumes the long tap so it is not also handled as a normal tap
                // that would load the row for editing.
                return true;
            }
        });
        findViewById(R.id.btnRun).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String desc = editDesc.getText().toString().trim();
                if (desc.length() == 0) {
                    editDesc.setError(getString(R.string.enter_desc));
                    return;
                }
                CatalogProvider provider = CatalogProvider.getInstance(getApplicationContext());
                // The cursor is read only for its count and closed at once; when it has any row
                // nothing is saved, for an edit as well as an insert.
                Cursor same = provider.getSame(desc);
                boolean exists = same.getCount() > 0;
                same.close();
                if (exists) {
                    Notify.show(getActivity(), getString(R.string.desc_exists));
                    return;
                }
                if (editId < 0)
                    provider.insert(desc);
                else
                    provider.update((int) editId, desc);
                // Clearing editId and the field returns the form to add mode.
                editId = -1;
                editDesc.setText("");
                reload();
            }
        });
    }

    /**
     * changeCursor swaps in the new query result and closes the old cursor.
     */
    private void reload() {
        adapter.changeCursor(CatalogProvider.getInstance(getApplicationContext()).load());
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.catalog_title);
    }

    @Override
    protected int getLayout() {
        return R.layout.catalog_act;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }
}
