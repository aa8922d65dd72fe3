/*
 * Walks the app screen by screen under Robolectric, starting from the manifest's launcher intent.
 * Each round sets up the activity named by the current intent, idles the main looper every 20 ms
 * and prints the shown texts whenever they change. The intent the screen starts begins the next
 * round, and the walk ends when a screen starts nothing within 7 s of its last change.
 */
package com.zalvora.extremebooster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app from the manifest's launcher intent and prints a screen's visible texts each time
 * they change; a screen runs until it starts the next or is still for 7 s. Run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
    @Test
    public void run() throws Exception
    {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zalvora.extremebooster");
        while (intent != null)
        {
            // asSubclass throws if the component named by the intent is not an Activity.
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            String shown = "";
            long stillUntil = System.currentTimeMillis() + 7000;
            // Cleared so the inner loop runs until this screen starts another activity.
            intent = null;
            while (intent == null && System.currentTimeMillis() < stillUntil)
            {
                shadowOf(Looper.getMainLooper()).idle();
                String texts = activity.getLocalClassName() + ":" + texts(activity.getWindow().getDecorView());
                if (!texts.equals(shown))
                {
                    System.out.println(shown = texts);
                    // Each change restarts the 7 s still window.
                    stillUntil = System.currentTimeMillis() + 7000;
                }
                intent = shadowOf(activity).getNextStartedActivity();
                Thread.sleep(20);
            }
        }
    }

    private static String texts(View view)
    {
        // Depth first, each shown TextView adds " [text]"; buttons are TextViews, so their labels
        // print too.
        String texts = view instanceof TextView && view.isShown() ? " [" + ((TextView) view).getText() + "]" : "";
        for (int k = 0; view instanceof ViewGroup && k < ((ViewGroup) view).getChildCount(); k++)
            texts += texts(((ViewGroup) view).getChildAt(k));
        return texts;
    }
}
