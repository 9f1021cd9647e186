/*
 * Launch screen. It applies the stored orientation and shows the splash layout, then checks for
 * updates on a background thread. When the update handler reports done, or the check throws,
 * enter() waits postDelayed ms. It then opens activation if the ID, hash or PIN setup is missing,
 * or the PIN screen otherwise. Back exits the process.
 */
package ru.drarelor.merchant.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.OrientationTools;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.utils.updateapp.CheckUpdate;
import ru.drarelor.merchant.utils.updateapp.UpdateHandler;

public class SplashScreen extends Activity {

    /**
     * Delay in milliseconds between the end of the update check and routing.
     */
    private final static long postDelayed = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OrientationTools.change(getActivity(), new Settings(getApplicationContext()));
        setContentView(R.layout.splash);

        // The update check runs off the UI thread; its handler may start it again through
        // check4Update.
        new Thread(new Runnable() {

            @Override
            public void run() {
                checkUpdate();
            }
        }).start();

        // Display size and density are only written to the debug log.
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        float density = getResources().getDisplayMetrics().density;
        Log.d("2CAN", width + ":" + height + ":" + density);
    }

    /**
     * Created in the field initializer, before onCreate; getActivity just returns this, so the
     * reference is available then.
     */
    UpdateHandler updateHandler = new UpdateHandler(getActivity()) {

		@Override
		public void check4Update() {
			checkUpdate();
		}

		@Override
		public void done() {
            enter();
		}
	};

    public void checkUpdate() {
        try {
            CheckUpdate.check4UpdateFix(getActivity(), true, updateHandler);
        } catch (Exception e) {
            Logger.log("checkUpdate error");
            Logger.log(e);
            // A failed update check still proceeds, so the user is not stuck on the splash.
            enter();
        }
    }

    private void enter() {

        // Posting through a view runs the routing on the UI thread after 2000 ms, even when enter
        // is called from the update thread.
        findViewById(R.id.mainBox).postDelayed(new Runnable() {

            @Override
            public void run() {
                Settings settings = new Settings(getApplicationContext());
                // Any one missing item (Id, Hash or PIN setup) sends the user to activation; only
                // a fully set-up install goes to the PIN screen.
                if(settings.getString(Settings.Key.Id) == null || settings.getString(Settings.Key.Hash) == null || !settings.isSetupPin()) {
                    ViewLocator.goToActivation(getActivity(), true);
                } else {
                    ViewLocator.goToPin(getActivity());
                }
            }
        }, postDelayed);

    }

    private Activity getActivity() {
        return this;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Ends the whole process rather than just finishing this activity.
                System.exit(0);
                return true;

        }

        return super.onKeyDown(keyCode, event);
    }

}
