/*
 * Builds Android views in code: horizontal rows that pair a title with a value, plain or
 * underlined and clickable, plus separators, images and table layouts of settings. The row
 * factories share one pattern: make a horizontal LinearLayout, look up the optional bg_separator
 * drawable by name, then add a view from createTitle and one from createValue or
 * createLinkedValue. fillTable and fillDoubleTable walk a list of Setting objects and wrap each
 * view from getView in a TableRow. getView picks a layout by setting type and wires clicks that
 * report the setting to the CheckedHandler; for checkbox and toggle items the click first writes
 * the new checked state into that Setting.
 */
package ru.drarelor.merchant.view.components;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.settings.Setting;
import ru.drarelor.merchant.business.domain.settings.SettingType;
import ru.drarelor.merchant.view.pages.settings.CheckedHandler;

/// Класс создания элемента заполнения информации
/// На основе строк заголовка и значения
public class Builder {

    /// Фабричная функция создания элемента
    ///
    /// activity - текущая Activity
    /// title - строка заголовка
    /// value - строка значения
    /// title_align, value_align - тип выравнивания заголовка и значения
    /// space - признак отображения разделителя
    public static LinearLayout create(Context activity, String title,
                                      String value, int title_align,
                                      int value_align,
                                      boolean space,
                                      boolean isBold) {
        // The horizontal orientation puts title and value side by side; both children are created
        // with weight 1.
        LinearLayout Table = new LinearLayout(activity);
        Table.setOrientation(LinearLayout.HORIZONTAL);

        if (space) {
            // getIdentifier resolves the drawable by name in the app package and returns 0 when
            // none exists, so the background is set only for a positive id, and a missing drawable
            // leaves the row plain.
            int identifier = activity.getResources().getIdentifier("bg_separator", "drawable", activity.getApplicationInfo().packageName);
            if (identifier > 0) {
                Table.setBackgroundResource(identifier);
            }
        }

        // The title is added before the value, so it is the left cell of the row.
        Table.addView(createTitle(activity, title, title_align));
        Table.addView(createValue(activity, value, value_align, isBold));

        return Table;
    }

    /// Фабричная функция создания элемента, вкл. разделитель
    ///
    /// activity - текущая Activity
    /// title - строка заголовка
    /// value - строка значения
    public static LinearLayout create(Context activity, String title,
                                      String value, boolean isBold) {
        // This is shorthand for a right-aligned title and value with the separator background on,
        // e.g. create(ctx, "Sum", "100", false) gives the same row as create(ctx, "Sum", "100",
        // Gravity.RIGHT, Gravity.RIGHT, true, false).
        return create(activity, title, value,
                Gravity.RIGHT, Gravity.RIGHT, true, isBold);
    }

    /// Фабричная функция создания элемента, вкл. разделитель
    ///
    /// activity - текущая Activity
    /// title - строка заголовка
    /// value - строка значения
    /// onClickListener - Обработчик события клика на значении
    public static LinearLayout create(Context activity, String title,
                                      String value, View.OnClickListener clickListener) {
        LinearLayout Table = new LinearLayout(activity);
        Table.setOrientation(LinearLayout.HORIZONTAL);

        // Unlike the first overload, no flag guards the separator here, so the background is
        // always attempted.
        int identifier = activity.getResources().getIdentifier("bg_separator", "drawable", activity.getApplicationInfo().packageName);
        if (identifier > 0) {
            Table.setBackgroundResource(identifier);
        }

        Table.addView(createTitle(activity, title, Gravity.RIGHT));
        // The value is underlined, and it responds to clicks only when clickListener is not null.
        Table.addView(createLinkedValue(activity, value, clickListener));

        return Table;
    }

    /// Фабричная функция создания элемента, вкл. разделитель
    ///
    /// activity - текущая Activity
    /// title - строка заголовка
    public static LinearLayout create(Context activity, String title) {
        LinearLayout Table = new LinearLayout(activity);
        Table.setOrientation(LinearLayout.HORIZONTAL);

        int identifier = activity.getResources().getIdentifier("bg_separator", "drawable", activity.getApplicationInfo().packageName);
        if (identifier > 0) {
            Table.setBackgroundResource(identifier);
        }

        // Only a title cell is added, so this row has a single child.
        Table.addView(createTitle(activity, title, Gravity.RIGHT));

        return Table;
    }

