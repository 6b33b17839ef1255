/*
 * Shows a stage form and returns its fields to the caller through setResult. onCreate fills the
 * fields from the intent when "type" is 2. The date field opens a date picker that writes the
 * chosen day as yyyy-MM-dd, and save checks that name and date are present before building the
 * result. The result repeats the caller's "type" and "position" so the caller can tell an added
 * stage from an edited one.
 */
package com.neusoft.snap.pingan.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.pingan.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Form for one project stage: name, end date, aim and progress. "type" 1 adds a stage, 2 edits
 * the stage at "position" and arrives with its fields. Saving returns the same type and position
 * with the fields and "height", the stage's row count in the project form plus 2.
 */
public class AddStageActivity extends NmafFragmentActivity implements View.OnClickListener {

    private EditText etName, etAim, etProgress;
    private TextView tvDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_add_stage);
        ((TextView) findViewById(R.id.pingan_head_tittle)).setText(R.string.add_stage_title);
        findViewById(R.id.pingan_head_left_lin).setOnClickListener(this);
        TextView tvSave = (TextView) findViewById(R.id.pingan_head_txt_right);
        tvSave.setText(R.string.add_stage_save);
        tvSave.setOnClickListener(this);
        etName = (EditText) findViewById(R.id.pingan_act_add_stage_name);
        tvDate = (TextView) findViewById(R.id.pingan_act_add_stage_date);
        etAim = (EditText) findViewById(R.id.pingan_act_add_stage_aim);
        etProgress = (EditText) findViewById(R.id.pingan_act_add_stage_progress);
        tvDate.setOnClickListener(this);
        // A missing "type" counts as 1, so the fields start empty unless the caller asks for an
        // edit.
        if (getIntent().getIntExtra("type", 1) == 2) {
            etName.setText(getIntent().getStringExtra("name"));
            tvDate.setText(getIntent().getStringExtra("date"));
            etAim.setText(getIntent().getStringExtra("aim"));
            etProgress.setText(getIntent().getStringExtra("progress"));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pingan_head_left_lin) {
            onBackPressed();
        } else if (id == R.id.pingan_act_add_stage_date) {
            pickDate();
        } else if (id == R.id.pingan_head_txt_right) {
            save();
        }
    }

    private void pickDate() {
        Calendar today = Calendar.getInstance();
        // The picker always starts on today; it is not seeded from the date already shown.
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months run 0 to 11, hence month + 1: month index 2 is written as
                // "03", and the day is padded the same way.
                tvDate.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void save() {
        String name = etName.getText().toString().trim();
        String date = tvDate.getText().toString().trim();
        // Aim and progress may be empty; only name and date are required. Each failed check shows
        // its own toast and keeps the screen open.
        if (name.length() == 0) {
            Toast.makeText(getApplicationContext(), R.string.add_stage_name_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (date.length() == 0) {
            Toast.makeText(getApplicationContext(), R.string.add_stage_date_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra("type", getIntent().getIntExtra("type", 1));
        data.putExtra("position", getIntent().getIntExtra("position", 0));
        data.putExtra("name", name);
        data.putExtra("date", date);
        data.putExtra("aim", etAim.getText().toString().trim());
        data.putExtra("progress", etProgress.getText().toString().trim());
        // Name and date take a row each, aim and progress as many as they wrap to.
        int rows = 2 + Math.max(etAim.getLineCount(), 1) + Math.max(etProgress.getLineCount(), 1);
        data.putExtra("height", rows + 2);
        setResult(RESULT_OK, data);
        finish();
    }
}
