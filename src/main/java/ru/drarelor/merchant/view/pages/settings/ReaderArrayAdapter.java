/*
 * Adapter for the reader-type chooser. Each row is the platform's one-line text item, labelled
 * from the string resource named "reader_" plus the enum name, or the bare enum name when no such
 * string exists, and shows the type's image to the left of the text.
 */
package ru.drarelor.merchant.view.pages.settings;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.drarelor.merchant.business.domain.reader.ReaderType;

/**
 * List of card readers to choose from, each with its picture and name.
 */
public class ReaderArrayAdapter extends ArrayAdapter<ReaderType> {

    /**
     * The array becomes the adapter's list. The simple_list_item_1 layout is a lone TextView, and
     * getView depends on that for its cast.
     */
    public ReaderArrayAdapter(Activity activity, ReaderType[] readerTypes) {
        super(activity, android.R.layout.simple_list_item_1, readerTypes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        ReaderType type = getItem(position);
        // getIdentifier returns 0 when no resource has this name, so the test below falls back to
        // the enum name. For example, a type with no "reader_<name>" string shows "<name>".
        int name = getContext().getResources().getIdentifier("reader_" + type.name(), "string", getContext().getPackageName());
        view.setText(name > 0 ? getContext().getString(name) : type.name());
        view.setCompoundDrawablesWithIntrinsicBounds(type.image(), 0, 0, 0);
        return view;
    }
}
