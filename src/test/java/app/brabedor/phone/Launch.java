package app.brabedor.phone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.contacts.ContactsProviderStub;

/**
 * The start: launches the manifest's LAUNCHER activity as a device would, lets the main looper run,
 * follows the activities it starts, and prints the screen it reached. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test
    public void launch() throws Exception
    {
        // what the device provides: its contacts provider
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // Only this app's package is searched, and the first LAUNCHER match is started, as a
        // launcher tap would.
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // follow goes on through each activity started in turn, so the printed screen is where
        // start-up settles.
        final Activity activity = TestApp.follow(TestApp.start(new Intent(main).setClassName(
                RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name)));
        // as the system would: runs the service the app asked for
        TestApp.runRequestedService();
        System.out.println("== Screen: " + activity.getClass().getName() + "  title: " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(final View v, final String indent)
    {
        // A hidden view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        String id = "";
        if (v.getId() != View.NO_ID)
        {
            try
            {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            }
            catch (RuntimeException e)
            {
                // getResourceEntryName throws for ids that have no resource entry, so the bare
                // number is printed instead.
                id = " #" + v.getId();
            }
        }
        final String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        // A view with neither id nor text is not printed, but its children still are, one indent
        // deeper.
        if (!id.isEmpty() || !text.isEmpty())
            System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
