/*
 * Robolectric tests of the edit screen opened from the main screen's menu. They cover typing into
 * fields, the plus and minus steppers, browsing with Previous and Next, inserting and deleting
 * practices through confirmation dialogs, and returning so the main screen shows the edited set.
 * Each test stores a set or keeps the default, starts the app, and opens the editor through
 * App.open, keeping both controllers so back() can return. ABC holds three practices that differ
 * in name and cycle count, so the name or cycles shown tell which one is current.
 */
package com.dortenia.oleg.PranayamaTimer;

import static com.dortenia.oleg.PranayamaTimer.App.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    private ActivityController<MainActivity> main;
    private EditActivity edit;

    /**
     * A null set leaves storage untouched, so the app shows its default set, whose one practice is
     * "Practice 1".
     */
    private ActivityController<EditActivity> openEdit(String set) {
        if (set != null) store(set);
        main = start();
        ActivityController<EditActivity> controller = open(main, R.id.action_edit, EditActivity.class);
        edit = controller.get();
        return controller;
    }

    /**
     * Setting the text fires the field's change listeners as typing would, without idling the
     * looper.
     */
    private void type(int id, String text) {
        ((EditText) edit.findViewById(id)).setText(text);
    }

    /**
     * Presses a button of the newest dialog; idling afterwards lets the work it posts run before
     * the next assertion.
     */
    private void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle();
    }

    private static final String ABC = set("Three", practice("A", 2, 1, 0, 2, 0, 3),
            practice("B", 2, 1, 0, 2, 0, 4), practice("C", 2, 1, 0, 2, 0, 5));

    @Test
    public void typedValuesChangeThePracticeAndTheMainScreenShowsThem() throws Exception {
        ActivityController<EditActivity> controller = openEdit(null);
        assertEquals("Practice 1", text(edit, R.id.practiceName));
        assertEquals("2.0", text(edit, R.id.inhaleLength));
        type(R.id.practiceName, "Calm");
        type(R.id.inhaleLength, "3");
        type(R.id.inhale, "1");
        type(R.id.holdIn, "1");
        type(R.id.exhale, "2");
        type(R.id.holdOut, "1");
        type(R.id.cycles, "2");
        // Clearing the cycles and the length after typing them must leave 2 cycles and 3 s in
        // force, as the main screen later shows.
        type(R.id.cycles, "");
        type(R.id.inhaleLength, "");
        // Finishing directly stands in for the system's Back, so back() can replay the return.
        edit.finish();
        back(main, controller);
        // 3 s a unit, 1 + 1 + 2 + 1 units, 2 cycles: 30 s.
        waitFor(() -> text(main.get(), R.id.txtPracticeName).equals("Practice: Calm"));
        assertEquals("Cycle 1 of 2", text(main.get(), R.id.txtCycle));
        assertEquals("Practice length: 30.0 s", text(main.get(), R.id.txtPracticeLength));
    }

    @Test
    public void plusAndMinusStepWithinTheirRanges() {
        openEdit(ABC);
        // Each row is field, minus button, plus button, lower bound. For example, 1000 stays 1000
        // after plus, so 1000 is the top; minus gives 999; at the bound, minus leaves it and plus
        // gives bound + 1.
        int[][] rows = {
                {R.id.inhale, R.id.btnInhaleMinus, R.id.btnInhalePlus, 1},
                {R.id.holdIn, R.id.btnHoldInMinus, R.id.btnHoldInPlus, 0},
                {R.id.exhale, R.id.btnExhaleMinus, R.id.btnExhalePlus, 1},
                {R.id.holdOut, R.id.btnHoldOutMinus, R.id.btnHoldOutPlus, 0},
                {R.id.cycles, R.id.btnCyclesMinus, R.id.btnCyclesPlus, 1}};
        for (int[] row : rows) {
            type(row[0], "1000");
            tap(edit, row[2]);
            assertEquals("1000", text(edit, row[0]));
            tap(edit, row[1]);
            assertEquals("999", text(edit, row[0]));
            type(row[0], Integer.toString(row[3]));
            tap(edit, row[1]);
            assertEquals(Integer.toString(row[3]), text(edit, row[0]));
            tap(edit, row[2]);
            assertEquals(Integer.toString(row[3] + 1), text(edit, row[0]));
        }
    }

    @Test
    public void previousAndNextBrowseAndHideAtTheEnds() {
        openEdit(ABC);
        // On the first of three practices Previous is hidden, and on the last Next is hidden.
        assertFalse(item(edit, R.id.action_previous).isVisible());
        menu(edit, R.id.action_next);
        assertEquals("B", text(edit, R.id.practiceName));
        assertTrue(item(edit, R.id.action_previous).isVisible());
        assertTrue(item(edit, R.id.action_next).isVisible());
        menu(edit, R.id.action_next);
        assertEquals("C", text(edit, R.id.practiceName));
        assertEquals("5", text(edit, R.id.cycles));
        assertFalse(item(edit, R.id.action_next).isVisible());
        menu(edit, R.id.action_previous);
        assertEquals("B", text(edit, R.id.practiceName));
    }

    @Test
    public void addInsertsADefaultPracticeBeforeOrAfter() {
        openEdit(set("Two", practice("A", 2, 1, 0, 2, 0, 3), practice("B", 2, 1, 0, 2, 0, 4)));
        // From A, "After" (the negative button) inserts a default practice with 10 cycles next to
        // it; "Before" then puts another ahead of that, giving A, Practice 2, Practice 1, B.
        tap(edit, R.id.btnAdd);
        answer(DialogInterface.BUTTON_NEGATIVE); // After
        assertEquals("Practice 1", text(edit, R.id.practiceName));
        assertEquals("10", text(edit, R.id.cycles));
        tap(edit, R.id.btnAdd);
        answer(DialogInterface.BUTTON_POSITIVE); // Before
        assertEquals("Practice 2", text(edit, R.id.practiceName));
        // The typed 7 must still be there after browsing away and back, so edits are kept when
        // moving between practices.
        type(R.id.cycles, "7");
        menu(edit, R.id.action_previous);
        assertEquals("A", text(edit, R.id.practiceName));
        menu(edit, R.id.action_next);
        assertEquals("7", text(edit, R.id.cycles));
        menu(edit, R.id.action_next);
        assertEquals("Practice 1", text(edit, R.id.practiceName));
        menu(edit, R.id.action_next);
        assertEquals("B", text(edit, R.id.practiceName));
        assertFalse(item(edit, R.id.action_next).isVisible());
    }

    @Test
    public void deleteConfirmsAndKeepsTheLastPractice() {
        openEdit(ABC);
        menu(edit, R.id.action_next);
        // B is deleted after confirming and A shows; Cancel keeps A; confirming again deletes A
        // and leaves C as the only practice.
        tap(edit, R.id.btnDelete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("A", text(edit, R.id.practiceName));
        tap(edit, R.id.btnDelete);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("A", text(edit, R.id.practiceName));
        tap(edit, R.id.btnDelete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("C", text(edit, R.id.practiceName));
        type(R.id.cycles, "8");
        assertFalse(item(edit, R.id.action_next).isVisible());
        // Kept so it can be shown that deleting the only practice opens no new dialog, only a
        // toast, and leaves the typed cycle count alone.
        AlertDialog last = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        tap(edit, R.id.btnDelete);
        assertSame(last, ShadowAlertDialog.getLatestDialog());
        assertEquals("You cannot delete last pranayama", ShadowToast.getTextOfLatestToast());
        assertEquals("8", text(edit, R.id.cycles));
    }

    @Test
    public void upReturnsToTheMainScreenWithTheEdits() throws Exception {
        ActivityController<EditActivity> controller = openEdit(ABC);
        type(R.id.practiceName, "First");
        // Up goes through SystemUp, which records the intent and finishes the editor.
        shadowOf(edit).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), SystemUp.up.getComponent().getClassName());
        back(main, controller);
        waitFor(() -> text(main.get(), R.id.txtPracticeName).equals("Practice: First"));
        // The main screen shows the renamed first practice and still counts all three.
        assertEquals("Practice 1 of 3", text(main.get(), R.id.txtPracticeNumber));
    }
}
