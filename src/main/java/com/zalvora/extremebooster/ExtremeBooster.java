/*
 * Holds process-wide state for DoneActivity: whether to reuse the last result and that result's
 * percentage. Neither is persisted, so both return to false and 0 in a new process.
 */
package com.zalvora.extremebooster;

import android.app.Application;

public class ExtremeBooster extends Application
{
    private boolean noUpdateDoneActivity;
    private int prevPercent;

    public boolean getVariableNoUDA()
    {
        return noUpdateDoneActivity;
    }

    public void setVariableNoUDA(boolean value)
    {
        noUpdateDoneActivity = value;
    }

    public int getVariablePrevPercent()
    {
        return prevPercent;
    }

    public void setVariablePrevPercent(int value)
    {
        prevPercent = value;
    }
}