    /// Фабричная функция создания элемента контакта
    ///
    /// activity - текущая Activity
    /// title - строка заголовка
    /// value - строка значения
    public static LinearLayout createContact(Context activity, String title,
                                             String value) {
        LinearLayout Table = new LinearLayout(activity);
        Table.setOrientation(LinearLayout.HORIZONTAL);

        int identifier = activity.getResources().getIdentifier("bg_separator", "drawable", activity.getApplicationInfo().packageName);
        if (identifier > 0) {
            Table.setBackgroundResource(identifier);
        }

        Table.addView(createTitle(activity, title, Gravity.RIGHT));
        // A null listener gives the underlined look of a link with no click action.
        Table.addView(createLinkedValue(activity, value, null));

        return Table;
    }

    /// Функция создания разделителя
    ///
    /// activity - текущая Activity
    public static View createSeparator(Context activity, LinearLayout Table) {
        // This bare View is the fallback returned when the context is neither an Activity nor a
        // ContextThemeWrapper; it is not attached anywhere.
        View Separator = new View(activity);

        // Activity is itself a ContextThemeWrapper subclass, so this check must come first to use
        // the context directly.
        if (activity instanceof Activity) {
            Activity att = (Activity) activity;
            // inflate with a non-null root attaches the text_field layout to Table and returns the
            // root, so Separator becomes Table itself rather than the inflated child.
            Separator = att.getLayoutInflater().inflate(R.layout.text_field, Table);
        } else if (activity instanceof ContextThemeWrapper) {
            // The wrapper's base context must be an Activity, otherwise this cast throws
            // ClassCastException.
            Activity att = (Activity) ((ContextThemeWrapper) activity).getBaseContext();
            Separator = att.getLayoutInflater().inflate(R.layout.text_field, Table);
        }
        return Separator;
    }

    /// Функция создания заголовка
    ///
    /// activity - текущая Activity
    /// title - строка заголовка
    private static View createTitle(Context activity, String title, int align) {
        TextView TitleFiled = new TextView(activity);

        // Weight 1 lets the title share leftover width with its sibling in the horizontal row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // getDimension returns pixels as a float and the cast truncates them; the left margin is
        // 0, and the right margin uses the tab_padding_top dimension.
        params.setMargins(0, (int) activity.getResources().getDimension(R.dimen.bg_padding_top_f), (int) activity.getResources().getDimension(R.dimen.tab_padding_top), (int) activity.getResources().getDimension(R.dimen.bg_padding_bottom_f));
        TitleFiled.setLayoutParams(params);
        TitleFiled.setText(title);
        TitleFiled.setTextAppearance(activity, R.style.TextTitleField);
        TitleFiled.setGravity(align);
        return TitleFiled;
    }

    /// Функция создания значения
    ///
    /// activity - текущая Activity
    /// value - строка значения
    private static View createValue(Context activity, String value, boolean isBold) {
        // Delegates with right alignment, the default used across this class.
        return createValue(activity, value, Gravity.RIGHT, isBold);
    }

    /// Функция создания значения
    ///
    /// activity - текущая Activity
    /// value - строка значения
    /// align - тип выравнивания значения
    private static View createValue(Context activity, String value, int align, boolean isBold) {
        TextView ValueFiled = new TextView(activity);

        ValueFiled.setText(value);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // The gap between title and value comes from the title's right margin plus this left
        // margin; the value gets no right margin.
        params.setMargins((int) activity.getResources().getDimension(R.dimen.bg_padding_left_f), (int) activity.getResources().getDimension(R.dimen.bg_padding_top_f), 0, (int) activity.getResources().getDimension(R.dimen.bg_padding_bottom_f));

        ValueFiled.setLayoutParams(params);

        // isBold only picks between the two style resources; the margins and the gravity set
        // afterwards stay the same.
        if (isBold) {
            ValueFiled.setTextAppearance(activity, R.style.TextBoldValueField);
        } else {
            ValueFiled.setTextAppearance(activity, R.style.TextValueField);
        }

        ValueFiled.setGravity(align);

        return ValueFiled;
    }

