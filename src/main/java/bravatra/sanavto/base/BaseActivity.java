/*
 * Base activity that sets the layout a subclass names, makes the view with id toolbar the support
 * action bar, and swaps fragments into the view with id container. onCreate calls
 * getLayoutResourceIdentifier before initToolBar, so the toolbar lookup searches the layout just
 * set.
 */
package bravatra.sanavto.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import bravatra.sanavto.R;

public class BaseActivity extends AppCompatActivity {

    protected Toolbar mToolBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResourceIdentifier());
        initToolBar();
    }

    /**
     * Returns 0 unless overridden, and onCreate passes the value straight to setContentView, so
     * each subclass must supply its own layout id.
     */
    protected int getLayoutResourceIdentifier() {
        return 0;
    }

    private void initToolBar() {
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);
    }

    public void fragmentTransaction(Fragment fragment, String names) {
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // A null fragment is ignored. Otherwise it replaces whatever the container holds and
            // is tagged with names so it can be found by tag later. commit schedules the change
            // rather than running it at once.
            fragmentManager.beginTransaction().replace(R.id.container, fragment, names).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
        }
    }
}
