/*
 * Robolectric tests of the timer screen that run in real time. They check the labels for set,
 * practice, cycle and lengths, the periodic refresh that rewrites them, and how Play, Pause and
 * Stop drive the inhale, hold and exhale phases. A phase is judged by which of three labels is
 * visible and which of the activity's three MediaPlayer fields is playing, read by reflection.
 * Short practices keep the waits small, and still() sleeps past the moment when a stale or extra
 * timer would move the phase, then checks that it stayed.
 */
package com.dortenia.oleg.PranayamaTimer;

import static com.dortenia.oleg.PranayamaTimer.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static boolean playing(MainActivity main, String player) {
        // Reads the private field by its name, so renaming the activity's player fields breaks
        // these tests.
        return ((MediaPlayer) ReflectionHelpers.getField(main, player)).isPlaying();
    }

    /** True when only the given phase label shows and only the given sound plays. */
    private static boolean phase(MainActivity main, int label, String player) {
        // Callers pass label 0 and player "" to require every label hidden and every player
        // silent.
        for (int id : new int[] {R.id.txtInhale, R.id.txtHold, R.id.txtExhale})
            if (shown(main, id) != (id == label)) return false;
        for (String p : new String[] {"inhalePlayer", "holdPlayer", "exhalePlayer"})
            if (playing(main, p) != p.equals(player)) return false;
        return true;
    }

    /** Lets ms of real time pass, then checks that the phase and cycle shown have not moved on. */
    private static void still(MainActivity main, long ms, int label, String player, String cycle) throws Exception {
        Thread.sleep(ms);
        idle();
        assertTrue(phase(main, label, player));
        assertEquals(cycle, text(main, R.id.txtCycle));
    }

    private static int progress(MainActivity main, int id) {
        return ((ProgressBar) main.findViewById(id)).getProgress();
    }

    @Test
    public void startShowsTheDefaultSetAndKeepsRefreshing() throws Exception {
        ActivityController<MainActivity> controller = start();
        final MainActivity main = controller.get();
        waitFor(() -> text(main, R.id.txtCycle).equals("Cycle 1 of 10"));
        assertEquals("Set: Default", text(main, R.id.txtPranayama));
        assertEquals("Practice 1 of 1", text(main, R.id.txtPracticeNumber));
        assertEquals("Practice: Practice 1", text(main, R.id.txtPracticeName));
        assertEquals("Practice length: 1 min 00 s", text(main, R.id.txtPracticeLength));
        assertEquals("Total time: 1 min 00 s", text(main, R.id.txtTotalTime));
        ((TextView) main.findViewById(R.id.txtCycle)).setText("");
        waitFor(() -> text(main, R.id.txtCycle).equals("Cycle 1 of 10"));
        // Away from the screen nothing refreshes it, and back on it the refresh goes on.
        controller.pause().stop();
        ((TextView) main.findViewById(R.id.txtCycle)).setText("");
        Thread.sleep(500);
        idle();
        assertEquals("", text(main, R.id.txtCycle));
        controller.restart().resume();
        waitFor(() -> text(main, R.id.txtCycle).equals("Cycle 1 of 10"));
    }

    @Test
    public void playRunsEveryPhaseCycleAndPracticeThenResets() throws Exception {
        // A runs 0.3 s units for 1 + 1 + 1 units over 2 cycles, 1.8 s in all; B runs 2 units for 1
        // cycle, 0.6 s.
        store(set("Quick", practice("A", 0.3, 1, 1, 1, 0, 2), practice("B", 0.3, 1, 0, 1, 0, 1)));
        final MainActivity main = start().get();
        tap(main, R.id.btnPlay);
        waitFor(() -> phase(main, R.id.txtInhale, "inhalePlayer"));
        waitFor(() -> phase(main, R.id.txtHold, "holdPlayer"));
        waitFor(() -> progress(main, R.id.progressBar) > 0 && progress(main, R.id.progressBar3) > 0);
        waitFor(() -> phase(main, R.id.txtExhale, "exhalePlayer"));
        waitFor(() -> text(main, R.id.txtCycle).equals("Cycle 2 of 2"));
        waitFor(() -> text(main, R.id.txtPracticeNumber).equals("Practice 2 of 2"));
        assertEquals("Practice: B", text(main, R.id.txtPracticeName));
        // This bar's maximum is the whole set in ms: 1800 + 600 = 2400.
        assertEquals(2400, ((ProgressBar) main.findViewById(R.id.progressBar3)).getMax());
        // After the last practice the screen falls back to practice 1 with no phase showing, and
        // the half-second check confirms that it stays reset.
        waitFor(() -> text(main, R.id.txtPracticeNumber).equals("Practice 1 of 2") && phase(main, 0, ""));
        Thread.sleep(500);
        idle();
        assertTrue(phase(main, 0, ""));
        assertEquals("Cycle 1 of 2", text(main, R.id.txtCycle));
        assertEquals(0, progress(main, R.id.progressBar3));
    }

    @Test
    public void pauseHaltsAndResumeRestartsTheCycleFromInhale() throws Exception {
        // 0.5 s units with 1 + 2 units make a 1.5 s cycle, played 3 times.
        store(set("Slow", practice("A", 0.5, 1, 0, 2, 0, 3)));
        final MainActivity main = start().get();
        tap(main, R.id.btnPlay);
        waitFor(() -> text(main, R.id.txtCycle).equals("Cycle 2 of 3") && phase(main, R.id.txtExhale, "exhalePlayer"));
        tap(main, R.id.btnPause);
        assertTrue(phase(main, R.id.txtExhale, ""));
        // 1200 ms is longer than the 1 s exhale, so a timer left running would have moved the
        // phase on.
        still(main, 1200, R.id.txtExhale, "", "Cycle 2 of 3");

        // Resuming is tried both by pressing Pause again and by pressing Play; each time the cycle
        // starts over from inhale.
        for (int resume : new int[] {R.id.btnPause, R.id.btnPlay}) {
            tap(main, resume);
            waitFor(() -> phase(main, R.id.txtInhale, "inhalePlayer"));
            final int before = progress(main, R.id.progressBar2);
            waitFor(() -> progress(main, R.id.progressBar2) != before);
            // The practice bar goes on from the start of cycle 2, 1.5 s in.
            int practice = progress(main, R.id.progressBar2);
            // The range allows up to 400 ms of running after the 1500 ms start of cycle 2.
            assertTrue("practice progress " + practice, practice >= 1500 && practice < 1900);
            assertEquals("Cycle 2 of 3", text(main, R.id.txtCycle));
            tap(main, R.id.btnPause);
        }
        // Resumed at once, before the stopped sound is ready again.
        tap(main, R.id.btnPlay);
        // With no idle between Pause and Play, no posted work runs between them.
        main.findViewById(R.id.btnPause).performClick();
        tap(main, R.id.btnPlay);
        assertTrue(phase(main, R.id.txtInhale, "inhalePlayer"));
    }

    @Test
    public void playRunsOnePhaseChainWhenPressedAgainOrAfterLeavingTheScreen() throws Exception {
        // 2 s units make a 2 s inhale and a 4 s exhale, a 6 s cycle.
        store(set("Slow", practice("A", 2, 1, 0, 2, 0, 3)));
        ActivityController<MainActivity> controller = start();
        final MainActivity main = controller.get();
        tap(main, R.id.btnPlay);
        Thread.sleep(400);
        // Pressed 400 ms in, while the first inhale runs; a second chain would end its inhale at
        // 2.4 s and switch the phase then.
        tap(main, R.id.btnPlay);
        waitFor(() -> phase(main, R.id.txtExhale, "exhalePlayer"));
        // Past the end of inhale as the second Play would have timed it.
        still(main, 800, R.id.txtExhale, "exhalePlayer", "Cycle 1 of 3");

        // The exhale began about 2 s in, so the screen is left about 5 s in, with roughly 1 s of
        // that exhale to go.
        Thread.sleep(2200);
        controller.pause().stop().restart().resume();
        tap(main, R.id.btnPlay);
        // Past the end of the exhale that was running when the screen was left, 1 s later.
        still(main, 1500, R.id.txtInhale, "inhalePlayer", "Cycle 1 of 3");
    }

    @Test
    public void stopReturnsToTheStartAndPlayBeginsAtInhale() throws Exception {
        // A has 0.5 s units over 4 units, a 2 s cycle in which each phase lasts 0.5 s.
        store(set("Slow", practice("A", 0.5, 1, 1, 1, 1, 3), practice("B", 1, 1, 0, 1, 0, 1)));
        final MainActivity main = start().get();
        tap(main, R.id.btnPlay);
        waitFor(() -> text(main, R.id.txtCycle).equals("Cycle 2 of 3"));
        tap(main, R.id.btnStop);
        waitFor(() -> text(main, R.id.txtCycle).equals("Cycle 1 of 3"));
        assertEquals("Practice 1 of 2", text(main, R.id.txtPracticeNumber));
        // Stop silences all three players, not only the one for the current phase.
        assertFalse(playing(main, "inhalePlayer") || playing(main, "holdPlayer") || playing(main, "exhalePlayer"));
        // Past the end of the phase that was running when Stop was pressed.
        Thread.sleep(700);
        tap(main, R.id.btnPlay);
        // Play after Stop starts at inhale at once, without waiting for a looper idle.
        assertTrue(phase(main, R.id.txtInhale, "inhalePlayer"));
        still(main, 300, R.id.txtInhale, "inhalePlayer", "Cycle 1 of 3");
    }

    @Test
    public void theSetStoredOnPauseIsShownOnTheNextStart() throws Exception {
        store(set("Evening", practice("Calm", 2, 1, 0, 2, 0, 5), practice("Deep", 2, 1, 1, 2, 1, 3)));
        ActivityController<MainActivity> first = start();
        // Clearing storage after the start makes the next start depend on what this screen writes
        // when paused, not on the set stored earlier.
        store("");
        first.pause().stop().destroy();
        // Destroying the screen leaves each of the three players in the END state, which the
        // shadow reports after release.
        for (String p : new String[] {"inhalePlayer", "holdPlayer", "exhalePlayer"})
            assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) ReflectionHelpers.getField(first.get(), p)).getState());
        final MainActivity main = start().get();
        waitFor(() -> text(main, R.id.txtPranayama).equals("Set: Evening"));
        assertEquals("Practice 1 of 2", text(main, R.id.txtPracticeNumber));
        assertEquals("Practice: Calm", text(main, R.id.txtPracticeName));
    }

    @Test
    public void menuOpensEditAndLoad() {
        ActivityController<MainActivity> main = start();
        ActivityController<EditActivity> edit = open(main, R.id.action_edit, EditActivity.class);
        assertEquals("Practice 1", text(edit.get(), R.id.practiceName));
        edit.get().finish();
        back(main, edit);
        // With no saved files, the load list holds a single placeholder row.
        assertEquals(1, ((android.widget.ListView) open(main, R.id.action_load, LoadActivity.class).get().findViewById(R.id.listView)).getCount());
    }

    @Test
    public void timeLabelsUnderAMinuteAndFromAnHour() throws Exception {
        // 6 s x 5 = 30 s, and 30 + 3695.7 = 3725.7 s = 1 h 2 min 5 s.
        store(set("Long", practice("A", 3, 1, 0, 1, 0, 5), practice("B", 3695.7, 1, 0, 0, 0, 1)));
        final MainActivity main = start().get();
        waitFor(() -> text(main, R.id.txtPracticeLength).equals("Practice length: 30.0 s"));
        // From an hour up, the label gives hours, then minutes as two digits, then seconds.
        assertEquals("Total time: 1 02 min 05 s", text(main, R.id.txtTotalTime));
    }
}