    /// Функция создания значения, по которому можно делать клик
    ///
    /// activity - текущая Activity
    /// value - строка значения
    /// onClickListener - Обработчик события клика на значении
    private static View createLinkedValue(Context activity, String value, View.OnClickListener clickListener) {

        TextView ValueFiled = new TextView(activity);
        // Html.fromHtml parses the string, so the u tags render the value underlined; the value is
        // spliced into the markup as it is, so markup inside it is parsed too.
        ValueFiled.setText(Html.fromHtml("<u>" + value + "</u>"));
        if (clickListener != null) {
            ValueFiled.setOnClickListener(clickListener);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // Unlike createValue, the link gets margins on all four sides.
        params.setMargins((int) activity.getResources().getDimension(R.dimen.bg_padding_left_f), (int) activity.getResources().getDimension(R.dimen.bg_padding_top_f), (int) activity.getResources().getDimension(R.dimen.bg_padding_right_f), (int) activity.getResources().getDimension(R.dimen.bg_padding_bottom_f));
        ValueFiled.setLayoutParams(params);
        ValueFiled.setTextAppearance(activity, R.style.TextLinkField);
        ValueFiled.setGravity(Gravity.RIGHT);
        return ValueFiled;
    }

    /// Функция создания изображения
    ///
    /// activity - текущая Activity
    /// image - ресурс картинки
    public static View createImage(Context activity, int image) {
        ImageView ImageObject = new ImageView(activity);
        // Weight 0 with wrap_content keeps the image at its own size instead of stretching it.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        params.setMargins(0, (int) activity.getResources().getDimension(R.dimen.bg_padding_small), 0, 0);
        ImageObject.setLayoutParams(params);
        // params is the same object just handed to the view, so setting gravity after
        // setLayoutParams still reaches it; RIGHT asks the parent LinearLayout to place the image
        // at its right edge.
        params.gravity = Gravity.RIGHT;
        ImageObject.setImageResource(image);
        return ImageObject;
    }

    /// Фабричная функция создания таблицы настроек
    ///
    /// values - настройки для формирования таблицы
    /// paymentTable - таблица, в которую класть настройки
    /// parent - активити, из которого вызывается функция
    /// handler - обработчик выбора настройки
    public static void fillTable(List<Setting> values, TableLayout paymentTable, final Activity parent, final CheckedHandler handler) {

        // Each setting gets its own row; an empty list adds nothing to paymentTable.
        for (int i = 0; i < values.size(); i++) {

            final Setting setting = values.get(i);

            TableRow tr = new TableRow(parent);

            // Inflating with a null parent drops the root layout params of the item XML, which is
            // why fresh TableRow params are set on the view just below.
            final View view = getView(setting, null, parent.getLayoutInflater(), handler);

            tr.addView(view);

            TableRow.LayoutParams tp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1);
            view.setLayoutParams(tp);

            // Row weight 0 gives the rows no share of extra table height, unlike fillDoubleTable,
            // which uses 1.
            paymentTable.addView(tr, new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.WRAP_CONTENT,
                    TableLayout.LayoutParams.WRAP_CONTENT, 0));
        }
    }

    /// Фабричная функция создания таблицы настроек в два столбца
    ///
    /// values - настройки для формирования таблицы
    /// paymentTable - таблица, в которую класть настройки
    /// parent - активити, из которого вызывается функция
    /// handler - обработчик выбора настройки
    public static void fillDoubleTable(List<Setting> values, TableLayout paymentTable, final Activity parent, final CheckedHandler handler) {

        for (int i = 0; i < values.size(); i++) {

            final Setting setting = values.get(i);

            TableRow tr = new TableRow(parent);
            final View view = getView(setting, null, parent.getLayoutInflater(), handler);
            tr.addView(view);

            // Width 0 with weight 1 makes each cell take an equal share of the row, so the two
            // cells get half the width each.
            TableRow.LayoutParams tp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1);
            view.setLayoutParams(tp);

            if (i + 1 < values.size()) {
                // The pre-increment consumes the next setting, so together with the loop's i++
                // each pass advances by two; e.g. with 5 settings the rows are (0,1), (2,3) and
                // (4, filler).
                final Setting nextSetting = values.get(++i);
                View view1 = getView(nextSetting, null, parent.getLayoutInflater(), handler);
                tr.addView(view1);
                view1.setLayoutParams(tp);
            } else {
                // An empty LinearLayout fills the second cell of an odd last row, so the lone
                // setting still takes half the width rather than the whole row.
                View view1 = new LinearLayout(parent);
                tr.addView(view1);
                view1.setLayoutParams(tp);
            }

            // Row weight 1 spreads extra table height evenly across the rows.
            paymentTable.addView(tr, new TableLayout.LayoutParams(
                    TableLayout.LayoutParams.WRAP_CONTENT,
                    TableLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /// Функция создания представления
    public static View getView(final Setting setting, ViewGroup parent,
                               LayoutInflater inflater,
                               final CheckedHandler checkedHandler) {
        View convertView = null;

        // The layout is chosen by setting.type: these four types get a checkbox item, the two
        // below get an info item, and every other type gets a text item.
        if (SettingType.save_desc.equals(setting.type)
                || SettingType.lock_screen.equals(setting.type)
                || SettingType.use_cash_register.equals(setting.type)
                || SettingType.cash_payment.equals(setting.type)) {

            convertView = inflater.inflate(R.layout.item_checkbox, parent, false);
        } else if (SettingType.ofd_status.equals(setting.type)
                || SettingType.delayed_signature_status.equals(setting.type)) {

            convertView = inflater.inflate(R.layout.item_info, parent, false);
        } else {
            convertView = inflater.inflate(R.layout.item_text, parent, false);
        }

        // Заполнение представления
        if (convertView != null) {
            // Each item layout must contain a view with id textView; the branches below go by its
            // runtime class, not by setting.type.
            View control = convertView.findViewById(R.id.textView);
            // CheckBox and ToggleButton are both Buttons and TextViews, so they must be tested
            // before the generic branch.
            if (control instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) control;
                checkBox.setText(setting.title);
                checkBox.setChecked(setting.checked);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener writes the new state into the same Setting object passed
                        // in, so the caller's list already holds the change when checkedHandler is
                        // called.
                        setting.checked = ((CheckBox) view).isChecked();
                        if (checkedHandler != null) {
                            checkedHandler.Check(setting);
                        }
                    }
                });
            } else if (control instanceof ToggleButton) {

                ToggleButton tb = (ToggleButton) control;
                tb.setChecked(setting.checked);
                tb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setting.checked = ((ToggleButton) view).isChecked();
                        if (checkedHandler != null) {
                            checkedHandler.Check(setting);
                        }
                    }
                });

                // The ToggleButton shows no title itself; the title goes to a view named
                // textViewTitle, looked up by name, and is skipped when that id does not exist and
                // getIdentifier returns 0.
                int identifier_title = convertView.getResources().getIdentifier("textViewTitle", "id", convertView.getContext().getPackageName());
                if (identifier_title > 0) {
                    TextView detail = (TextView) convertView.findViewById(identifier_title);
                    detail.setText(setting.title);
                }

            } else {
                // A Button is also a TextView, so for a Button both checks pass and the same text
                // is set twice.
                if (control instanceof TextView) {
                    ((TextView) control).setText(setting.title);
                }

                if (control instanceof Button) {
                    ((Button) control).setText(setting.title);
                }

                // Here a click only reports the setting to the handler; setting.checked is left
                // unchanged.
                control.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (checkedHandler != null) {
                            checkedHandler.Check(setting);
                        }
                    }
                });

            }
        }
        return convertView;
    }
}
