/*
 * Shows a splash layout with an SVG background while a background task builds the shared Actor and
 * sound manager, then moves on to DressUpActivitySVG. The loading runs on an AsyncTask worker
 * thread and stores its results in StageView's static state. onPostExecute, back on the UI thread,
 * starts the next activity and finishes this one so Back does not return to the splash. A tap on
 * the splash view only sets the skip flag.
 */
package ar.com.ixreza.bananadressup.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import ar.com.ixreza.bananadressup.view.Actor;
import ar.com.ixreza.bananadressup.view.StageView;

import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGBuilder;

public class SplashScreen extends Activity implements View.OnClickListener {
	
	private ImageView background;
	private boolean skip=false;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.splash);

	final View splashView=findViewById(R.id.splash);
	
	setupBackground();
	
	splashView.setOnClickListener(this);
	
	// Load the actor and sounds in the background, then open the main activity
	@SuppressWarnings("unchecked")
	AsyncTask<Activity, Void, Void> asyncTask=new AsyncTask<Activity, Void, Void>() {

		@Override
		protected Void doInBackground(Activity... activity) {
			// The Actor is built on the worker thread with this activity, passed in through
			// execute(this).
			StageView.actor = new Actor(activity[0]);
			StageView.getSoundManager(getApplicationContext());
			System.gc();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Intent intent=new Intent();
			intent.setClass(SplashScreen.this, DressUpActivitySVG.class);
			SplashScreen.this.startActivity(intent);
			SplashScreen.this.finish();	
		}
		
	};

	asyncTask.execute(this);
	}
	
	@SuppressLint("NewApi") private void setupBackground() {
	    /* Get the SVG from resources */
	    background = (ImageView) findViewById(R.id.background);
	    // SVGBuilder parses the green_wheel raw resource on the UI thread, before the layout is
	    // first drawn.
	    SVG svg = new SVGBuilder().readFromResource(getResources(), R.raw.green_wheel).build();
	    /* Get a drawable from the parsed SVG and set it as the drawable for the ImageView */
	    Drawable drawable = svg.getDrawable();
	    background.setImageDrawable(drawable);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		             
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	public void onClick(View v) {
		skip=true;
	}
}
