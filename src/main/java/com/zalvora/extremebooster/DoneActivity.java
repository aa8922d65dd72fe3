/*
 * Shows the result screen after a scan: a gauge needle sweeps up from -225 on a 10 ms timer while
 * a label reports a boost percentage. The percentage is drawn at random and stored in the shared
 * ExtremeBooster object along with a flag. While the flag is set, reopening the screen shows the
 * stored value again and does not vibrate. Exit and back clear the flag. The timer started from
 * onCreate is cancelled in onDestroy.
 */
package com.zalvora.extremebooster;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class DoneActivity extends AppCompatActivity
{
    ExtremeBooster extb;
    SharedPreferences prefs = null;
    private GaugeView gaugeView;
    /**
     * Start angle of the needle; each tick adds 1 while it is at most 0, so it ends at 1 after 226
     * ticks.
     */
    private float degree = -225;
    private Timer timer;

    public void showGaugeAnim()
    {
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
                        // Ticks come every 10 ms, so the sweep lasts about 2.26 s. After degree
                        // passes 0 the ticks change nothing until onDestroy cancels the timer.
                        if (degree <= 0)
                        {
                            degree = degree + 1;
                            gaugeView.setRotateDegree(degree);
                        }
                    }
                });
            }
        }, 0, 10);
    }

    /**
     * Both bounds are inclusive: Math.random() is in [0,1), so the floor gives 0 to max-min. For
     * example, 30 and 60 yield one of 31 values, 30 through 60.
     */
    public int getRandomNumber(int min, int max)
    {
        return (int) Math.floor(Math.random() * (max - min + 1)) + min;
    }

    public String getLocalizedString(String str)
    {
        // Looks the string resource up by name at run time. If the name is not a string resource,
        // getIdentifier returns 0 and getString throws Resources.NotFoundException.
        return getResources().getString(getResources().getIdentifier(str, "string", getPackageName()));
    }

    public int getPercentOfPerformanceBoosted()
    {
        int percent;

        // The key defaults to true when absent, so the first call gives 30 to 60 and later calls
        // give 5 to 15. ScanActivity reads the same file and key, so its longer first-run tick
        // period applies until this commit runs.
        if (prefs.getBoolean("isFirstRun", true))
        {
            percent = getRandomNumber(30, 60);
            prefs.edit().putBoolean("isFirstRun", false).commit();
        }
        else
            percent = getRandomNumber(5, 15);

        return percent;
    }

    public void onExitButtonClickedDone(View view)
    {
        // Clearing the flag makes the next DoneActivity draw and store a fresh percentage.
        extb.setVariableNoUDA(false);
        this.finish();
    }

    @Override
    public void onBackPressed()
    {
        extb.setVariableNoUDA(false);
        this.finish();
    }

    @Override
    protected void onDestroy()
    {
        // timer is always set here because onCreate calls showGaugeAnim.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_done);
        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        TextView labelInfo = findViewById(R.id.infoLabel);
        prefs = getSharedPreferences("com.zalvora.extremebooster", MODE_PRIVATE);
        gaugeView = findViewById(R.id.gaugeView1);
        // Places the needle at its start angle before the timer begins moving it.
        gaugeView.setRotateDegree(degree);
        gaugeView.setVisibility(View.VISIBLE);
        showGaugeAnim();
        extb = (ExtremeBooster) getApplication();

        // true means a percentage was already drawn in this process and not yet dismissed, so it
        // is shown again unchanged.
        if (extb.getVariableNoUDA() == true)
        {
            labelInfo.setText(
                    getLocalizedString("done_speeded") + " " + String.valueOf(extb.getVariablePrevPercent()) + "%!");
        }
        else
        {
            int percent = getPercentOfPerformanceBoosted();
            extb.setVariablePrevPercent(percent);
            extb.setVariableNoUDA(true);
            labelInfo.setText(getLocalizedString("done_speeded") + " " + String.valueOf(percent) + "%!");
            vibrator.vibrate(400);
        }
    }
}
