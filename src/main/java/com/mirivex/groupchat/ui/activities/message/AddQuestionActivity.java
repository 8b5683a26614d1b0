/*
 * Builds one question from the form and returns it to the caller as a Questions object under
 * "question". A ticked Poll box makes its type "mcq", otherwise "comments"; an empty question text
 * blocks the return.
 */
package com.mirivex.groupchat.ui.activities.message;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mirivex.groupchat.mvp.data.Questions;
import com.talredex.Mirivex.R;

/**
 * Writes a question for the group: an open question, or a poll with up to four options when
 * "Poll" is ticked. Returns it as the Serializable extra "question".
 */
public class AddQuestionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groupchat_add_question);
        findViewById(R.id.tv_done).setOnClickListener(v -> {
            // The question text is trimmed first, so text made only of spaces also counts as empty
            // and keeps the screen open.
            if (text(R.id.et_question).isEmpty()) {
                Toast.makeText(this, "Please enter a question.", Toast.LENGTH_SHORT).show();
                return;
            }
            boolean poll = ((CheckBox) findViewById(R.id.cb_poll)).isChecked();
            // All four option texts are passed whatever the type, trimmed and possibly empty. The
            // last argument is the state of the comments checkbox.
            Questions question = new Questions(poll ? "mcq" : "comments", text(R.id.et_question), text(R.id.et_option1),
                    text(R.id.et_option2), text(R.id.et_option3), text(R.id.et_option4),
                    ((CheckBox) findViewById(R.id.cb_comments)).isChecked());
            setResult(RESULT_OK, new Intent().putExtra("question", question));
            finish();
        });
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
