/*
 * Lists saved sets stored as ".prt" files in the app's private files directory and lets the user
 * pick one to load or delete. Load reads the chosen file's text and stores it under key "current"
 * in the "current" preferences, where EditActivity reads its set, then finishes. Delete asks for
 * confirmation, removes the file and rebuilds the list. loadList and the delete handler build the
 * list the same way. updateListUI installs that list with a click handler that sets currentItem
 * and selected and moves the highlight.
 */
package com.dortenia.oleg.PranayamaTimer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class LoadActivity extends ActionBarActivity {
    public static final String PREFS_NAME = "current";
    Button btnCancel, btnLoad;
    ListView listView;
    /**
     * Name of the tapped row without its extension. It is null until a row is tapped and again
     * after its file is deleted.
     */
    String currentItem;
    /**
     * Position of the highlighted row, starting at 0, used to clear that row's highlight on the
     * next tap.
     */
    int selected = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = (ListView) findViewById(R.id.listView);
        ArrayList<String> list = loadList();
        updateListUI(list);

        final File path = new File(String.valueOf(getFilesDir()));
        // An unfiltered directory listing taken once at creation. Load uses only its length, so
        // any file or folder makes it non-empty, and it is not refreshed after a delete.
        final String[] filesList = path.list();

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnLoad = (Button) findViewById(R.id.btnLoad);
        btnLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String json = null;
                    if (currentItem != null && filesList.length > 0) {
                        // The row shows the name without extension, so ".prt" is added back to
                        // open the file.
                        String filename = currentItem + ".prt";

                        FileInputStream fis = getApplicationContext().openFileInput(filename);
                        InputStreamReader isr = new InputStreamReader(fis);
                        BufferedReader bufferedReader = new BufferedReader(isr);
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            // readLine strips line breaks, so the lines are joined without them.
                            sb.append(line);
                        }
                        json = sb.toString();
                        bufferedReader.close();
                        isr.close();
                        fis.close();
                    }
                    if (json != null) {
                        // Writes to the same file and key that EditActivity's loadCurrentSet
                        // reads, so that read gets the loaded set.
                        SharedPreferences currentPreferences = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = currentPreferences.edit();
                        prefsEditor.putString("current", json);
                        prefsEditor.commit();
                    }
                } catch (Exception e) {

                }
                // Finishes whenever a row was chosen and the directory is non-empty, including
                // after a caught failure.
                if (currentItem != null && filesList.length > 0) {
                    finish();
                }
            }
        });
    }

    private ArrayList<String> loadList() {
        final File path = new File(String.valueOf(getFilesDir()));
        // Accepts names ending in ".prt" and any subdirectory; other files are skipped.
        FilenameFilter fileFilter = new FilenameFilter() {
            File f;
            boolean accept;

            @Override
            public boolean accept(File dir, String name) {
                if (name.endsWith(".prt")) {
                    accept = true;
                } else {
                    // If it is a directory, modify boolean to true, so directory is added
                    f = new File(dir.getAbsolutePath() + "/" + name);
                    if (f.isDirectory()) {
                        accept = true;
                    } else {
                        accept = false;
                    }
                }
                return accept;
            }
        };

        String[] filesList = path.list(fileFilter);
        ArrayList<String> list = new ArrayList<>();
        if (filesList.length > 0) {
            for (int i = 0; i < filesList.length; i++) {
                // Cuts at the last dot, so "morning.prt" becomes "morning" and "a.b.prt" becomes
                // "a.b".
                String withoutExt = filesList[i].substring(0, filesList[i].lastIndexOf('.'));
                list.add(withoutExt);
            }
        } else {
            // With no entries, the placeholder text is listed as the only row. It is an ordinary
            // row and can be tapped like a name.
            String nothing = getResources().getString(R.string.nothing_to_load);
            list.add(nothing);
        }
        return list;
    }

    private void updateListUI(ArrayList<String> list) {
        ArrayAdapter adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Children are only the rows on screen, so the position is counted from the first
                // of them.
                View previous = listView.getChildAt(selected - listView.getFirstVisiblePosition());
                // The earlier row is null when it is not among the on-screen children, and then
                // its highlight is not cleared here.
                if (previous != null) {
                    previous.setBackgroundColor(Color.TRANSPARENT);
                }
                // The adapter holds the name strings, so the tapped row's item is the set name.
                currentItem = (String) adapterView.getItemAtPosition(position);
                view.setBackgroundColor(Color.LTGRAY);
                selected = position;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_load, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result;

        if (id == R.id.action_delete) {
            final File path = new File(String.valueOf(getFilesDir()));
            String[] filesList = path.list();
            // Needs a chosen row and a non-empty directory; otherwise the tap does nothing but is
            // still reported as handled.
            if (currentItem != null && filesList.length > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.delete_pranayama);
                String message = getResources().getString(R.string.want_to_delete_load);
                // The prompt ends with the chosen name and a question mark, e.g. "... morning?".
                message = message + " " + currentItem + "?";
                builder.setMessage(message);

                builder.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Builds the same path Load opens: the chosen name plus ".prt" in the
                        // files directory.
                        File fileToDelete = new File(getFilesDir(), currentItem + ".prt");
                        boolean deleted = fileToDelete.delete();
                        if (deleted) {
                            // The deleted set can no longer be loaded or deleted.
                            currentItem = null;
                            // Update list again(delete selected item from LIST)
                            final File path = new File(String.valueOf(getFilesDir()));
                            FilenameFilter fileFilter = new FilenameFilter() {
                                File f;
                                boolean accept;

                                @Override
                                public boolean accept(File dir, String name) {
                                    if (name.endsWith(".prt")) {
                                        accept = true;
                                    } else {
                                        // If it is a directory, modify boolean to true, so directory is added
                                        f = new File(dir.getAbsolutePath() + "/" + name);
                                        if (f.isDirectory()) {
                                            accept = true;
                                        } else {
                                            accept = false;
                                        }
                                    }
                                    return accept;
                                }
                            };

                            // Rebuilds the list the same way loadList does and installs a new
                            // adapter. selected keeps its old position, so the next tap tries to
                            // clear the highlight at that row.
                            String[] filesList = path.list(fileFilter);
                            ArrayList<String> list = new ArrayList<>();
                            if (filesList.length > 0) {
                                for (int i = 0; i < filesList.length; i++) {
                                    String withoutExt = filesList[i].substring(0, filesList[i].lastIndexOf('.'));
                                    list.add(withoutExt);
                                }
                            } else {
                                String nothing = getResources().getString(R.string.nothing_to_load);
                                list.add(nothing);
                            }
                            updateListUI(list);
                        }
                    }
                });

                builder.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
            // The delete item counts as handled whether or not a dialog was shown.
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
