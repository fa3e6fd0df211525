/*
 * Web UI screen for the end of an exam. When the page data sets c-finishExam, the exam is ended as
 * the UI is built. The c-finishExam command finishes this screen, ends the exam and opens the home
 * activity, and every command is also passed to the base handler.
 */
package com.sollavia.sleep.activities;

import android.view.View;

import com.sollavia.sleep.ExamManager;
import com.sollavia.webui.WUIAction;

import org.json.JSONObject;

public class FinishExamWUIActivity extends MyWUIActivity {
    @Override
	protected Object onBuildUIWorkThread(JSONObject jsonData) throws Exception
	{
	   // Parsed on the work thread; only the flag travels to onBuildUIMainThread, where
	   // ExamManager is called.
	   BuildUICustomData cd = new BuildUICustomData();
	   cd.finishExam = jsonData.optBoolean("c-finishExam");
	   return(cd);
	}
	
	@Override
	protected void onBuildUIMainThread(Object customData)
	{
	   BuildUICustomData cd = (BuildUICustomData) customData;
	   if (cd.finishExam)
		   ExamManager.getInstance().endExam();
	}
    
    @Override
    public void onCommand(View view, WUIAction action)
    {
        switch (action.url)
        {
        case "c-finishExam":
			finish();
			ExamManager.getInstance().endExamStartHomeActivity(this);
            break;
        }
        super.onCommand(view, action);
    }
    
    //Content class.
    private static class BuildUICustomData
    {
    	public boolean	finishExam;
    }
}
