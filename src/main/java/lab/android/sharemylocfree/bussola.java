/*
 * Shows a compass heading smoothed over recent readings. onResume registers for accelerometer and
 * magnetic-field events, and onPause unregisters them. Each event in onSensorChanged updates one
 * sensor's latest values and combines both into an orientation. Once eleven earlier azimuths are
 * stored in az, it averages them with the new one and passes the result to myCompass. The history
 * shifts on every successful reading, so the first eleven readings only fill it.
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
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class bussola extends Activity implements SensorEventListener {

	//GUI related variables
	MyCompassView myCompass;
	TextView readingAzimuth;
	TextView readingPitch;
	TextView readingRoll;

	//Sensor related variables
	private Sensor sensorAccelerometer;
	private Sensor sensorMagneticField;
	/**
	 * Each event overwrites only its own sensor's array, so an orientation combines the newest
	 * value of one sensor with the last stored value of the other.
	 */
	private float[] valuesAccelerometer;
	private float[] valuesMagneticField;

	SensorManager sensorManager;

	//Orientation Calculations
	private float[] matrixR;
	private float[] matrixI;
	private float[] matrixValues;

	/**
	 * The 11 previous azimuths, newest at index 0. A negative value marks a slot not yet filled
	 * (-999 at first, -279 once shifted through %360).
	 */
	private double[] az;
	private double avgAz;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_compass);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Every slot starts negative, so the az[10]>=0 test below fails until eleven real readings
		// have been shifted in.
		az= new double[11];
		for(int i=0;i<11;i++){
			az[i]=-999;
		}

		readingAzimuth = (TextView)findViewById(R.id.azimuth); 
		readingPitch = (TextView)findViewById(R.id.pitch); 
		readingRoll = (TextView)findViewById(R.id.roll);
		myCompass = (MyCompassView)findViewById(R.id.mycompassview);


		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

		if(sensorManager != null){
			sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorMagneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

			valuesAccelerometer = new float[3];
			valuesMagneticField = new float[3];

			matrixR = new float[9];
			matrixI = new float[9];
			matrixValues = new float[3];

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

		// Returns false when no matrix can be built, for example while the arrays still hold their
		// initial zeros, so nothing is drawn until both sensors have reported.
		boolean success = SensorManager.getRotationMatrix(
				matrixR,
				matrixI,
				valuesAccelerometer,
				valuesMagneticField);

		if(success){
			SensorManager.getOrientation(matrixR, matrixValues);

			// getOrientation gives the azimuth in radians from -π to π, so here it is -180..180; a
			// reading of -90 becomes 270 below.
			double azimuth = Math.toDegrees(matrixValues[0]);
			double pitch = Math.toDegrees(matrixValues[1]);
			double roll = Math.toDegrees(matrixValues[2]);

			//Map the azimuth into the 0..360 range
			if(azimuth<0) azimuth=360+azimuth;

			//Start: average of the last 12 readings
			if(az[10]>=0){

				//Operazione effettuata per verificare se sono presenti valori in entrambi
				//i primi due quadrati (due zone)
				int zoneP=0;
				int zoneN=0;
				// Checks whether any of the twelve values lies just west of north (above 330). If
				// so, values in 0..30 are raised by 360 so both sides of north average together:
				// six at 350 and six at 10 become 350 and 370, average 360, %360 gives 0 instead
				// of 180.
				if(azimuth>330) zoneN++;
				else zoneP++;

				for(int y=0;y<11;y++){
					if(az[y]>330) zoneN++;
					else zoneP++;
				}

				if(zoneN!=0) {
					if(azimuth>=0 && azimuth<30) azimuth=360+azimuth;

					// The raised values are written back into az; the %360 in the shift below
					// brings them under 360 again.
					for(int k=0;k<11;k++){
						if(az[k]>=0 && az[k]<30)
							az[k]=360+az[k];
					}

					avgAz=((az[0]+azimuth+az[1]+az[2]+az[3]+
							az[4]+az[5]+az[6]+az[7]+az[8]+az[9]+az[10])/12 )%360;
				}
				else
					avgAz=(az[0]+azimuth+az[1]+az[2]+az[3]+
							az[4]+az[5]+az[6]+az[7]+az[8]+az[9]+az[10])/12;

				// Converts to -180..180 for drawing; an average of 200 is passed as -160.
				if(avgAz>180)
					avgAz-=360;
				myCompass.updateDirection((float) avgAz);
				//End: average of the last 12 readings
			}

			//Shift the history of readings
			az[10]=az[9] %360;
			az[9]=az[8] %360;
			az[8]=az[7] %360;
			az[7]=az[6] %360;
			az[6]=az[5] %360;
			az[5]=az[4] %360;
			az[4]=az[3] %360;
			az[3]=az[2] %360;
			az[2]=az[1] %360;
			az[1]=az[0] %360;
			az[0]=azimuth %360;
			avgAz=0;
		}

	}

	public void calibra(View v){
		// Builds a non-cancelable dialog around the calibration layout; the empty OK handler only
		// lets the button close it.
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
