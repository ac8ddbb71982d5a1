/*
 * Robolectric tests of saving and loading sets as ".prt" files in the app's files directory.
 * Saving is reached from the edit screen's menu, and its written file is read back with Gson.
 * Loading seeds two files directly, opens the load screen from the main menu, and checks the
 * listed names, the chosen set on the main screen, deleting, and leaving without a change. Rows
 * are found by name rather than position, because the tests don't fix the order of the listing.
 */
package com.dortenia.oleg.PranayamaTimer;

import static com.dortenia.oleg.PranayamaTimer.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SavedSetsTest {
    private ActivityController<MainActivity> main;

    private static File file(String name) {
        // The same directory and ".prt" suffix that SaveActivity writes to and the load screen
        // reads from.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name + ".prt");
    }

    /** A set saved earlier, as the Save screen writes it. */
    private static void saved(String name, String... practices) throws Exception {
        // Writes the JSON from App.set directly, so loading is tested without going through the
        // save screen.
        FileOutputStream out = new FileOutputStream(file(name));
        out.write(set(name, practices).getBytes("UTF-8"));
        out.close();
    }

    private ActivityController<LoadActivity> openLoad() throws Exception {
        saved("Morning", practice("Sun", 3, 1, 1, 2, 0, 4), practice("Moon", 2, 1, 0, 2, 0, 6));
        saved("Evening", practice("Calm", 2, 1, 0, 2, 0, 5));
        main = start();
        return open(main, R.id.action_load, LoadActivity.class);
    }

    private static List<String> rows(Activity load) {
        ListView list = (ListView) load.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        // Each row's item is the set name as a String.
        for (int i = 0; i < list.getCount(); i++) rows.add((String) list.getItemAtPosition(i));
        return rows;
    }

    private static void tapRow(Activity load, String name) {
        ListView list = (ListView) load.findViewById(R.id.listView);
        // Clicks the row by its current index, so this works in any listing order.
        shadowOf(list).performItemClick(rows(load).indexOf(name));
        idle();
    }

    private ActivityController<EditActivity> openEdit() {
        main = start();
        return open(main, R.id.action_edit, EditActivity.class);
    }

    @Test
    public void saveWritesTheNamedSetAndAnEmptyNameWritesNothing() throws Exception {
        store(set("Two", practice("A", 2, 1, 0, 2, 0, 3), practice("B", 2, 1, 0, 2, 0, 4)));
        ActivityController<SaveActivity> save = open(openEdit(), R.id.action_save, SaveActivity.class);
        // The name field is still empty here, so the first press must write nothing and keep the
        // screen open.
        tap(save.get(), R.id.btnSave);
        assertFalse(save.get().isFinishing());
        assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
        // Each test starts with an empty files directory, so zero entries means no file was
        // written.
        assertEquals(0, RuntimeEnvironment.getApplication().getFilesDir().list().length);

        ((EditText) save.get().findViewById(R.id.saveName)).setText("Morning");
        tap(save.get(), R.id.btnSave);
        assertTrue(save.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(save.get()).getResultCode());
        // Reading the file back shows the typed name replaced the set's own, and both practices
        // kept their values.
        PranayamaSet written = new Gson().fromJson(new String(Files.readAllBytes(file("Morning").toPath()), "UTF-8"), PranayamaSet.class);
        assertEquals("Morning", written.getName());
        assertEquals(2, written.count());
        assertEquals("B", written.getPranayamas().get(1).getName());
        assertEquals(4, written.getPranayamas().get(1).getCycles());
    }

    @Test
    public void saveCancelReturnsToEditAndWritesNothing() {
        ActivityController<EditActivity> edit = openEdit();
        ActivityController<SaveActivity> save = open(edit, R.id.action_save, SaveActivity.class);
        ((EditText) save.get().findViewById(R.id.saveName)).setText("Unsaved");
        tap(save.get(), R.id.btnCancel);
        back(edit, save);
        // Cancel leaves no file even though a name was typed, and the editor is unchanged.
        assertFalse(file("Unsaved").exists());
        assertEquals("Practice 1", text(edit.get(), R.id.practiceName));
    }

    @Test
    public void loadListsSavedSetsByName() throws Exception {
        main = start();
        // Before any file exists, the list holds only the placeholder row.
        assertEquals(List.of("Nothing to load"), rows(open(main, R.id.action_load, LoadActivity.class).get()));
        List<String> rows = rows(openLoad().get());
        assertEquals(2, rows.size());
        // containsAll is used because the listing order is not fixed.
        assertTrue(rows.containsAll(List.of("Morning", "Evening")));
    }

    @Test
    public void loadShowsTheChosenSetOnTheMainScreen() throws Exception {
        ActivityController<LoadActivity> load = openLoad();
        // Load with no row chosen keeps the screen open.
        tap(load.get(), R.id.btnLoad);
        assertFalse(load.get().isFinishing());
        tapRow(load.get(), "Morning");
        tap(load.get(), R.id.btnLoad);
        back(main, load);
        // 3 s a unit, 1 + 1 + 2 units, 4 cycles: 48 s; then 6 s x 6 = 36 s.
        waitFor(() -> text(main.get(), R.id.txtPranayama).equals("Set: Morning"));
        assertEquals("Practice 1 of 2", text(main.get(), R.id.txtPracticeNumber));
        assertEquals("Practice: Sun", text(main.get(), R.id.txtPracticeName));
        assertEquals("Practice length: 48.0 s", text(main.get(), R.id.txtPracticeLength));
        // 48 s + 36 s = 84 s, shown as 1 min 24 s.
        assertEquals("Total time: 1 min 24 s", text(main.get(), R.id.txtTotalTime));
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() throws Exception {
        ActivityController<LoadActivity> load = openLoad();
        tapRow(load.get(), "Evening");
        // Delete acts on the row chosen before it and asks for confirmation first.
        menu(load.get(), R.id.action_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(file("Evening").exists());
        assertEquals(List.of("Morning"), rows(load.get()));
    }

    @Test
    public void cancelAndUpLeaveTheSetUnchanged() throws Exception {
        ActivityController<LoadActivity> load = openLoad();
        tapRow(load.get(), "Morning");
        // Cancel after choosing a row, and then Up after choosing another, both return with the
        // default set still shown.
        tap(load.get(), R.id.btnCancel);
        back(main, load);
        load = open(main, R.id.action_load, LoadActivity.class);
        tapRow(load.get(), "Evening");
        shadowOf(load.get()).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), SystemUp.up.getComponent().getClassName());
        back(main, load);
        waitFor(() -> text(main.get(), R.id.txtPranayama).equals("Set: Default"));
    }
}
