/*
 * Shows the name of the Marker passed in the "marker" extra in an edit field; on save it writes
 * the edited name into that same Marker and returns it under "marker" with RESULT_OK, then closes.
 */
package com.beldario.appid1467.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.beldario.appid1467.R;
import com.beldario.appid1467.objects.Marker;

/**
 * Edits the name of a user point ("marker") and returns it as "marker".
 */
public class EditPointActivity extends AdSubActivity {

    private Marker marker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_point);
        // The caller must put a Marker under "marker", because the next lines read its name
        // straight away.
        marker = (Marker) getIntent().getSerializableExtra("marker");
        final EditText name = findViewById(R.id.edit_point_name);
        name.setText(marker.getName());
        findViewById(R.id.edit_point_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                marker.setName(name.getText().toString());
                // Only the save button sets a result, so leaving by Back returns no marker.
                setResult(RESULT_OK, new Intent().putExtra("marker", marker));
                finish();
            }
        });
    }

    @Override
    public void setTag() {
        TAG = "EditPointActivity";
    }

    @Override
    public void setActionBarTitle() {
        getSupportActionBar().setTitle(R.string.edit_point);
    }
}
