/*
 * Shows a title in the action bar and a block of text taken from intent extras, with the up arrow
 * acting as back.
 */
package com.welvanex.SportsTrekker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.welvanex.SportsTrekker.R;

public class DescriptionActivity extends AppCompatActivity {

    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_DESCRIPTION = "extra_description";

    /**
     * Packs the title and description into extras that onCreate reads back.
     */
    public static Intent newIntent(Context context, @NonNull String title, @NonNull String description) {
        Intent intent = new Intent(context, DescriptionActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_DESCRIPTION, description);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing intent gives null title and description instead of a crash.
        Intent intent = getIntent() != null ? getIntent() : new Intent();
        String title = intent.getStringExtra(EXTRA_TITLE);
        String description = intent.getStringExtra(EXTRA_DESCRIPTION);

        // No toolbar is set here, so this relies on the theme providing an action bar; it is
        // configured before setContentView.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(title);

        setContentView(R.layout.activity_description);

        TextView text = (TextView) findViewById(R.id.description_text);
        text.setText(description);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The up arrow behaves like the back button; other items go to the default handling.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
