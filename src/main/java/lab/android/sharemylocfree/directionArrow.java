/*
 * Shows an arrow pointing from the user's position toward a destination, along with the distance
 * and the fix accuracy. onCreate reads start and destination coordinates from the intent extras,
 * computes the first bearing and distance, and installs locUpdateHandler_arrow, to which new fixes
 * can be posted. Each fix replaces myLocation and recomputes the distance, accuracy text and
 * bearing. Sensor events supply the device heading, and onSensorChanged turns bearing minus
 * heading into the arrow's rotation. Positions, bearing and views are static fields shared by the
 * handler and the sensor callback.
 */
package lab.android.sharemylocfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

//Faccio implements a SensoreEventListener per usare il compass
public class directionArrow extends Activity implements SensorEventListener {

	//Sensor related variables
	private Sensor sensorAccelerometer;
	private Sensor sensorMagneticField;
	private float[] valuesAccelerometer;
	private float[] valuesMagneticField;
	private boolean firstArrowShow = true;
	protected static Handler locUpdateHandler_arrow;

	private static SensorManager mySensorManager;
	SensorManager sensorManager;

	//Orientation Calculations
	private float[] matrixR;
	private float[] matrixI;
	private float[] matrixValues;

	private float distance = 0;

	/**
	 * Bearing from myLocation to destLoc in degrees east of true north, as returned by
	 * Location.bearingTo, in -180..180.
	 */
	protected static float bearing = 0;
	protected static float myBearing;
	private static float actualBearing;

	protected static Location myLocation = null;
	protected static LatLng myPoint = null;
	protected static Location destLoc = null;
	private static LatLng destPoint = null;

	protected static arrow imageView;
	protected static TextView tvD = null;
	protected static TextView tvA = null;

	private arrowLocChangeList locChange_inArrow_socket = null;

	private Bundle extras = null;

	protected static LocationManager locManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		extras = getIntent().getExtras(); 

		// Without extras, myPoint, myLocation and destLoc keep whatever the static fields already
		// held.
		if (extras != null) { 		
			double slat = extras.getDouble("sLat");
			double slng = extras.getDouble("sLng");
			myPoint = new LatLng(slat, slng);
			// Locations are built by hand from the received coordinates so distanceTo and
			// bearingTo can be used on them.
			myLocation = new Location("reverseGeocoded");
			myLocation.setLatitude(myPoint.latitude);
			myLocation.setLongitude(myPoint.longitude);
			myLocation.setBearing(0);
			double lat = extras.getDouble("Lat");
			double lng = extras.getDouble("Lng");
			destPoint = new LatLng(lat, lng);
			destLoc = new Location("reverseGeocoded");
			destLoc.setLatitude(lat);
			destLoc.setLongitude(lng);
			destLoc.setAccuracy(3333);
			destLoc.setBearing(0);
		}

		setContentView(R.layout.direction_arrow);  
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		//GUI related
		imageView = (arrow) findViewById(R.id.arrow);
		// Gives the arrow a direction before the first location fix arrives.
		if(firstArrowShow)
		{
			bearing = myLocation.bearingTo(destLoc);
			firstArrowShow = false;
		}

		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

		if(sensorManager != null){
			sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

			valuesAccelerometer = new float[3];
			valuesMagneticField = new float[3];

			matrixR = new float[9];
			matrixI = new float[9];
			matrixValues = new float[3];
			tvD = (TextView)findViewById(R.id.distance);

			tvA = (TextView)findViewById(R.id.accuracy);

			float distance = myLocation.distanceTo(destLoc);
			tvD.setText(getResources().getString(R.string.distDest) + ": " + MarkClickListener.formDistance (distance));

			// Created in onCreate on the main thread, so handleMessage runs there and may update
			// the TextViews directly. It reads the keys Lat, Longit and accu from the message
			// data.
			locUpdateHandler_arrow = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg != null) {
						double Lat = msg.getData().getDouble("Lat"); 
						double Longit  = msg.getData().getDouble("Longit");
						float accu = msg.getData().getFloat("accu");

						myPoint = new LatLng(Lat, Longit);
						myLocation = new Location("reverseGeocoded");
						myLocation.setLatitude(myPoint.latitude);
						myLocation.setLongitude(myPoint.longitude);

						float distance = myLocation.distanceTo(destLoc);
						// A um of 0 shows metres, and 1 to 3 show feet: accu 10 m gives 10/0.3048
						// = 32.8, truncated to 32 ft. Any other value leaves the accuracy text
						// unchanged.
						switch(MainActivity.um)
						{
						case(0):
							tvA.setText(getResources().getString(R.string.accuracyLabel) + " " + (int) accu + " m");
							break;
						case(1):
						case(2):
						case(3):
							int feets = (int) (accu / 0.3048f);
							tvA.setText(getResources().getString(R.string.accuracyLabel) + " " + feets + " ft");
							break;
						}

						tvD.setText(getResources().getString(R.string.distDest) + ": " + MarkClickListener.formDistance (distance));

						// Only the bearing is stored here; the arrow turns on the next sensor
						// event.
						bearing = myLocation.bearingTo(destLoc);
					}
				}
			};
		}else{
			Toast.makeText(this, "ORIENTATION Sensor is not available", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResume() {
		sensorManager.registerListener(this, 
				sensorAccelerometer, 
				SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this, 
				sensorMagneticField, 
				SensorManager.SENSOR_DELAY_NORMAL);
		super.onResume();
	}

	@Override
	protected void onPause() {
		sensorManager.unregisterListener(this,sensorAccelerometer);
		sensorManager.unregisterListener(this, sensorMagneticField);
		super.onPause();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		switch (event.sensor.getType()) {

		case Sensor.TYPE_ACCELEROMETER:
			for(int i =0; i < 3; i++){
				valuesAccelerometer[i] = event.values[i];
			}

			break;

		case Sensor.TYPE_MAGNETIC_FIELD:
			for(int i =0; i < 3; i++){
				valuesMagneticField[i] = event.values[i];
			}

			break;
		}

		boolean success = SensorManager.getRotationMatrix(
				matrixR,
				matrixI,
				valuesAccelerometer,
				valuesMagneticField);

		//Verifica se i sensori sono stati settati
		if(success){

			SensorManager.getOrientation(matrixR, matrixValues);

			double azimuth = Math.toDegrees(matrixValues[0]);  
			// The device heading in degrees, -180..180.
			myBearing = (float) azimuth;
			// The bearing is moved to 0..360, the heading is subtracted, and a negative result is
			// raised by 360: bearing -90 gives 270, and with heading 45 the arrow gets 225. A
			// negative heading can push the result past 360, e.g. 350 - (-30) = 380, so values lie
			// in 0..540.
			if (bearing < 0) {
				actualBearing = 360 + bearing;
			} else {
				actualBearing = bearing;
			}

			actualBearing -= myBearing;
			if (actualBearing < 0) {
				actualBearing += 360;
			}
			imageView.updateDirection(actualBearing);	       
		}

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainActivity.showingArrow = false;
	}

	/**
	 * Same calibration dialog as the compass screen, shown from the arrow screen.
	 */
	public void calibraArrow(View v){
		AlertDialog.Builder calibraD = new AlertDialog.Builder(this);
		View calibralayout = View.inflate(this, R.layout.calibration, null);
		calibraD.setView(calibralayout);
		calibraD.setTitle(getResources().getString(R.string.calibra));
		calibraD.setCancelable(false);
		calibraD.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
			}
		});

        calibraD.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {}});
        calibraD.show();
    }
}
