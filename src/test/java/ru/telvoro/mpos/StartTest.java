package ru.telvoro.mpos;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.drarelor.merchant.view.pages.secure.ActivationActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallFromLauncherLandsOnActivation() throws Exception {
        assertEquals(ActivationActivity.class, StartApp.launch().getClass());
    }
}
