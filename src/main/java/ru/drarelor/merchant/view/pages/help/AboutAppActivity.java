package ru.drarelor.merchant.view.pages.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.view.AActivity;
import ru.drarelor.merchant.view.ALocationActivity;

public class AboutAppActivity extends ALocationActivity {

    @Override
    protected void create() {
        FragmentManager fm = getSupportFragmentManager();
        // On a first create the container is empty, so add is used. If a fragment is already
        // there, as the FragmentManager restores after recreation, replace swaps in a fresh one so
        // only one is shown.
        if (null == fm.findFragmentById(R.id.content)) {
            fm.beginTransaction().add(R.id.content, AboutAppFragment.newInstance()).commit();
        } else {
            fm.beginTransaction().replace(R.id.content, AboutAppFragment.newInstance()).commit();
        }
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.about_title);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_stack_title;
    }

    @Override
    protected AActivity getActivity() {
        return this;
    }

    public static class AboutAppFragment extends Fragment {

        public static AboutAppFragment newInstance() {
            return new AboutAppFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The view is inflated with a null parent, so the container's layout params are not
            // applied to its root.
            View view = inflater.inflate(R.layout.about_app, null);
            if (null != view) {
                TextView tv = (TextView) view.findViewById(R.id.versionApp);
                // The version line is the "version" string resource, a space, and the version name
                // that SystemTools reads for the activity.
                tv.setText(getString(R.string.version) + " " + SystemTools.getVersionName(getActivity()));
                tv = (TextView) view.findViewById(R.id.copyrightView);
                tv.setText(SystemTools.getCopyright(getActivity()));
            }
            return view;
        }
    }
}
