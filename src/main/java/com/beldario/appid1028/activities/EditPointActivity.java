/*
 * Edits a serialized Marker's name. onCreate reads the marker from the launching intent and fills
 * the field with its name. The Save listener checks the trimmed text before it returns the updated
 * marker to the caller.
 */
package com.beldario.appid1028.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;

import com.beldario.appid1028.R;
import com.beldario.appid1028.objects.Marker;

/**
 * Renames a point: the "marker" extra's name in a text field; Save returns the renamed marker
 * (extra "marker") with RESULT_OK, which InfoWindowActivity stores.
 */
public class EditPointActivity extends SubActivity {

    private Marker marker;
    private EditText nameField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_point);

        marker = (Marker) getIntent().getSerializableExtra("marker");
        // With no extra, a blank Marker is edited instead, so Save still returns a marker object
        // rather than failing on null.
        if (marker == null) {
            marker = new Marker();
        }
        nameField = findViewById(R.id.edit_point_name);
        // Only on first creation; after a restore the EditText keeps the user's edited text, which
        // this would otherwise overwrite.
        if (savedInstanceState == null) {
            nameField.setText(marker.getName());
            // Puts the cursor after the prefilled name.
            nameField.setSelection(nameField.getText().length());
        }

        findViewById(R.id.edit_point_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameField.getText().toString().trim();
                // Whitespace-only input counts as empty: the error shows on the field and the
                // activity stays open with no result set.
                if (name.isEmpty()) {
                    nameField.setError(String.format("\"%s\" - %s", getString(R.string.name), getString(R.string.field_is_required)));
                    return;
                }
                marker.setName(name);
                setResult(RESULT_OK, new Intent().putExtra("marker", marker));
                finish();
            }
        });
    }

    @Override
    public void setActionBarTitle() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(getString(R.string.screens_edit_point));
        }
    }

    @Override
    public void setTag() {
        TAG = "EditPointActivity";
    }
}
