/*
 * Runs a staged scan on a java.util.Timer. Each tick posts to the UI thread, acts on the counter i
 * and then increments it: it updates a label, tries to free storage at step 2 and kills other
 * apps' background processes at step 3. At step 7 it finishes and opens DoneActivity. The tick
 * period is picked once per scan from the first-run preference that DoneActivity clears. Back, the
 * cancel button and onDestroy all cancel the timer.
 */
package com.zalvora.extremebooster;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScanActivity extends AppCompatActivity
{
    Timer timer;
    /**
     * Defaults to 0, so ticks see i = 0 through 7 in order.
     */
    int i;
    SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        prefs = getSharedPreferences("com.zalvora.extremebooster", MODE_PRIVATE);
        doScan();
    }

    @Override
    protected void onDestroy()
    {
        // At step 7 the timer is already cancelled; a second Timer.cancel has no effect.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        timer.cancel();
        timer.purge();
        this.finish();
    }

    // Calls the hidden PackageManager storage-freeing method via reflection; failures are ignored.
    public void clearCache()
    {
        PackageManager pm = getPackageManager();

        // Searches the runtime class of the PackageManager. The loop stops after the first method
        // matching either name, whichever comes first, whether or not the call succeeded.
        Method[] methods = pm.getClass().getDeclaredMethods();

        for (Method m : methods)
        {
            if (m.getName().equals("freeStorage"))
            {
                try
                {
                    long desiredFreeStorage = Long.MAX_VALUE;
                    // Long.MAX_VALUE requests as much freed space as possible; null fills the
                    // second argument.
                    m.invoke(pm, desiredFreeStorage, null);
                }
                catch (Exception e)
                {
                }

                break;
            }
            else if (m.getName().equals("freeStorageAndNotify"))
            {
                try
                {
                    long desiredFreeStorage = Long.MAX_VALUE;
                    m.invoke(pm, desiredFreeStorage, null);
                }
                catch (Exception e)
                {
                }

                break;
            }
        }
    }

    public int getRandomNumber(int min, int max)
    {
        return (int) Math.floor(Math.random() * (max - min + 1)) + min;
    }

    public String getLocalizedString(String str)
    {
        return getResources().getString(getResources().getIdentifier(str, "string", getPackageName()));
    }

    public void doScan()
    {
        int period;

        // The period is a whole number of seconds: 2 to 6 s before DoneActivity has cleared
        // isFirstRun, 1 to 3 s afterwards. The first tick fires at once, so with 3000 ms step 7
        // arrives at 21 s.
        if (prefs.getBoolean("isFirstRun", true))
            period = getRandomNumber(2, 6) * 1000;
        else
            period = getRandomNumber(1, 3) * 1000;

        timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TextView labelProgress = findViewById(R.id.labelProgress);
                        ProgressBar progressView = findViewById(R.id.progressBar);
                        // Every tick first shows "plswait" and later branches overwrite it, so
                        // steps 0 and 5 both end on that text.
                        labelProgress.setText(getLocalizedString("plswait"));

                        if (i == 1)
                        {
                            labelProgress.setText(getLocalizedString("inprogress"));
                            progressView.setVisibility(View.VISIBLE);
                        }

                        if (i == 2)
                        {
                            labelProgress.setText(getLocalizedString("optimcache"));
                            clearCache();
                        }

                        if (i == 3)
                        {
                            labelProgress.setText(getLocalizedString("optimmm"));
                            // Step 3 asks the system to kill the background processes of every
                            // other non-system app.
                            PackageManager pm = getPackageManager();
                            final List<ApplicationInfo> packages = pm.getInstalledApplications(0);
                            ActivityManager mActivityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

                            for (ApplicationInfo packageInfo : packages)
                            {
                                // Skips packages flagged as system apps and this app's own
                                // package.
                                if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM && !packageInfo.packageName.equals(getPackageName()))
                                    mActivityManager.killBackgroundProcesses(packageInfo.packageName);
                            }
                        }

                        if (i == 4)
                            labelProgress.setText(getLocalizedString("tweaksys"));

                        if (i == 5)
                            labelProgress.setText(getLocalizedString("plswait"));

                        if (i == 6)
                            labelProgress.setText(getLocalizedString("almostdone"));

                        if (i == 7)
                        {
                            progressView.setVisibility(View.INVISIBLE);
                            // Stops further ticks before leaving; onDestroy then cancels again
                            // without effect.
                            timer.cancel();
                            timer.purge();
                            finish();
                            Intent intent = new Intent(ScanActivity.this, DoneActivity.class);
                            startActivity(intent);
                        }

                        i++;
                    }
                });
            }
        }, 0, period);
    }

    /**
     * Leaves the scan the same way as back: ticks stop and DoneActivity is never started.
     */
    public void onCancelButtonClicked(View view)
    {
        timer.cancel();
        timer.purge();
        this.finish();
    }
}
