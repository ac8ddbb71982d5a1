/*
 * Lets the user edit a saved set of breathing practices one practice at a time. loadCurrentSet
 * reads the set as JSON from the "current" preferences, and loadCurrentPractice fills the fields
 * for the practice at the 1-based position currentPractice. onPause writes the whole set back
 * under the same key. Edits reach the shown practice in three ways: text watchers on each field,
 * plus/minus buttons handled by id in onClick, and Add/Delete dialogs that change the set and then
 * rebuild the menu. The Previous/Next menu items move currentPractice, invalidateMenuItems sets
 * their visibility, and Save hands the set as JSON to SaveActivity.
 */
package com.dortenia.oleg.PranayamaTimer;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;

public class EditActivity extends ActionBarActivity implements View.OnClickListener {

    public static final String PREFS_NAME = "current";
    private static final int ACTION_PREV = 3;
    private static final int ACTION_NEXT = 4;
    /**
     * Request code used when SaveActivity is started from the Save menu item.
     */
    private static final int ACTION_SAVE = 5;
    /**
     * The set being edited. It is deserialized from preferences and serialized back on pause, so
     * every change made to its Pranayama objects is what gets stored.
     */
    private PranayamaSet currentSet;
    private SharedPreferences currentPreferences;
    private EditText practiceName;
    private EditText inhaleLength;
    private EditText inhale;
    private EditText holdIn;
    private EditText exhale;
    private EditText holdOut;
    private EditText cycles;
    /**
     * 1-based position of the shown practice in the set. 0 means no position has been chosen yet,
     * and loadCurrentSet turns that into 1. Every lookup subtracts one to get the list index.
     */
    private int currentPractice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before the views exist. That works because it needs only
        // the application context and preferences, not the layout. Since currentSet is then
        // non-null, onResume only refreshes the fields.
        loadCurrentSet();


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        practiceName = (EditText) findViewById(R.id.practiceName);
        inhaleLength = (EditText) findViewById(R.id.inhaleLength);
        inhale = (EditText) findViewById(R.id.inhale);
        holdIn = (EditText) findViewById(R.id.holdIn);
        exhale = (EditText) findViewById(R.id.exhale);
        holdOut = (EditText) findViewById(R.id.holdOut);
        cycles = (EditText) findViewById(R.id.cycles);

