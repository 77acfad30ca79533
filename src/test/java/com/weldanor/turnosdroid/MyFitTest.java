/*
 * Exercises the MyFit screen after a login: the catalogue list and its name filter, the stored
 * results, the entry form each workout type opens, the time picker, prefilled scores and saving.
 * openMyFit stores the screen's root in view, which every helper reads, so it must run first. Rows
 * are matched by their full joined text, spacing included.
 */
package com.weldanor.turnosdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ikovac.timepickerwithseconds.TimePicker;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MyFitTest extends AppTestBase {

    View view;

    void openMyFit() {
        start();
        login("ana", "ana123");
        awaitScreen(MainFragment.class);
        tapDrawer(R.id.MyFit);
        view = awaitScreen(MyfitFragment.class).getView();
        // The stored-results adapter is set only once their answer has been handled.
        await(() -> list(R.id.listreg).getAdapter() != null);
    }

    ListView list(int id) {
        return view.findViewById(id);
    }

    List<String> rows(int id) {
        return rows(list(id).getAdapter(), list(id));
    }

    String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return view.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void tap(int listId, String row) {
        int pos = rows(listId).indexOf(row);
        list(listId).performItemClick(null, pos, 0);
    }

    /** The pickers of the showing time picker dialog: hours, minutes, seconds. */
    NumberPicker[] picker() {
        // Takes the latest alert dialog, which must be the one the time field opened, and requires
        // that it is still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ViewGroup p = find(dialog.getWindow().getDecorView());
        // The TimePicker's first three children are taken as the hours, minutes and seconds
        // pickers.
        return new NumberPicker[] {(NumberPicker) p.getChildAt(0), (NumberPicker) p.getChildAt(1), (NumberPicker) p.getChildAt(2)};
    }

    /**
     * Depth-first search that returns the first TimePicker found, or null if the tree holds none.
     */
    static TimePicker find(View v) {
        if (v instanceof TimePicker) return (TimePicker) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TimePicker t = find(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void catalogueListsEveryEntryAndFiltersByName() {
        openMyFit();
        assertEquals(12, rows(R.id.listwods).size());
        TextView search = view.findViewById(R.id.editTxt);
        search.setText("aN");
        await(() -> list(R.id.listwods).getAdapter().getCount() == 3);
        // The filter ignores case and matches inside names, so "aN" hits the "an" in Fran, Annie
        // and Clean and Jerk.
        assertEquals(Arrays.asList("Fran", "Annie", "Clean and Jerk"), rows(R.id.listwods));
        search.setText("a");
        await(() -> list(R.id.listwods).getAdapter().getCount() == 8);
        search.setText("zz");
        await(() -> list(R.id.listwods).getAdapter().getCount() == 0);
        search.setText("");
        await(() -> list(R.id.listwods).getAdapter().getCount() == 12);
    }

    @Test
    public void registrosListsOwnResultsWithUnits() {
        openMyFit();
        // A row is the name, two spaces, the score, a space and the unit; Fran's time result has
        // no unit text, which leaves the trailing space.
        assertEquals(Arrays.asList("Fran  00:04:35 ", "Back Squat  100 Kg", "Cindy  18 Rounds", "Max Pull-ups  25 Reps"), rows(R.id.listreg));
    }

    @Test
    public void catalogueEntryOpensFormForItsType() {
        openMyFit();
        ViewSwitcher switcher = view.findViewById(R.id.viewSwitcher);
        tap(R.id.listwods, "Fran");
        // Child 1 of the switcher is the entry form; back returns to child 0, the lists.
        assertEquals(1, switcher.getDisplayedChild());
        assertEquals("Fran", text(R.id.namewod));
        assertEquals("00:00:00", text(R.id.timetxt));
        // A time workout shows the time field and hides the value line.
        assertTrue(shown(R.id.timetxt) && !shown(R.id.lineatxtval));
        view.findViewById(R.id.timetxt).performClick();
        NumberPicker[] p = picker();
        p[0].setValue(1);
        p[1].setValue(5);
        p[2].setValue(9);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Picker values 1, 5 and 9 come back zero-padded as "01:05:09".
        await(() -> text(R.id.timetxt).equals("01:05:09"));

        view.findViewById(R.id.volver).performClick();
        assertEquals(0, switcher.getDisplayedChild());
        // Each entry's expected unit on the form; Max Pull-ups shows Metros here, while its stored
        // result reads Reps.
        String[][] units = {{"Back Squat", "Kg"}, {"Cindy", "Rounds"}, {"Max Pull-ups", "Metros"}};
        for (String[] u : units) {
            tap(R.id.listwods, u[0]);
            assertTrue(shown(R.id.lineatxtval) && !shown(R.id.timetxt));
            assertEquals(u[1], text(R.id.unit));
            view.findViewById(R.id.volver).performClick();
        }
    }

    @Test
    public void storedResultPrefillsScoreAndMovesPicker() {
        openMyFit();
        tap(R.id.listreg, "Fran  00:04:35 ");
        assertEquals("00:04:35", text(R.id.timetxt));
        view.findViewById(R.id.timetxt).performClick();
        NumberPicker[] p = picker();
        // The picker opens on the stored time, 0 h 4 min 35 s, not on zero.
        assertEquals(Arrays.asList(0, 4, 35), Arrays.asList(p[0].getValue(), p[1].getValue(), p[2].getValue()));
        view.findViewById(R.id.volver).performClick();
        tap(R.id.listreg, "Back Squat  100 Kg");
        // A weight result fills the value field with its number and the unit field with Kg.
        assertEquals("100", text(R.id.txtval));
        assertEquals("Kg", text(R.id.unit));
    }

    @Test
    public void saveStoresResultAndReloadsOrShowsRefusal() {
        openMyFit();
        ViewSwitcher switcher = view.findViewById(R.id.viewSwitcher);
        tap(R.id.listwods, "Deadlift");
        view.findViewById(R.id.savefit).performClick();
        // Saving with no value shows a toast and keeps the form up.
        await(() -> "Error:Ingrese un valor".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, switcher.getDisplayedChild());

        ((TextView) view.findViewById(R.id.txtval)).setText("120");
        view.findViewById(R.id.savefit).performClick();
        await(() -> rows(R.id.listreg).contains("Deadlift  120 Kg"));
        assertEquals("Resultado guardado", ShadowToast.getTextOfLatestToast());
        assertEquals(0, switcher.getDisplayedChild());
        // The list holds the four seeded results plus the new one, and the view is back on the
        // lists.
        assertEquals(5, rows(R.id.listreg).size());
    }
}
