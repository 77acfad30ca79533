/*
 * Robolectric tests that open the app's drawer screens for booking history, subscriptions
 * ("abonos") and the workout of the day, and check what each one shows. They use helpers from
 * AppTestBase: start, login, tapDrawer, awaitScreen, open and await. Each test drives the UI,
 * waits for the target fragment and its data, and then compares list rows or WebView content with
 * expected text. Expected dates are computed from LocalDate.now(), so the checks hold on whatever
 * day the tests run.
 */
package com.weldanor.turnosdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Test;

public class ScreensTest extends AppTestBase {

    /**
     * Formats with a zero-padded day and month and a four-digit year, matching the dates the
     * screens print.
     */
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    List<String> listRows(int listId) {
        // The list's adapter only appears once the fragment's request has answered, so reading it
        // earlier would fail on a null adapter or view.
        await(() -> screen().getView() != null && ((ListView) screen().getView().findViewById(listId)).getAdapter() != null);
        ListView list = screen().getView().findViewById(listId);
        return rows(list.getAdapter(), list);
    }

    @Test
    public void historyShowsBookingsMadeAndCancelledThroughTheApp() {
        openAgenda("ana", "ana123", "CrossFit");
        // indexOf gives the first row with exactly this text, or -1 if there is none.
        int first = slots().indexOf("07:00 | CrossFit");
        tapAndConfirm(first, "CrossFit");
        // The index is looked up again after the first booking, because the list is redrawn once
        // the booking is made.
        int second = slots().indexOf("07:00 | CrossFit");
        tapAndConfirm(second, "CrossFit");
        // Tapping the row just booked asks for a cancellation instead of a booking, so the history
        // ends up with one booking reserved and one cancelled.
        tapAndConfirm(second, "¿Quiere cancelar este turno?");

        tapDrawer(R.id.Turnos);
        awaitScreen(LTurnosFragment.class);
        List<String> rows = listRows(R.id.lista_turnos);
        assertEquals("Historial de reservas", title());
        String past = LocalDate.now().minusDays(3).format(DMY);
        // The expected row 0 is a past booking three days back, with its date built the same way
        // the screen formats it.
        assertEquals("Funcional (Centro) | " + past + " 08:00 | Pendiente de Pago | Asistido", rows.get(0));
        // Row 1 is not checked; rows 2 and 3 are the two bookings made above, in the order they
        // were made.
        assertEquals(4, rows.size());
        // The date is matched as ../../.... because the day of the first 07:00 slot depends on the
        // weekday the test runs.
        assertTrue(rows.get(2), rows.get(2).matches("CrossFit \\(Centro\\) \\| ../../.... 07:00 \\| Pase libre mensual \\| Reservado"));
        assertTrue(rows.get(3), rows.get(3).matches("CrossFit \\(Centro\\) \\| ../../.... 07:00 \\| Cancelado"));
    }

    @Test
    public void abonosShowTurnsLeftExpiredAndSoldOut() {
        start();
        login("ana", "ana123");
        awaitScreen(MainFragment.class);
        tapDrawer(R.id.Abonos);
        awaitScreen(AbonosFragment.class);
        List<String> rows = listRows(R.id.lista_abonos);
        LocalDate today = LocalDate.now();
        // 12 turnos with 1 reserved leaves 11 available; the validity ends today plus 20 days, so
        // the screen shows "vence en 20 días".
        assertEquals("Pase libre mensual | Vigencia: " + today.minusDays(10).format(DMY) + " hasta " + today.plusDays(20).format(DMY)
                + " | 1 reservados de 12 turnos | Disponibles: 11 turnos, vence en 20 días", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).endsWith("0 reservados de 8 turnos | Abono vencido"));

        // Logging out through the drawer lets a second user sign in on the same activity.
        tapDrawer(R.id.Cerrar);
        login("luis", "luis123");
        awaitScreen(MainFragment.class);
        tapDrawer(R.id.Abonos);
        awaitScreen(AbonosFragment.class);
        assertTrue(listRows(R.id.lista_abonos).get(0).endsWith("2 reservados de 2 turnos | Turnos agotados"));
    }

    @Test
    public void wodShowsTodaysWorkoutAndNeedsASession() {
        start();
        login("ana", "ana123");
        awaitScreen(MainFragment.class);
        tapDrawer(R.id.Wod);
        WodFragment wod = awaitScreen(WodFragment.class);
        WebView web = wod.getView().findViewById(R.id.webView);
        // The Robolectric shadow records the last loadDataWithBaseURL call; it stays null until
        // the WOD page has been loaded.
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>WOD "));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(LocalDate.now().format(DMY)));

        tapDrawer(R.id.Cerrar);
        Fragment logout = awaitScreen(LoginFragment.class);
        // The default "x" makes a missing key count as not cleared; the wait ends only once the
        // stored "ide" is empty.
        await(() -> activity.getSharedPreferences("def", 0).getString("ide", "x").isEmpty());
        tapDrawer(R.id.Wod);
        // Without a session, asking for the WOD must show a new LoginFragment, so the check
        // compares by identity with the one shown after logout.
        await(() -> screen() instanceof LoginFragment && screen() != logout);
    }

    @Test
    public void historyAndAbonosCloseTheirSpinnerWhenTheRequestFails() {
        start();
        awaitScreen(LoginFragment.class);
        LTurnosFragment history = open(R.id.Turnos, LTurnosFragment.class);
        await(() -> screen() instanceof LoginFragment);
        // Before any login the request fails and the app returns to login; the fragment's "whait"
        // dialog must already be closed by then.
        assertFalse(history.whait.isShowing());
        AbonosFragment abonos = open(R.id.Abonos, AbonosFragment.class);
        await(() -> screen() instanceof LoginFragment);
        assertFalse(abonos.whait.isShowing());
    }

    @Test
    public void leavingAbonosBeforeItsAnswerClosesItsSpinner() {
        start();
        login("ana", "ana123");
        awaitScreen(MainFragment.class);
        AbonosFragment abonos = open(R.id.Abonos, AbonosFragment.class);
        // Switching to another screen before the abonos answer arrives must still close that
        // fragment's dialog.
        open(R.id.Acerca, FichaFragment.class);
        await(() -> !abonos.whait.isShowing());
    }
}
