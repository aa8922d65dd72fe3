/*
 * Robolectric tests drive the scan and result screens with their timers running. The scan is
 * launched from the launcher intent with the first-run flag cleared, and its label and progress
 * bar are sampled while the main looper is idled. On the result screen the tests check the shown
 * percent, the vibration and the stored first-run flag. The fields share the application, its
 * preferences file and the vibrator across the tests. Timer callbacks posted to the main looper
 * run only inside idleUntil, so every wait on the timers goes through it.
 */
package com.zalvora.extremebooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExtremeBoosterTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests write and read the isFirstRun key here, so this file name must match the one the
     * app uses.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.zalvora.extremebooster", Context.MODE_PRIVATE);
    private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

    /** Idles the main looper while the real timers tick, until the condition holds or time is up. */
    private static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + millis;
        // The do-while idles at least once even when the condition already holds; the 10 ms sleep
        // lets timer threads post work before the next idle.
        do
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline);
    }

    /** Starts the launcher activity after a first run, so the scan ticks every 1–3 s. */
    private ActivityController<ScanActivity> launchScan()
    {
        // commit writes synchronously, so the flag is stored before setup starts the activity.
        prefs.edit().putBoolean("isFirstRun", false).commit();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest's launcher is no longer ScanActivity, since every scan test
        // depends on it.
        assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ScanActivity.class, intent).setup();
    }

    private ActivityController<DoneActivity> showResult()
    {
        return Robolectric.buildActivity(DoneActivity.class, new Intent(app, DoneActivity.class)).setup();
    }

    private static long timerThreads()
    {
        // java.util.Timer names its threads "Timer-N", so this counts live timers, for comparing
        // before and after a recreate.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private int shownPercent(Activity done)
    {
        String text = ((TextView) done.findViewById(R.id.infoLabel)).getText().toString();
        String prefix = app.getString(R.string.done_speeded) + " ";
        assertTrue(text, text.startsWith(prefix) && text.endsWith("%!"));
        // For "<done_speeded> 42%!" the prefix is cut off and the trailing "%!" dropped, leaving
        // 42.
        return Integer.parseInt(text.substring(prefix.length(), text.length() - 2));
    }

    private static void click(Activity activity, int label)
    {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view whose text contains the label; with no match, get(0) throws and the
        // test fails.
        found.get(0).performClick();
    }

    @Test
    public void scanStepsThroughItsLabelsThenOpensTheResult() throws Exception
    {
        PackageInfo other = new PackageInfo();
        other.packageName = "other.app";
        // Installing another package gives the shadow activity manager a package that can be
        // recorded as killed, which sets the " killed" marker below.
        shadowOf(app.getPackageManager()).installPackage(other);
        ScanActivity scan = launchScan().get();
        TextView label = scan.findViewById(R.id.labelProgress);
        View bar = scan.findViewById(R.id.progressBar);
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<String> steps = new ArrayList<>();
        // Step 0 may pass while the activity is still being set up, so the record starts at step 1.
        idleUntil(() -> bar.getVisibility() == View.VISIBLE, 5000);
        idleUntil(() ->
        {
            String step = label.getText() + (bar.getVisibility() == View.VISIBLE ? " bar" : "")
                    + (shadowOf(activityManager).getBackgroundPackage() != null ? " killed" : "");
            // Only a change from the previous sample is recorded, so each step appears once
            // however many times it was polled.
            if (steps.isEmpty() || !steps.get(steps.size() - 1).equals(step))
                steps.add(step);
            return scan.isFinishing();
        }, 30000);

        String wait = app.getString(R.string.plswait);
        // Killing shows from the memory step on, and the bar is hidden only in the final wait
        // step.
        assertEquals(Arrays.asList(app.getString(R.string.inprogress) + " bar",
                app.getString(R.string.optimcache) + " bar", app.getString(R.string.optimmm) + " bar killed",
                app.getString(R.string.tweaksys) + " bar killed", wait + " bar killed",
                app.getString(R.string.almostdone) + " bar killed", wait + " killed"), steps);
        assertEquals(DoneActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelButtonBackAndRotationStopTheScan() throws Exception
    {
        // way 0 clicks the cancel button, 1 presses back and 2 recreates the activity.
        for (int way = 0; way < 3; way++)
        {
            ActivityController<ScanActivity> controller = launchScan();
            ScanActivity scan = controller.get();
            TextView label = scan.findViewById(R.id.labelProgress);
            idleUntil(() -> label.length() > 0, 5000);
            String shown = label.getText().toString();
            if (way == 0)
                click(scan, R.string.cancel);
            else if (way == 1)
                scan.onBackPressed();
            else
                controller.recreate();
            // Waits 3.5 s, longer than the slowest 3 s tick, so a timer still running would have
            // changed the old label.
            idleUntil(() -> false, 3500);
            // After a recreate this is the new instance; pressing back closes it too.
            controller.get().onBackPressed();

            assertTrue(scan.isFinishing() || scan.isDestroyed());
            assertEquals(shown, label.getText().toString());
            // No started activity means the stopped scan never opened the result.
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void firstResultShowsThirtyToSixtyPercentAndVibrates()
    {
        int percent = shownPercent(showResult().get());

        assertTrue(percent >= 30 && percent <= 60);
        assertFalse(prefs.getBoolean("isFirstRun", true));
        // The first result vibrates for exactly 400 ms.
        assertEquals(400, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void recreatedResultKeepsItsNumberWithoutVibrating() throws Exception
    {
        ActivityController<DoneActivity> done = showResult();
        int percent = shownPercent(done.get());
        // Cancelling first means isVibrating below reports only a vibration started by the
        // recreate.
        vibrator.cancel();
        long timers = timerThreads();

        done.recreate();
        // Gives a timer started by the recreated activity time to show up as a thread.
        Thread.sleep(100);

        assertEquals(percent, shownPercent(done.get()));
        assertFalse(shadowOf(vibrator).isVibrating());
        // The recreate may keep or end timers but must not add one.
        assertTrue(timerThreads() <= timers);
    }

    @Test
    public void exitAndBackLeaveTheResultSoTheNextOneIsDrawnAnew()
    {
        DoneActivity first = showResult().get();
        // Leaving through exit makes the next result a later one, drawn in the lower 5–15 range.
        click(first, R.string.exit);
        assertTrue(first.isFinishing());
        vibrator.cancel();

        DoneActivity next = showResult().get();
        int percent = shownPercent(next);
        assertTrue(percent >= 5 && percent <= 15);
        assertTrue(shadowOf(vibrator).isVibrating());

        next.onBackPressed();
        assertTrue(next.isFinishing());
        // Back must also leave getVariableNoUDA false on the application.
        assertFalse(((ExtremeBooster) app).getVariableNoUDA());
    }
}
