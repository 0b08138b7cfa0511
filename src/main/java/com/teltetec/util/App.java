/*
 * Tracks activities in a list held by a lazily created static instance, so finishAll can call
 * finish on each one still registered.
 */
package com.teltetec.util;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

public class App extends Application{
	private List<Activity> activities = new LinkedList<Activity>();
	
	private static App instance;
	private App(){}
	
	public static App getInstance(){
		if(instance==null){
			instance=new App();
		}
		return instance;
	}
	
	public void addActivity(Activity activity){
		activities.add(activity);
	}
	
	public void removeActivity(Activity activity){
		try{
			activities.remove(activity);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void finishAll(){
		// Null entries are skipped. Finished activities stay in the list until removeActivity is
		// called for them.
		for(Activity activity:activities){
			if(activity!=null){
				activity.finish();
			}
		}
	}
	
}
