package com.weldanor.turnosdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import android.support.design.widget.NavigationView;
import android.widget.ListView;

import apistub.ApiServer;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the API stand-in on 127.0.0.1 once, points the app at it and lays its seed data anew. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static ApiServer server;
    MainActivity activity;

    @Before
    public void standIn() throws IOException {
        if (server == null) {
            server = new ApiServer(0);
            System.setProperty("turnosdroid.api", server.url());
        }
        server.seed();
    }

    MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** Runs the main looper, where the app's HTTP answers arrive, until cond holds (10 s at most). */
    void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    <T extends Fragment> T awaitScreen(Class<T> type) {
        await(() -> type.isInstance(screen()));
        return type.cast(screen());
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /** The texts of every visible TextView in a row, joined by " | ". */
    static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        List<String> parts = new ArrayList<>();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = text(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) parts.add(t);
            }
        }
        return String.join(" | ", parts);
    }

    static List<String> rows(Adapter adapter, ViewGroup parent) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(text(adapter.getView(i, null, parent)));
        return rows;
    }

    /** The showing dialog, once its title is title. */
    MaterialDialog awaitDialog(String title) {
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString().equals(title));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    void tapDrawer(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    /** Taps a drawer entry and builds its screen at once, without running the looper where answers arrive. */
    <T extends Fragment> T open(int drawerId, Class<T> type) {
        tapDrawer(drawerId);
        activity.getSupportFragmentManager().executePendingTransactions();
        return type.cast(screen());
    }

    /** The agenda list, once it is shown with its answer. */
    ListView awaitAgendas() {
        await(() -> screen() instanceof MainFragment && ((ListView) screen().getView().findViewById(R.id.lista_agendas)).getAdapter() != null);
        return screen().getView().findViewById(R.id.lista_agendas);
    }

    /** Logs in, waits for the agenda list and taps the agenda of that name. */
    ReservaFragment openAgenda(String user, String password, String agenda) {
        start();
        login(user, password);
        ListView list = awaitAgendas();
        int pos = rows(list.getAdapter(), list).indexOf(agenda);
        list.performItemClick(null, pos, 0);
        ReservaFragment reserva = awaitScreen(ReservaFragment.class);
        await(() -> slots() != null);
        return reserva;
    }

    StickyListHeadersListView slotList() {
        return screen().getView().findViewById(R.id.list);
    }

    /** The rows of the booking screen, or null while they load. */
    List<String> slots() {
        StickyListHeadersListView list = slotList();
        return list.getAdapter() == null ? null : rows(list.getAdapter(), list.getWrappedList());
    }

    /** Taps a slot and confirms the dialog it opens; the list reloads after the answer. */
    void tapAndConfirm(int position, String question) {
        StickyListHeadersAdapter before = slotList().getAdapter();
        slotList().getWrappedList().performItemClick(null, position, 0);
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(question, ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> slotList().getAdapter() != before);
    }

    void login(String user, String password) {
        LoginFragment login = awaitScreen(LoginFragment.class);
        ((TextView) login.getView().findViewById(R.id.user)).setText(user);
        ((TextView) login.getView().findViewById(R.id.pass)).setText(password);
        login.getView().findViewById(R.id.btn).performClick();
    }
}