        // Each watcher keeps its own field, so afterTextChanged can tell by view id which property
        // to write. setText in loadCurrentPractice also fires these watchers, which write the same
        // values back into the practice just shown.
        practiceName.addTextChangedListener(new GenericTextWatcher(practiceName));
        inhaleLength.addTextChangedListener(new GenericTextWatcher(inhaleLength));
        inhale.addTextChangedListener(new GenericTextWatcher(inhale));
        holdIn.addTextChangedListener(new GenericTextWatcher(holdIn));
        exhale.addTextChangedListener(new GenericTextWatcher(exhale));
        holdOut.addTextChangedListener(new GenericTextWatcher(holdOut));
        cycles.addTextChangedListener(new GenericTextWatcher(cycles));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit, menu);

        invalidateMenuItems(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save) {
            // The set travels as a JSON string extra named "to_save", so SaveActivity gets a
            // serialized copy, not this object.
            Intent intent = new Intent();
            Gson gson = new Gson();
            String json = gson.toJson(currentSet);
            intent.putExtra("to_save", json);
            intent.setClass(getApplicationContext(), SaveActivity.class);
            startActivityForResult(intent, ACTION_SAVE);
            return true;
        }

        if (id == R.id.action_previous) {
            // Positions start at 1, so at 1 there is nothing before and the tap does nothing.
            if (currentPractice > 1) {
                currentPractice--;
                loadCurrentPractice();

                // invalidateOptionsMenu exists only from Honeycomb on. The rebuild re-runs
                // onCreateOptionsMenu and thus invalidateMenuItems, so Previous/Next visibility
                // follows the new position.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    invalidateOptionsMenu();
                }
            }
            return true;
        }

        if (id == R.id.action_next) {
            int numberOfPranayamas = currentSet.getPranayamas().size();

            // With 3 practices, Next advances from 1 and 2 and does nothing at 3.
            if (currentPractice < numberOfPranayamas) {
                currentPractice++;
                loadCurrentPractice();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    invalidateOptionsMenu();
                }
            }
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Load the current set if it is not loaded yet
        if (currentSet == null) {
            loadCurrentSet();
        }
        // The views exist by now because onCreate has run, so the fields can be filled for
        // currentPractice.
        loadCurrentPractice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uses the same preferences file and key that loadCurrentSet and LoadActivity use, so
        // edits survive the activity being stopped. commit writes before returning.
        currentPreferences = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Gson gson = new Gson();
        SharedPreferences.Editor prefsEditor = currentPreferences.edit();
        String json = gson.toJson(currentSet);
        prefsEditor.putString("current", json);
        prefsEditor.commit();
    }


    @Override
    public void onClick(final View v) {
        int currentState;
        // Declared final so the Delete dialog's listener removes the practice that was shown when
        // the button was tapped.
        final Pranayama currentPranayama = currentSet.getPranayamas().get(currentPractice - 1);
        switch (v.getId()) {
            case R.id.btnInhalePlus:
                currentState = currentPranayama.getInhale();
                // The buttons keep inhale, exhale and cycles within 1..1000 and hold in/hold out
                // within 0..1000. A step at a limit writes back the unchanged value; for example,
                // minus on hold in 0 stays 0. Values typed into the fields go through the text
                // watchers and are not held to these ranges.
                if (currentState < 1000) {
                    currentState++;
                }
                currentPranayama.setInhale(currentState);
                break;

            case R.id.btnInhaleMinus:
                currentState = currentPranayama.getInhale();
                if (currentState > 1) {
                    currentState--;
                }
                currentPranayama.setInhale(currentState);
                break;

            case R.id.btnHoldInPlus:
                currentState = currentPranayama.getHoldIn();
                if (currentState < 1000) {
                    currentState++;
                }
                currentPranayama.setHoldIn(currentState);
                break;

            case R.id.btnHoldInMinus:
                currentState = currentPranayama.getHoldIn();
                if (currentState > 0) {
                    currentState--;
                }
                currentPranayama.setHoldIn(currentState);
                break;

            case R.id.btnExhalePlus:
                currentState = currentPranayama.getExhale();
                if (currentState < 1000) {
                    currentState++;
                }
                currentPranayama.setExhale(currentState);
                break;

            case R.id.btnExhaleMinus:
                currentState = currentPranayama.getExhale();
                if (currentState > 1) {
                    currentState--;
                }
                currentPranayama.setExhale(currentState);
                break;

            case R.id.btnHoldOutPlus:
                currentState = currentPranayama.getHoldOut();
                if (currentState < 1000) {
                    currentState++;
                }
                currentPranayama.setHoldOut(currentState);
                break;

            case R.id.btnHoldOutMinus:
                currentState = currentPranayama.getHoldOut();
                if (currentState > 0) {
                    currentState--;
                }
                currentPranayama.setHoldOut(currentState);
                break;

            case R.id.btnCyclesPlus:
                currentState = currentPranayama.getCycles();
                if (currentState < 1000) {
                    currentState++;
                }
                currentPranayama.setCycles(currentState);
                break;

            case R.id.btnCyclesMinus:
                currentState = currentPranayama.getCycles();
                if (currentState > 1) {
                    currentState--;
                }
                currentPranayama.setCycles(currentState);
                break;

            case R.id.btnDelete:
                ArrayList<Pranayama> pranayamas = currentSet.getPranayamas();
                // Deletion is offered only while at least two practices remain. The set therefore
                // never becomes empty and loadCurrentPractice always finds an entry.
                if (pranayamas.size() > 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.delete_practice);
                builder.setMessage(R.string.want_to_delete_practice);
                builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currentSet.removeFromSet(currentPranayama);
                        // Practice numbers start at 1
                        if (currentPractice > 1) {
                            currentPractice--;
                        }
                        invalidates();

                    }
                });

                builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show(); }
                else {
                    Toast.makeText(getApplicationContext(), "You cannot delete last pranayama", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.btnAdd:
                // Built before the user picks a side. Its name uses the current position, e.g.
                // "Practice 2" when position 2 is shown.
                final Pranayama newPranayama = currentSet.createDefaultPranayama("Practice " + String.valueOf(currentPractice));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.add_practice);
                builder.setMessage(R.string.before_or_after);
                builder.setPositiveButton(R.string.BEFORE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the list index of the shown practice. currentPractice is
                        // unchanged, so the refresh shows whatever the set now holds at that
                        // position.
                        currentSet.addToSet(newPranayama, currentPractice - 1);
                        invalidates();
                    }
                });

                builder.setNegativeButton(R.string.AFTER, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the index just past the shown practice, then advances
                        // currentPractice by one so the refresh shows the entry at that next
                        // position.
                        currentSet.addToSet(newPranayama, currentPractice);
                        currentPractice++;
                        invalidates();
                    }
                });
                builder.show();

                break;
        }

        // Refreshes the fields after a plus or minus step. Add and Delete refresh them again in
        // invalidates, once their dialog is answered.
        loadCurrentPractice();
    }

    /**
     * Lets the dialog listeners ask for a menu rebuild, so invalidateMenuItems sees the new size
     * and position, and shows the practice now at currentPractice.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void invalidates() {
        invalidateOptionsMenu();
        loadCurrentPractice();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void invalidateMenuItems(Menu menu) {
        // Called from onCreateOptionsMenu on every menu rebuild. A set with one practice hides
        // both Previous and Next.
        int numberOfPranayamas = currentSet.getPranayamas().size();

        MenuItem nextItem = menu.findItem(R.id.action_next);
        MenuItem previousItem = menu.findItem(R.id.action_previous);

        // Next is hidden at the last position or beyond it. With 4 practices, it shows at
        // positions 1 to 3.
        if (currentPractice >= numberOfPranayamas) {
            nextItem.setVisible(false);
        } else {
            nextItem.setVisible(true);
        }

        if (currentPractice <= 1) {
            previousItem.setVisible(false);
        } else {
            previousItem.setVisible(true);
        }

    }

    protected void loadCurrentSet() {
        // 0 is the int default before any position is chosen. A position already set is kept when
        // the set is reloaded.
        if (currentPractice == 0) {
            currentPractice = 1;
        }

        currentPreferences = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        Gson gson = new Gson();

        // Reads the set stored under key "current", written by onPause here or by LoadActivity's
        // Load button.
        String json = currentPreferences.getString("current", "");
        currentSet = gson.fromJson(json, PranayamaSet.class);
    }


    protected void loadCurrentPractice() {
        // Converts the 1-based position to a list index; position 1 reads element 0.
        Pranayama currentPranayama = currentSet.getPranayamas().get(currentPractice - 1);
        practiceName.setText(currentPranayama.getName());
        inhaleLength.setText(Double.toString(currentPranayama.getInhaleLength()));
        inhale.setText(Integer.toString(currentPranayama.getInhale()));
        holdIn.setText(Integer.toString(currentPranayama.getHoldIn()));
        exhale.setText(Integer.toString(currentPranayama.getExhale()));
        holdOut.setText(Integer.toString(currentPranayama.getHoldOut()));
        cycles.setText(Integer.toString(currentPranayama.getCycles()));
    }

    /**
     * Copies each field's text into the shown practice after every edit, choosing the property by
     * the watched view's id.
     */
    private class GenericTextWatcher implements TextWatcher {

        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String text = editable.toString();
            // Looked up on each change rather than stored, because currentPractice moves with
            // Previous, Next, Add and Delete.
            Pranayama currentPranayama = currentSet.getPranayamas().get(currentPractice - 1);
            // Invalid numbers are ignored and the previous value is kept
            switch (view.getId()) {
                case R.id.practiceName:
                    // The name is taken as typed, including an empty one.
                    currentPranayama.setName(text);
                    break;
                case R.id.inhaleLength:
                    try {
                        currentPranayama.setInhaleLength(Double.parseDouble(text));
                    } catch (NumberFormatException e) {
                    }
                    break;
                case R.id.inhale:
                    try {
                        // Clearing a number field gives text that fails to parse, so the practice
                        // keeps its last value until a number is typed.
                        currentPranayama.setInhale(Integer.parseInt(text));
                    } catch (NumberFormatException e) {
                    }
                    break;
                case R.id.holdIn:
                    try {
                        currentPranayama.setHoldIn(Integer.parseInt(text));
                    } catch (NumberFormatException e) {
                    }
                    break;
                case R.id.exhale:
                    try {
                        currentPranayama.setExhale(Integer.parseInt(text));
                    } catch (NumberFormatException e) {
                    }
                    break;
                case R.id.holdOut:
                    try {
                        currentPranayama.setHoldOut(Integer.parseInt(text));
                    } catch (NumberFormatException e) {
                    }
                    break;
                case R.id.cycles:
                    try {
                        currentPranayama.setCycles(Integer.parseInt(text));
                    } catch (NumberFormatException e) {
                    }
                    break;
                default:
                    break;
            }

        }
    }
}
