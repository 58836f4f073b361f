/*
 * Shows a static about screen from the ac_abouts layout, with an up arrow in the action bar.
 */
package bravatra.sanavto.activity;

import android.os.Bundle;
import android.view.MenuItem;

import bravatra.sanavto.R;
import bravatra.sanavto.base.BaseActivity;

/**
 * About the app, opened from the menu of every screen.
 */
public class AboutsActivity extends BaseActivity {

    @Override
    protected int getLayoutResourceIdentifier() {
        return R.layout.ac_abouts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; tapping it acts like Back, and
        // the item still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
