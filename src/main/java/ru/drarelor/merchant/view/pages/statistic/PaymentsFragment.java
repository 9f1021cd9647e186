/*
 * Lists one day's transactions of one statistic type, with day navigation by buttons, swipes and a
 * calendar screen. The day lives in the host activity's intent extra Extras.time, with the static
 * SecureBoundActivity.time as fallback and initial value. load writes the day to the intent, runs
 * execute(type, time) and relabels the day buttons. sendToService then queries the service for
 * that day's range under a lock shared by every instance. successResult fills the summary view and
 * the list adapter. Tapping an item opens its detail screen, and a RESULT_FIRST_USER result from
 * that screen reloads the current day.
 */
package ru.drarelor.merchant.view.pages.statistic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import ru.drarelor.merchant.IApp;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.statistic.Payment;
import ru.drarelor.merchant.business.domain.statistic.StatisticResponse;
import ru.drarelor.merchant.business.services.StatisticsService;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.view.SecureBoundActivity;
import ru.drarelor.merchant.view.ViewBuilder;
import ru.drarelor.merchant.view.async.AAsyncOnTouchFragment;
import ru.drarelor.merchant.view.components.box.statistic.IStatisticInfo;
import ru.drarelor.merchant.view.components.dialogs.WaitAlert;
import ru.drarelor.merchant.view.components.gesture.GestureFilter;
import ru.drarelor.merchant.view.pages.secure.HashStore;

public class PaymentsFragment extends AAsyncOnTouchFragment implements AdapterView.OnItemClickListener, GestureFilter.GestureListener {
    /**
     * Request code for the calendar screen. A RESULT_FIRST_USER result carrying Extras.time
     * switches to the chosen day.
     */
    private final static int CALENDAR_CODE = 120;

    /**
     * Parsed from the fragment arguments in onCreate, defaulting to approved. It picks the layout,
     * the service query and the detail screen type.
     */
    StatisticType type;

    /**
     * Request code for the detail screen. A RESULT_FIRST_USER result reloads the list.
     */
    private final static int PAYMENT_CODE = 121;

    /**
     * Created in the posted setup, so touch events are ignored until that has run.
     */
    private GestureFilter detector;

    /**
     * Static, so statistic loads from all fragment instances run one at a time.
     */
    private static Object synch = new Object();

