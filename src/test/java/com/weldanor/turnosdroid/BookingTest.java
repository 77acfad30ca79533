package com.weldanor.turnosdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class BookingTest extends AppTestBase {

    /**
     * A normal row reads as textL "07:00" and text "CrossFit" joined, with the always-blank textR
     * dropped because it is empty.
     */
    static final String FREE = "07:00 | CrossFit";

    @Test
    public void sedeSwitchStoresSedeAndReloadsItsAgendas() {
        start();
        login("ana", "ana123");
        awaitAgendas();
        View change = screen().getView().findViewById(R.id.changesede);
        assertEquals(View.VISIBLE, change.getVisibility());
        change.performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second entry of the sede menu; the test expects sede "2" to be stored and its
        // agendas loaded.
        shadowOf(menu).clickOnItem(1);
        ListView list = awaitAgendas();
        assertEquals("2", activity.getSharedPreferences("def", 0).getString("lastsede", ""));
        // The last agenda row shows no visible text, so it reads as an empty string.
        assertEquals("[Musculación, Spinning, ]", rows(list.getAdapter(), list).toString());
    }

    @Test
    public void bookingScreenShowsComingDaysInOrderWithEachLook() {
        openAgenda("ana", "ana123", "CrossFit");
        assertEquals("CrossFit", title());
        StickyListHeadersAdapter adapter = slotList().getAdapter();
        List<Long> days = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Counts runs of equal header ids: an id is added only when it differs from the one
            // before it, so seven runs mean seven day groups.
            if (days.isEmpty() || days.get(days.size() - 1) != adapter.getHeaderId(i)) days.add(adapter.getHeaderId(i));
        }
        assertEquals(7, days.size());
        // Strictly rising ids show that the days come in order and that no day is split into two
        // groups.
        for (int i = 1; i < days.size(); i++) assertTrue(days.get(i - 1) < days.get(i));
        List<String> slots = slots();
        assertTrue(slots.contains(FREE));
        assertTrue(slots.contains("Sin clases"));
        // A disabled day shows only its banner, and a full slot reads as id, class, " > " and the
        // full text.
        assertTrue(slots.contains("20:00 CrossFit > Completo"));
    }

    @Test
    public void bookingAFreeSlotChargesTheSubscriptionAndShowsItBooked() {
        openAgenda("ana", "ana123", "CrossFit");
        // The same position is read again after each reload, so the list must keep its order
        // across reloads.
        int pos = slots().indexOf(FREE);
        tapAndConfirm(pos, "CrossFit");
        MaterialDialog done = awaitDialog("Confirmación");
        assertEquals("Clase reservada. Abono: Pase libre mensual, quedan 10 turnos.", done.getContentView().getText().toString());
        assertEquals("07:00 CrossFit > Reservado", slots().get(pos));
    }

    @Test
    public void bookingWithoutSubscriptionShowsServerReason() {
        openAgenda("sofia", "sofia123", "CrossFit");
        int pos = slots().indexOf(FREE);
        tapAndConfirm(pos, "CrossFit");
        MaterialDialog error = awaitDialog("No se pudo reservar");
        assertEquals("No tiene un abono vigente con turnos disponibles", error.getContentView().getText().toString());
        assertEquals(FREE, slots().get(pos));
    }

    @Test
    public void cancellingABookedSlotFreesItAndGivesTheTurnBack() {
        openAgenda("ana", "ana123", "CrossFit");
        int pos = slots().indexOf(FREE);
        tapAndConfirm(pos, "CrossFit");
        // Tapping a booked slot asks to cancel it instead of asking to book it.
        tapAndConfirm(pos, "¿Quiere cancelar este turno?");
        assertEquals("Turno cancelado", awaitDialog("Confirmación").getContentView().getText().toString());
        assertEquals(FREE, slots().get(pos));
        tapAndConfirm(pos, "CrossFit");
        // Booking again reports 10 turns left, the same as the first booking, so the cancel gave
        // the turn back.
        assertTrue(awaitDialog("Confirmación").getContentView().getText().toString().endsWith("quedan 10 turnos."));
    }

    /** Taps the slot at pos and confirms the dialog, without running the looper where the answer arrives. */
    void confirm(int pos) {
        slotList().getWrappedList().performItemClick(null, pos, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void tappingASlotWhileTheListReloadsOpensTheShownSlot() throws InterruptedException {
        ReservaFragment reserva = openAgenda("ana", "ana123", "CrossFit");
        int pos = slots().indexOf(FREE);
        confirm(pos);
        // One looper task at a time, until the booking answer is handled and the reload it starts is pending.
        long end = System.currentTimeMillis() + 10000;
        // Stops as soon as whait closes, so the list still holds the old adapter when the next tap
        // lands.
        while (reserva.whait.isShowing()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // When the looper is idle, the test sleeps so the HTTP thread can post its answer.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        slotList().getWrappedList().performItemClick(null, pos, 0);
        // The tap opens the booking dialog for the free row still shown, not the cancel question
        // that matches the booked state on the server.
        assertEquals("CrossFit", ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    @Test
    public void leavingTheBookingScreenBeforeTheAnswerClosesTheSpinner() {
        ReservaFragment reserva = openAgenda("ana", "ana123", "CrossFit");
        confirm(slots().indexOf(FREE));
        // Switches screens without running the looper, so the booking answer arrives after the
        // fragment has gone.
        open(R.id.Acerca, FichaFragment.class);
        await(() -> !reserva.whait.isShowing());
    }
}
