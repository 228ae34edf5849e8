/*
 * Robolectric tests of a launcher start: with no saved account the onboarding screen is the last
 * one shown and it stays open, and with one account the screens started in turn end on an open
 * MainActivity.
 */
package app.brabedor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Before
    public void setUp()
    {
        // Each test starts from a fresh engine, billing and screen state.
        TestApp.reset();
    }

    @Test
    public void withoutAccountTheLauncherShowsTheWizard()
    {
        final Activity shown = TestApp.follow(TestApp.launch(OnboardingActivity.class, new Intent(Intent.ACTION_MAIN)).get());
        assertTrue(shown instanceof OnboardingActivity);
        assertTrue(!shown.isFinishing());
    }

    @Test
    public void withAnAccountTheEngineComesUpAndTheMainScreenOpens()
    {
        final MainActivity main = TestApp.startWithAccount();
        assertEquals(2, PhoneApplication.e0826());
        assertTrue(!main.isFinishing());
    }
}