    /**
     * The type is stored as its string and parsed back in onCreate by
     * StatisticTypeConverter.fromString. packageName is added only when given.
     */
    public static PaymentsFragment newInstance(StatisticType type, String packageName) {
        Logger.log("PaymentsFragment for " + type);

        PaymentsFragment f = new PaymentsFragment();

        Bundle args = new Bundle();
        args.putString(Extras.type, type.toString());
        if (packageName != null) {
            args.putString("packageName", packageName);
        }

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        type = getArguments() != null ? StatisticTypeConverter.fromString(getArguments().getString(Extras.type)) : StatisticType.approved;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup is posted to run after the view is in place. The getView() check covers a fragment
        // that has lost its view before the runnable runs.
        getView().post(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    detector = new GestureFilter(getActivity(), PaymentsFragment.this);

                    ListView listView = (ListView) getView().findViewById(R.id.listView);
                    listView.setOnItemClickListener(PaymentsFragment.this);

                    // The adapter comes from the application's intent creator, so the app decides
                    // which list adapter is used.
                    ArrayAdapter adapter = ((IApp) getActivity().getApplication()).getIIntentCreator().getStatisticAdapter(getActivity());

                    listView.setAdapter(adapter);

                    ViewBuilder.updateTitle((TextView) getView().findViewById(R.id.caption), getActivity(), StatisticTypeConverter.getCaption(getActivity(), type), new Settings(getActivity()));

                    // Zero means no day has been chosen yet, so today is used. Because the value
                    // is static, a chosen day carries over to later instances.
                    if (SecureBoundActivity.time == 0l) {
                        SecureBoundActivity.time = System.currentTimeMillis();
                    }
                    load(SecureBoundActivity.time);

                    // Buttons are looked up by name because the layout varies by type.
                    // getIdentifier returns 0 when no such id exists, and the layout may also lack
                    // the view, so each button is optional.
                    int idCalendar = getResources().getIdentifier("btnCalendar", "id", getActivity().getPackageName());
                    if (idCalendar > 0 && getView().findViewById(idCalendar) != null) {
                        getView().findViewById(idCalendar).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goToCalendar();
                            }
                        });
                    }

                    int idPrev = getResources().getIdentifier("btnPrev", "id", getActivity().getPackageName());
                    if (idPrev > 0 && getView().findViewById(idPrev) != null) {
                        getView().findViewById(idPrev).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                previousDay();
                            }
                        });
                    }

                    int idNext = getResources().getIdentifier("btnNext", "id", getActivity().getPackageName());
                    if (idNext > 0 && getView().findViewById(idNext) != null) {
                        getView().findViewById(idNext).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                nextDay();
                            }
                        });
                    }

                    int idHome = getResources().getIdentifier("btnHome", "id", getActivity().getPackageName());
                    if (idHome > 0 && getView().findViewById(idHome) != null) {
                        getView().findViewById(idHome).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goHome();
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is mapped from the type. A non-positive result means no mapping, so the
        // default payments layout is used.
        int layout = ((IApp) getActivity().getApplication()).getILayoutMapper().getByType(type);

        if (layout <= 0)
            layout = R.layout.payments;

        View view = inflater.inflate(layout, container, false);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("PaymentsFragment - onActivityResult");

        if (requestCode == CALENDAR_CODE && resultCode == Activity.RESULT_FIRST_USER) {
            if (data != null && data.getExtras() != null && data.getExtras().containsKey(Extras.time)) {
                // The chosen day is written to both the static field and the intent, because
                // getTime prefers the intent extra.
                SecureBoundActivity.time = data.getExtras().getLong(Extras.time);

                getActivity().getIntent().putExtra(Extras.time, SecureBoundActivity.time);
                load(SecureBoundActivity.time);
            }
        } else if (requestCode == PAYMENT_CODE && resultCode == Activity.RESULT_FIRST_USER) {
            // The detail screen returns RESULT_FIRST_USER after a void, and the current day is
            // reloaded to show the change.
            load(getTime());
        }
    }

    @Override
    public void dispatchTouchEvent(MotionEvent me) {
        if (detector != null) {
            this.detector.onTouchEvent(me);
        }
    }

    @Override
    public void onDoubleTap() {
    }

    @Override
    public void onSwipe(int direction) {
        // Direction 3 moves to the next day and 4 to the previous day. Other directions are
        // ignored.
        switch (direction) {
            case 3:
                nextDay();
                break;
            case 4:
                previousDay();
                break;
        }
    }

    private long getTime() {
        // Uses the intent extra when present, the static day when it is absent, and the current
        // time when there is no activity or intent.
        return getActivity() != null && getActivity().getIntent() != null ? getActivity().getIntent().getLongExtra(Extras.time, SecureBoundActivity.time) : System.currentTimeMillis();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object selected = parent.getItemAtPosition(position);
        if (selected instanceof Payment) {
            Intent intent;
            Payment payment = (Payment) selected;

            // Платежи с положительным типом транзакции открываются как рассрочка
            if (payment.transactionType != null && payment.transactionType > 0) {
                intent = ViewLocator.getPayment(getActivity(), ((Payment) selected).id, StatisticType.installment);
            } else {
                intent = ViewLocator.getPayment(getActivity(), ((Payment) selected).id, type);
            }

            // Started with PAYMENT_CODE so that onActivityResult can reload after a void.
            getActivity().startActivityFromFragment(this, intent, PAYMENT_CODE);
        }
    }

    private void previousDay() {
        long time = getTime();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Calendar is lenient by default, so stepping below the first of a month rolls back. For
        // example, 1 March becomes the last day of February. Only the intent extra is updated
        // through load; the static day keeps its value.
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - 1);

        time = calendar.getTimeInMillis();
        load(time);
    }

    private void nextDay() {
        long time = getTime();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Likewise, the last day of a month rolls over to the 1st of the next month.
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + 1);

        time = calendar.getTimeInMillis();
        load(time);
    }

    public void update() {
        // Reloads only while the fragment is attached and visible.
        if (!isDetached() && isVisible()) {
            load(getTime());
        }
    }

    private void load(long time) {
        // Written before execute so that getTime, used by invalidateList and onUpdateMenu, reports
        // the requested day.
        getActivity().getIntent().putExtra(Extras.time, time);
        execute(type, time);

        onUpdateMenu();
    }

    @Override
    public void showProgress() {
        WaitAlert.show(null, getString(R.string.please_wait), getActivity());

        // descView may be a plain TextView or an IStatisticInfo, depending on the layout. Both
        // show a loading text while the query runs.
        View v = getView().findViewById(R.id.descView);
        if (v instanceof TextView) {
            ((TextView) v).setText(getString(R.string.loading));
        } else if (v instanceof IStatisticInfo) {
            ((IStatisticInfo) v).setValue(getString(R.string.loading));
        }
    }

    @Override
    public void dismissProgress() {
        WaitAlert.hide();
    }

    @Override
    public ResponseBase sendToService(Object... objects) {
        synchronized (synch) {
            // objects[0] is the type and objects[1] a Long moment. SystemTools derives the query's
            // start and end bounds from that moment.
            return new StatisticsService(getActivity()).load((StatisticType) objects[0], new Settings(getActivity()).getDeviceId(), HashStore.getHash(getActivity()), SystemTools.getStartTime((Long) objects[1]), SystemTools.getEndTime((Long) objects[1]));
        }
    }

    @Override
    public void successResult(ResponseBase response) {
        StatisticResponse statisticResponse = (StatisticResponse) response;
        // A null response is skipped. A non-null response must carry a non-null payments list,
        // since its size is used as the count.
        if (statisticResponse != null) {
            invalidateList(statisticResponse.payments, statisticResponse.type, statisticResponse.totalAmount, statisticResponse.payments.size());
        }
    }

    private void invalidateList(ArrayList<Payment> list, StatisticType type, double amount, int count) {
        View v = getView().findViewById(R.id.descView);
        if (v instanceof TextView) {
            // The day shown comes from getTime, not from the response.
            String day = SystemTools.formatDate(getTime());
            ((TextView) v).setText(StatisticTypeConverter.getDescription(getActivity(), type, count, amount, day));
        } else if (v instanceof IStatisticInfo) {
            ((IStatisticInfo) v).setValue(type, count, amount, getTime());
        }

        ListAdapter adapter = ((ListView) getView().findViewById(R.id.listView)).getAdapter();
        // The adapter is replaced if the list has none, or has one that does not implement
        // IStatisticAdapter, so setData can always be called.
        if (adapter == null || !(adapter instanceof IStatisticAdapter)) {
            adapter = ((IApp) getActivity().getApplication()).getIIntentCreator().getStatisticAdapter(getActivity());
            ((ListView) getView().findViewById(R.id.listView)).setAdapter(adapter);
        }

        ((IStatisticAdapter) adapter).setData(list);
    }

    /**
     * Labels the previous and next buttons with the neighbouring dates of the shown day. For
     * example, while today is shown, tomorrow's button is hidden.
     */
    private void onUpdateMenu() {
        int idPrev = getResources().getIdentifier("btnPrev", "id", getActivity().getPackageName());

        if (idPrev > 0 && getView().findViewById(idPrev) != null) {
            Calendar cb = Calendar.getInstance();
            cb.setTimeInMillis(getTime());
            // add moves across month and year boundaries, for example 1 January becomes 31
            // December of the year before.
            cb.add(Calendar.DAY_OF_MONTH, -1);
            ((Button) getView().findViewById(idPrev)).setText(SystemTools.formatDate2(cb.getTimeInMillis()));
        }

        int idNext = getResources().getIdentifier("btnNext", "id", getActivity().getPackageName());
        if (idNext > 0 && getView().findViewById(idNext) != null) {
            Calendar cn = Calendar.getInstance();
            cn.setTimeInMillis(getTime());
            cn.add(Calendar.DAY_OF_MONTH, 1);
            ((Button) getView().findViewById(idNext)).setText(SystemTools.formatDate2(cn.getTimeInMillis()));

            Calendar cd = Calendar.getInstance();
            cd.setTimeInMillis(System.currentTimeMillis());
            // Кнопка следующего дня скрыта, если этот день ещё не наступил
            boolean nextInFuture = cd.get(Calendar.YEAR) < cn.get(Calendar.YEAR)
                    || (cd.get(Calendar.YEAR) == cn.get(Calendar.YEAR) && cd.get(Calendar.DAY_OF_YEAR) < cn.get(Calendar.DAY_OF_YEAR));
            // INVISIBLE hides the button but keeps its space in the layout.
            getView().findViewById(idNext).setVisibility(nextInFuture ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void goToCalendar() {
        Logger.log("goToCalendar");

        // The calendar activity class is supplied by the application's intent creator.
        getActivity().startActivityFromFragment(this, new Intent(getActivity(), ((IApp) getActivity().getApplication()).getIIntentCreator().getCalendar()), CALENDAR_CODE);
    }

    @Override
    public void onDestroy() {
        // Cancels any pending load before the fragment goes away.
        cancel();
        super.onDestroy();
    }
}
