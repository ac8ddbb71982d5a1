/*
 * Turns a set passed in as JSON into a named copy, writes it to the app's private storage, reports
 * RESULT_OK and closes, while Cancel closes without writing. The Save handler reads the name field
 * and checks it, parses the "to_save" extra with Gson, copies its practices into a new set that
 * carries the typed name, and serializes that copy. An exception while writing is shown as a
 * toast, and the screen stays open.
 */
package com.dortenia.oleg.PranayamaTimer;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.FileOutputStream;

/**
 * Saves the set handed over as JSON under "to_save" to "<name>.prt" in the app's files directory,
 * where LoadActivity lists it. The typed name becomes the set's name.
 */
public class SaveActivity extends ActionBarActivity {
    Button btnCancel, btnSave;
    EditText saveName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);

        saveName = (EditText) findViewById(R.id.saveName);

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = saveName.getText().toString();
                // An empty name writes nothing and the screen stays open.
                if (name.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.enter_name, Toast.LENGTH_SHORT).show();
                    return;
                }
                Gson gson = new Gson();
                PranayamaSet toSave = gson.fromJson(getIntent().getStringExtra("to_save"), PranayamaSet.class);
                // Only the practices are copied from the parsed set, so its own name is dropped: a
                // set "Two" saved as "Morning" is written with the name "Morning".
                PranayamaSet named = new PranayamaSet(name);
                named.getPranayamas().addAll(toSave.getPranayamas());
                try {
                    // MODE_PRIVATE replaces a file that already has this name, so saving twice
                    // under one name keeps only the later set.
                    FileOutputStream fos = openFileOutput(name + ".prt", MODE_PRIVATE);
                    fos.write(gson.toJson(named).getBytes("UTF-8"));
                    fos.close();
                    // This is reached only when the write did not throw, and the result is set
                    // before finish so the caller receives RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
