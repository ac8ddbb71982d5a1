/*
 * Runs a timed breathing session from a stored set of practices. Each practice repeats a cycle of
 * four phases: inhale, hold-in, exhale and hold-out. Each phase lasts its count times a per-count
 * second equal to inhaleLength / inhale. timerStep plays the phase's sound and schedules a
 * MyTimerTask on `timer`, and that task advances the phase, cycle and practice and calls timerStep
 * again, so one chain of phases runs until it is paused, stopped or the set ends. A second timer,
 * started in onResume, refreshes the labels and three progress bars every 200 ms on the UI thread.
 * The set is read from SharedPreferences as JSON in onResume and written back in onPause, which
 * also resets every counter.
 */
package com.dortenia.oleg.PranayamaTimer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ActionBarActivity implements View.OnClickListener
{
    /**
     * Request codes passed to startActivityForResult with the edit and load screens.
     */
    private static final int ACTION_EDIT = 1;
    private static final int ACTION_LOAD = 2;

    /**
     * Wall-clock times in ms at which the current cycle, practice and whole session count as
     * having begun. changeSliders takes each progress as now minus its begin time, and resuming
     * moves these back so elapsed time carries over.
     */
    private long beginTotalTime;
    private long beginPracticeTime;
    private long beginCycleTime;

    /**
     * True until Play starts a session; it tells Play to take fresh begin times instead of
     * resuming from the stored progress. Stop, onResume and onPause set it again.
     */
    private boolean firstTime;
    /**
     * True whenever no further phase should follow. MyTimerTask calls timerStep only while this is
     * false, so setting it ends the chain after the phase in flight.
     */
    private boolean paused;
    /**
     * One-based positions. currentPractice indexes the set's list as currentPractice - 1.
     * currentPhase is 1 for inhale, 2 for hold-in, 3 for exhale and 4 for hold-out, and the
     * timerStep switch reaches 4 through its default case.
     */
    private int currentPractice;
    private int currentCycle;
    private int currentPhase;

    /**
     * Elapsed ms in the current cycle, practice and session, shown on progressBar, progressBar2
     * and progressBar3 in that order.
     */
    private long currentProgress;
    private long practiceProgress;
    private long totalProgress;

    /**
     * timer runs one phase task at a time, and interfaceTimer drives the screen refresh. A
     * cancelled Timer cannot schedule again, so every cancel below is followed by a new Timer.
     */
    private Timer timer;
    private Timer interfaceTimer;
    private MyTimerTask timerTask;

    private TextView txtCycle;
    private TextView txtPracticeName;
    private TextView txtPracticeNumber;
    private TextView txtPracticeLength;
    private TextView txtPranayama;
    private TextView txtTotalTime;
    private TextView txtInhale;
    private TextView txtHold;
    private TextView txtExhale;
    /**
     * Bar maxima in ms, recomputed by changeSliders on each refresh.
     */
    private int cycleInMillis;
    private int practiceInMillis;
    private int totalInMillis;
    private ProgressBar progressBar;
    private ProgressBar progressBar2;
    private ProgressBar progressBar3;
    private SharedPreferences currentPreferences;
    private PranayamaSet currentSet;
    public static final String PREFS_NAME = "current";
    /**
     * Sum of every practice's length in seconds, rebuilt on each refresh before changeSliders
     * turns it into totalInMillis.
     */
    private double totalTimeInSec;
    private MediaPlayer inhalePlayer;
    private MediaPlayer exhalePlayer;
    private MediaPlayer holdPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        txtCycle = (TextView) findViewById(R.id.txtCycle);
        txtPracticeName = (TextView) findViewById(R.id.txtPracticeName);
        txtPracticeNumber = (TextView) findViewById(R.id.txtPracticeNumber);
        txtPracticeLength = (TextView) findViewById(R.id.txtPracticeLength);
        txtPranayama = (TextView) findViewById(R.id.txtPranayama);
        txtTotalTime = (TextView) findViewById(R.id.txtTotalTime);
        txtInhale = (TextView) findViewById(R.id.txtInhale);
        txtHold = (TextView) findViewById(R.id.txtHold);
        txtExhale = (TextView) findViewById(R.id.txtExhale);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);
        progressBar3 = (ProgressBar) findViewById(R.id.progressBar3);
        // MediaPlayer.create returns players that are already prepared, so timerStep can start
        // them directly; onDestroy releases them.
        inhalePlayer = MediaPlayer.create(getApplicationContext(),R.raw.inhale);
        exhalePlayer= MediaPlayer.create(getApplicationContext(),R.raw.exhale);
        holdPlayer= MediaPlayer.create(getApplicationContext(), R.raw.hold);
        // Nothing plays until Play, whose handler clears this.
        paused = true;
        timer = new Timer();
        interfaceTimer = new Timer();
        timerTask = new MyTimerTask();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Both menu entries open another screen for a result, keyed by the request codes above.
        if (id == R.id.action_edit)
        {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), EditActivity.class);
            startActivityForResult(intent, ACTION_EDIT);
            return true;
        }

        if (id == R.id.action_load)
        {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), LoadActivity.class);
            startActivityForResult(intent, ACTION_LOAD);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btnPlay:
                // While a session runs its next phase is already scheduled, so Play waits for
                // Pause, Stop or the end of the set.
                if (paused == false)
                    break;

                paused = false;

                // On a first start all three begin times are the same instant, so every bar starts
                // from zero.
                if (firstTime == true)
                {
                    firstTime = false;
                    beginTotalTime = beginPracticeTime = beginCycleTime = System.currentTimeMillis();
                }
                else
                {
                    // On resume the chain restarts at inhale. The time spent in the interrupted
                    // cycle is dropped from practice and total progress, and the begin times are
                    // moved back by what remains. Example: pausing 3000 ms into a cycle with
                    // practiceProgress 9000 leaves practiceProgress 6000 and beginPracticeTime at
                    // now minus 6000.
                    practiceProgress -= currentProgress;
                    totalProgress -= currentProgress;
                    currentProgress = 0;
                    beginCycleTime = System.currentTimeMillis();
                    beginPracticeTime = System.currentTimeMillis() - practiceProgress;
                    beginTotalTime = System.currentTimeMillis() - totalProgress;
                }
                // Start timer here
                timerStep();
                break;

            case R.id.btnPause:
                if (paused == false)
                {
                    paused = true;
                    // A resumed session restarts the current cycle from its inhale, matching the
                    // progress that the resume path drops.
                    currentPhase = 1;
                    stopPlayer();
                    // Cancelling drops the phase task already scheduled, so no sound or step
                    // follows the pause.
                    timer.cancel();
                    timer = new Timer();

                }
                else
                {
                    // Pressing Pause while paused resumes the same way as the Play resume path.
                    paused = false;
                    practiceProgress -= currentProgress;
                    totalProgress -= currentProgress;
                    currentProgress = 0;
                    beginCycleTime = System.currentTimeMillis();
                    beginPracticeTime = System.currentTimeMillis() - practiceProgress;
                    beginTotalTime = System.currentTimeMillis() - totalProgress;
                    timerStep();
                }
                break;

            case R.id.btnStop:
                paused = true;
                // Returns to the first phase of the first cycle of the first practice. firstTime
                // makes the next Play take fresh begin times.
                currentPractice = 1;
                currentCycle = 1;
                currentPhase = 1;
                totalProgress = practiceProgress = currentProgress = 0;
                stopPlayer();
                // As for Pause, the phase already scheduled must not fire after Stop.
                timer.cancel();
                timer = new Timer();
                firstTime = true;
                break;

        }
    }

    /**
     * Halts whichever sound is playing. A paused player stays prepared, so timerStep can seek it
     * back to the beginning and start it again at once.
     */
    private void stopPlayer()
    {

        if (inhalePlayer.isPlaying())
        {
            inhalePlayer.pause();
        }
        if (exhalePlayer.isPlaying())
        {
            exhalePlayer.pause();
        }
        if (holdPlayer.isPlaying())
        {
            holdPlayer.pause();
        }
    }

    /**
     * Called every 200 ms from the refresh. It sets each bar's maximum from the current practice
     * and the session total, then sets the bars' progress. Elapsed times are re-measured only
     * while one of the three sounds is playing, so after Pause or Stop the bars show the stored
     * values.
     */
    private void changeSliders()
    {
        Pranayama currentPranayama = currentSet.getPranayamas().get(currentPractice - 1);

        // Each phase lasts its count times the per-count second. With inhaleLength 2, inhale 1 and
        // exhale 2, that gives 2 s per count, a 6 s cycle and, over 10 cycles, a 60 s practice.
        double psecond = currentPranayama.getInhaleLength() / currentPranayama.getInhale();
        double cycleLength = psecond * currentPranayama.getInhale() + psecond * currentPranayama.getHoldIn() + psecond * currentPranayama.getExhale() + psecond * currentPranayama.getHoldOut();
        double practiceLength = cycleLength * currentPranayama.getCycles();

        // Seconds become whole ms, so the 6 s cycle gives a maximum of 6000.
        cycleInMillis = (int) (cycleLength * 1000);
        practiceInMillis = (int) (practiceLength * 1000);
        totalInMillis = (int) (totalTimeInSec * 1000);

        progressBar.setMax(cycleInMillis);
        progressBar2.setMax(practiceInMillis);
        progressBar3.setMax(totalInMillis);

        if (inhalePlayer.isPlaying() || exhalePlayer.isPlaying() || holdPlayer.isPlaying())
        {
            currentProgress = System.currentTimeMillis() - beginCycleTime;
            practiceProgress = System.currentTimeMillis() - beginPracticeTime;
            totalProgress = System.currentTimeMillis() - beginTotalTime;
        }

        progressBar.setProgress((int) currentProgress);
        progressBar2.setProgress((int) practiceProgress);
        progressBar3.setProgress((int) totalProgress);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Int fields start at 0 on a fresh activity, and these counters are one-based, so 0
        // becomes 1.
        if (currentPractice == 0)
            currentPractice = 1;
        if (currentCycle == 0)
            currentCycle = 1;

        currentPhase = 1;
        // Each resume starts from the beginning of the current set with no progress.
        totalProgress = practiceProgress = currentProgress = 0;
        currentPreferences = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Gson gson = new Gson();
        // The set is stored as JSON under the key current, in the preferences file of the same
        // name, as onPause writes it.
        String json = currentPreferences.getString("current", "");
        currentSet = gson.fromJson(json, PranayamaSet.class);
        // With no stored set, parsing yields null and the no-argument constructor supplies a
        // one-practice default.
        if (currentSet == null)
        {
            currentSet = new PranayamaSet();
           }
        firstTime = true;

        // Schedules the refresh every 200 ms starting now. The Timer thread posts the work to the
        // UI thread because views may only be changed there. onPause cancels this timer, and each
        // resume schedules a new task.
        interfaceTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The practice is read on each tick, so the labels follow currentPractice
                        // as MyTimerTask advances it.
                        Pranayama currentPranayama = currentSet.getPranayamas().get(currentPractice - 1);

                        String strCycle = getResources().getString(R.string.cycle_short);
                        String strOf = getResources().getString(R.string.of);
                        String strPractice = getResources().getString(R.string.practice_short);
                        String strPracticeLength = getResources().getString(R.string.practice_length);
                        String strPranayama = getResources().getString(R.string.pranayama_name);
                        String strTotalTime = getResources().getString(R.string.total_time);

                        txtCycle.setText(strCycle + " " + currentCycle + " " + strOf + " " + currentPranayama.getCycles());
                        txtPracticeName.setText(strPractice + ": " + currentPranayama.getName());
                        txtPracticeNumber.setText(strPractice + " " + currentPractice + " " + strOf + " " + currentSet.getPranayamas().size());

                        // Uses the same per-count formula as changeSliders to give the current
                        // practice's length for its label.
                        double psecond = currentPranayama.getInhaleLength() / currentPranayama.getInhale();
                        double cycleLength = psecond * currentPranayama.getInhale() + psecond * currentPranayama.getHoldIn() + psecond * currentPranayama.getExhale() + psecond * currentPranayama.getHoldOut();
                        double practiceLength = cycleLength * currentPranayama.getCycles();

                        String practiceString = secToHMS(practiceLength);

                        txtPracticeLength.setText(strPracticeLength + " " + practiceString);
                        txtPranayama.setText(strPranayama + " " + currentSet.getName());
                        // Reset before summing so that repeated ticks do not accumulate.
                        totalTimeInSec = 0;

                        for (int i = 0; i < currentSet.getPranayamas().size(); i++)
                        {
                            Pranayama p = currentSet.getPranayamas().get(i);

                            double psecond2 = p.getInhaleLength() / p.getInhale();
                            double cycleLength2 = psecond2 * p.getInhale() + psecond2 * p.getHoldIn() + psecond2 * p.getExhale() + psecond2 * p.getHoldOut();
                            double practiceLength2 = cycleLength2 * p.getCycles();

                            totalTimeInSec += practiceLength2;
                        }

                        String totalTimeString = secToHMS(totalTimeInSec);

                        txtTotalTime.setText(strTotalTime + " " + totalTimeString);


                        // Runs after totalTimeInSec is rebuilt, since changeSliders derives the
                        // total bar's maximum from it.
                        changeSliders();
                    }
                });
            }
        }, 0, 200);

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Leaving the screen abandons the session. Counters, progress, maxima and begin times
        // return to their starting values and the players stop, so onResume always begins a new
        // session.
        paused = true;
        currentPractice = 1;
        currentCycle = 1;
        currentPhase = 1;
        totalProgress = practiceProgress = currentProgress = 0;
        totalInMillis = practiceInMillis = cycleInMillis = 0;
        beginTotalTime = beginPracticeTime = beginCycleTime = 0;
        firstTime = true;
        stopPlayer();
        // The scheduled phase and the refresh end here too; onResume schedules the refresh again.
        timer.cancel();
        timer = new Timer();
        interfaceTimer.cancel();
        interfaceTimer = new Timer();

        currentPreferences = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Gson gson = new Gson();
        // The set is saved as JSON under the key current, and commit writes it before returning.
        SharedPreferences.Editor prefsEditor = currentPreferences.edit();
        String json = gson.toJson(currentSet);
        prefsEditor.putString("current", json);
        prefsEditor.commit();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Frees the players created in onCreate.
        inhalePlayer.release();
        exhalePlayer.release();
        holdPlayer.release();
    }

    /**
     * Formats seconds for the labels in three ranges, with unit labels from resources. Under 60 s
     * it shows the raw double with the seconds label. Under an hour it shows minutes and
     * zero-padded seconds; beyond that, hours, padded minutes and padded seconds. Example: 3725
     * gives hour 1, min 2 and s 5, shown as 1 02, the minutes label, 05 and the seconds label.
     */
    private String secToHMS(double sec)
    {
        String str = "";

        String strSec = getResources().getString(R.string.lbl_sec);
        String strMin = getResources().getString(R.string.lbl_min);
        String strHrs = getResources().getString(R.string.lbl_hrs);

        if (sec < 60)
        {
            // Double.toString keeps the fraction, so 6 s shows as 6.0.
            str = Double.toString(sec) + " " + strSec;
        }

        else if (sec < 60 * 60)
        {
            int min = (int) Math.floor(sec / 60);
            // Seconds are truncated here, so 90.7 gives min 1 and s 30.
            int s = (int) (sec - min * 60);

            String strS = (s < 10) ? "0" + s : Integer.toString(s);

            str = min + " " + strMin + " " + strS + " " + strSec;
        }
        else
        {
            int hour = (int) Math.floor(sec / 3600);
            int min = (int) Math.floor((sec - hour * 3600) / 60);
            int s = (int) (sec - hour * 3600 - min * 60);
            String strMin2 = (min < 10) ? "0" + min : Integer.toString(min);
            String strS = (s < 10) ? "0" + s : Integer.toString(s);

            str = hour + " " + strMin2 + " " + strMin + " " + strS + " " + strSec;
        }

        return str;
    }

    /**
     * Starts the phase given by currentPhase: it plays the phase's sound from the beginning, shows
     * its label and schedules MyTimerTask for the end of the phase. It is called from Play or
     * Pause on the UI thread and from MyTimerTask on the timer thread. Each call schedules one
     * task.
     */
    private void timerStep()
    {
        Pranayama currentPranayama = currentSet.getPranayamas().get(currentPractice - 1);
        double psecond = currentPranayama.getInhaleLength() / currentPranayama.getInhale();
        double phaseLength;

        // The previous phase's sound is halted first, so only the new phase's sound plays.
        stopPlayer();

        switch (currentPhase)
        {
            case 1:
                phaseLength = psecond * currentPranayama.getInhale();
                inhalePlayer.seekTo(0);
                inhalePlayer.start();
                break;
            case 2:
                phaseLength = psecond * currentPranayama.getHoldIn();
                // Hold-in and hold-out share the hold sound.
                holdPlayer.seekTo(0);
                holdPlayer.start();
                break;
            case 3:
                phaseLength = psecond * currentPranayama.getExhale();
                exhalePlayer.seekTo(0);
                exhalePlayer.start();
                break;
            default:
                phaseLength = psecond * currentPranayama.getHoldOut();
                holdPlayer.seekTo(0);
                holdPlayer.start();
                break;
        }


        // Labels are changed on the UI thread, since this method can run on the timer thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The runnable can run after a Pause or Stop has set paused; in that case all
                // three labels are hidden.
                if (paused == false)
                {
                    switch (currentPhase)
                    {
                        // Phases 2 and 4 both fall to the default case and show the hold label.
                        case 1:
                            txtInhale.setVisibility(View.VISIBLE);
                            txtHold.setVisibility(View.INVISIBLE);
                            txtExhale.setVisibility(View.INVISIBLE);
                            break;
                        case 3:
                            txtInhale.setVisibility(View.INVISIBLE);
                            txtHold.setVisibility(View.INVISIBLE);
                            txtExhale.setVisibility(View.VISIBLE);
                            break;
                        default:
                            txtInhale.setVisibility(View.INVISIBLE);
                            txtHold.setVisibility(View.VISIBLE);
                            txtExhale.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    txtInhale.setVisibility(View.INVISIBLE);
                    txtHold.setVisibility(View.INVISIBLE);
                    txtExhale.setVisibility(View.INVISIBLE);
                }
            }
        });

        // A TimerTask can be scheduled only once, so each phase gets a new one.
        timerTask = new MyTimerTask();
        // Fires MyTimerTask on the timer thread once this phase has lasted phaseLength seconds, so
        // 2 s becomes 2000 ms. A zero-length phase such as holdIn 0 fires at once and moves
        // straight to the next phase.
        timer.schedule(timerTask, (long) (phaseLength * 1000));
    }


    /**
     * Runs on the timer thread when a phase ends. It advances the phase, then the cycle after
     * phase 4, then the practice after the last cycle. It starts the next phase unless the session
     * is paused or finished.
     */
    class MyTimerTask extends TimerTask
    {
        public void run()
        {
            Pranayama currentPranayama = currentSet.getPranayamas().get(currentPractice - 1);

            currentPhase++;
            // Past hold-out the cycle is done. Example: with 10 cycles, the hold-out of cycle 10
            // makes currentCycle 11, which exceeds 10 and moves on to the next practice.
            if (currentPhase == 5)
            {
                currentPhase = 1;
                currentCycle++;
                // The new cycle's bar starts from zero now.
                currentProgress = 0;

                beginCycleTime = System.currentTimeMillis();

                if (currentCycle > currentPranayama.getCycles())
                {

                    currentCycle = 1;
                    practiceProgress = 0;
                    beginPracticeTime = System.currentTimeMillis();
                    // currentPractice steps on only to a practice that exists, because the
                    // refresh on the UI thread may read it at any moment.
                    if (currentPractice == currentSet.getPranayamas().size())
                    {
                        paused = true;
                        currentPractice = 1;
                        currentCycle = 1;
                        currentPhase = 1;
                        totalProgress = 0;

                        stopPlayer();

                        // The bars show the reset values at once instead of waiting for the next
                        // refresh.
                        progressBar.setProgress((int) currentProgress);
                        progressBar2.setProgress((int) practiceProgress);
                        progressBar3.setProgress((int) totalProgress);

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                txtInhale.setVisibility(View.INVISIBLE);
                                txtHold.setVisibility(View.INVISIBLE);
                                txtExhale.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    else
                        currentPractice++;
                }
            }
            // Continues the chain. At the end of the set paused is true, so no further phase is
            // scheduled.
            if (paused == false)
                timerStep();
        }
    }
}
