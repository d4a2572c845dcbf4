/*
 * Hosts the map and keeps most of the app's shared state in static fields that other classes read
 * and write directly. onCreate builds the map, the marks store, the fence list and the handler,
 * loads the default marks file and, when started with a friend's position, adds and saves that
 * mark. Other classes post Bundles to drawPolylineHandler, and gestisci dispatches them by key on
 * the main thread. onStart and onStop connect and disconnect the location client. Once connected,
 * the client requests updates for LocService and, if ricaricaFences is set, registers the known
 * fences again; the add and remove results come back through the geofence callbacks.
 */
package lab.android.sharemylocfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationStatusCodes;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * The map screen: the saved marks and path, the options menu, and the handler through which the
 * other classes reach the map.
 */
public class MainActivity extends Activity implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationClient.OnAddGeofencesResultListener,
		LocationClient.OnRemoveGeofencesResultListener {

	/**
	 * ricaricaFences makes the next onConnected register every known fence again. paused follows
	 * onStart and onStop, fileOk says the app folder can be used, and rec, track and togglePoly
	 * follow the menu.
	 */
	protected static boolean ricaricaFences = false, paused = false, LocServUp = false, showingArrow = false,
			recordingNewLoc = false, rec = false, fileOk = false, track = false, aim = false, togglePoly = false;
	/** um: 0 metric, 1 imperial, 2 U.S., 3 nautical. tipoMarker: 0 default, 1 tondino, 2 spillo, 3 bandierina, 4 puntina. */
	protected static int myToken, um = 0, Intum = 1, tipoMarker = 0, numVertici = 0;
	/**
	 * Built in onCreate on the main thread, so gestisci always runs on the main thread with the
	 * message's data Bundle, whatever thread sent the message.
	 */
	protected static Handler drawPolylineHandler;
	protected static GoogleMap mMap;
	protected static MapFragment smf;
	/**
	 * The app's own fence records. An entry is added before registration and keeps isRegistered
	 * false until onAddGeofencesResult reports success; on failure it is dropped.
	 */
	protected static HandleGeofences geofenceList;
	protected static PolylineOptions polylineOptions;
	protected static Polyline polyline;
	protected static Polygon poly;
	protected static TextView lunghLabel;
	protected static LocationClient mLocationClient;
	protected static String currFenceId;
	/**
	 * mGeofencesToDelete holds fences whose removal was requested but not yet answered, and
	 * mCurrentGeofences holds the Geofence objects handed to the client. The result callbacks
	 * prune both lists by request id.
	 */
	protected static List<Geofence> mGeofencesToDelete = new ArrayList<Geofence>();
	protected static List<Geofence> mCurrentGeofences = new ArrayList<Geofence>();

	private SavedMarks savedMarks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		lunghLabel = (TextView) findViewById(R.id.lunghLabel);
		smf = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		mMap = smf.getMap();
		File dir = new File(Environment.getExternalStorageDirectory(), "ShareMyLocFree");
		// False when storage is not mounted or when the folder can neither be found nor made.
		// caricaMarks then reads nothing and the map stays empty.
		fileOk = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && (dir.exists() || dir.mkdir());
		savedMarks = new SavedMarks();
		geofenceList = new HandleGeofences();
		// The static lists are replaced here as well, so a new instance of the screen does not
		// inherit the previous instance's fences.
		mCurrentGeofences = new ArrayList<Geofence>();
		mGeofencesToDelete = new ArrayList<Geofence>();
		drawPolylineHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				gestisci(msg.getData());
			}
		};
		// One listener serves both marker clicks and drags, and it shares savedMarks with this
		// screen.
		MarkClickListener listener = new MarkClickListener(this, savedMarks);
		mMap.setOnMarkerClickListener(listener);
		mMap.setOnMarkerDragListener(listener);
		mLocationClient = new LocationClient(this, this, this);
		// Loading clears the map first, so the friend's mark added below sits on top of the loaded
		// file.
		caricaMarks("SMLFmarks.dat");

		// A friend's position forwarded by ricevisms.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("friendID") != null) {
			String title = extras.getString("Title");
			if (title == null || title.isEmpty())
				title = extras.getString("friendID");
			double lat = extras.getDouble("Latitude"), lng = extras.getDouble("Longitude");
			// Ordinal -2 keeps the friend's mark off the path when the file is loaded again,
			// because caricaMarks tracks only ordinals above -1. An empty or missing title falls
			// back to the sender's number.
			addMark(title, "-2(" + lat + "," + lng + ")", new LatLng(lat, lng));
			MarkClickListener.saveMarks();
		}
	}

	/**
	 * Replaces the markers, path and polygon with the records of the file (in the app's folder),
	 * as saveMarks writes them; the vertices go back on the path in ordinal order.
	 */
	private void caricaMarks(String fileName) {
		// Everything is reset before the file is checked. An unusable folder or a missing file
		// therefore leaves an empty map, with no path and a vertex count of zero.
		mMap.clear();
		savedMarks.clear();
		numVertici = 0;
		polylineOptions = null;
		polyline = null;
		poly = null;
		togglePoly = false;
		MarkClickListener.l = null;
		// Sorted by ordinal. Records saved as 1, -1, 0 put marker 0 on the path before marker 1,
		// and gaps such as 0, 2, 5 keep their order.
		TreeMap<Integer, Marker> vertici = new TreeMap<Integer, Marker>();
		File in = new File(Environment.getExternalStorageDirectory(), "ShareMyLocFree/" + fileName);
		if (!fileOk || !in.exists())
			return;
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(in));
			try {
				// The loop ends only through an exception. EOFException is the normal end, and a
				// record cut short ends there too, keeping the markers already added. Other
				// IOExceptions are printed and have the same effect.
				for (;;) {
					String tit = dis.readUTF();
					String snip = dis.readUTF();
					LatLng p = new LatLng(dis.readDouble(), dis.readDouble());
					Marker m = addMark(tit, snip, p);
					// The ordinal is the text before the first '(', so "3(45.0,9.0)" gives 3. A
					// snippet without '(' or with a non-integer prefix throws an unchecked
					// exception that the catches here do not take.
					int ord = Integer.parseInt(snip.substring(0, snip.indexOf('(')));
					if (ord > -1)
						vertici.put(ord, m);
				}
			} catch (EOFException e) {
			} finally {
				dis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Vertices go to trackMarker only after the whole file is read, and always in ascending
		// ordinal order.
		for (Marker m : vertici.values())
			MarkClickListener.trackMarker(m);
	}

	/** A draggable marker with the red icon of tipoMarker, on the map and in the saved marks. */
	private Marker addMark(String title, String snippet, LatLng p) {
		Marker m = mMap.addMarker(new MarkerOptions().position(p).title(title).snippet(snippet).draggable(true));
		// Style 0, or any value outside 1..4, keeps the default icon. The style is fixed when the
		// marker is created, so changing tipoMarker later leaves existing markers unchanged.
		switch (tipoMarker) {
		case 1:
			m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.tondino_red));
			break;
		case 2:
			m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.spillo_red));
			break;
		case 3:
			m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bandierina_red));
			break;
		case 4:
			m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.puntina_red));
			break;
		}
		savedMarks.addOverlay(m);
		return m;
	}

	/** What the other classes send through drawPolylineHandler. */
	private void gestisci(Bundle b) {
		// Each key is checked on its own, so one Bundle can carry several requests, and they are
		// handled in this order.
		if (b.containsKey("lunghezza"))
			lunghLabel.setText(getString(R.string.lunghezza) + " " + b.getString("lunghezza"));
		if (b.containsKey("perimetro"))
			mostraPerimetro(b.getString("perimetro"));
		// Missing fence keys read as zero, because Bundle getters return 0 for absent keys.
		if (b.containsKey("fenceradius"))
			aggiungiFence(new SimpleGeofence(b.getDouble("fencelat"), b.getDouble("fencelong"), b.getFloat("fenceradius"),
					b.getInt("fencetrans")));
		// Both keys remove by id. When both are present remfence wins, and only remfence makes the
		// marker with that id draggable again. The matching fences wait in mGeofencesToDelete
		// until the removal result arrives.
		if (b.containsKey("remfence") || b.containsKey("remfenceRP")) {
			String id = b.containsKey("remfence") ? b.getString("remfence") : b.getString("remfenceRP");
			for (Geofence g : mCurrentGeofences)
				if (g.getRequestId().equals(id))
					mGeofencesToDelete.add(g);
			mLocationClient.removeGeofences(Collections.singletonList(id), this);
			Marker m = b.containsKey("remfence") ? savedMarks.getMarker(id) : null;
			if (m != null)
				m.setDraggable(true);
		}
		if (b.containsKey("fencenotif"))
			Toast.makeText(this, b.getString("fencenotif"), Toast.LENGTH_LONG).show();
		if (b.containsKey("searchLat")) {
			LatLng p = new LatLng(b.getDouble("searchLat"), b.getDouble("searchLng"));
			// A search result becomes a non-vertex mark with ordinal -1, unless a mark already
			// sits at that point. The marks are saved either way.
			if (!savedMarks.checkAlreadyIn(p))
				addMark(b.getString("searchTit"), "-1(" + p.latitude + "," + p.longitude + ")", p);
			MarkClickListener.saveMarks();
		}
		if (b.containsKey("caricafile")) {
			caricaMarks(b.getString("caricafile"));
			MarkClickListener.saveMarks();
		}
	}

	/** Perimeter (already formatted) and area of the path, as MarkClickListener's polygon label. */
	private void mostraPerimetro(String perimetro) {
		// polylineOptions must be non-null here. The area is computed from the path's points, not
		// from the perimeter text passed in.
		lunghLabel.setText(getString(R.string.perimetro) + " " + perimetro + "\n" + getString(R.string.area) + " "
				+ MarkClickListener.formArea(MarkClickListener.area(polylineOptions.getPoints())));
	}

	/** The length, or the perimeter and area while the polygon is shown, in the current unit. */
	private void mostraMisure() {
		// With no path or fewer than two vertices nothing is shown, and the label keeps its old
		// text.
		if (polylineOptions == null || numVertici < 2)
			return;
		List<LatLng> punti = polylineOptions.getPoints();
		// perimetro gets true while the polygon is drawn and false for the open length.
		if (togglePoly)
			mostraPerimetro(MarkClickListener.formDistance(MarkClickListener.perimetro(punti, true)));
		else
			lunghLabel.setText(getString(R.string.lunghezza) + " "
					+ MarkClickListener.formDistance(MarkClickListener.perimetro(punti, false)));
	}

	/**
	 * True when the path's vertices run clockwise on a north-up map (negative signed area with
	 * longitude as x and latitude as y).
	 */
	static boolean isPoligonoOrario() {
		// Shoelace sum, where the modulo index adds the closing edge from the last point back to
		// the first. The points (0,0), (1,0), (1,1) as (lat,lng) run north and then east; they
		// give the terms 0, -1 and 0, a sum of -1, so the path is clockwise. Fewer than three
		// points always sum to 0 and give false.
		if (polylineOptions == null)
			return false;
		List<LatLng> p = polylineOptions.getPoints();
		double somma = 0;
		for (int i = 0; i < p.size(); i++) {
			LatLng a = p.get(i), b = p.get((i + 1) % p.size());
			somma += a.longitude * b.latitude - b.longitude * a.latitude;
		}
		return somma < 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.polygon:
			// Toggles the filled polygon. Hiding it also recomputes the open length. Showing it
			// needs at least three vertices and does nothing otherwise, and the polygon copies the
			// path's points as they are at that moment.
			if (togglePoly) {
				if (poly != null)
					poly.remove();
				poly = null;
				togglePoly = false;
				mostraMisure();
			} else if (numVertici > 2) {
				poly = mMap.addPolygon(new PolygonOptions().addAll(polylineOptions.getPoints()).strokeColor(Color.RED)
						.strokeWidth(5).fillColor(Color.argb(50, 0, 255, 0)).visible(true));
				togglePoly = true;
				mostraMisure();
			}
			return true;
		case R.id.units:
			// The chosen index becomes um, and the measures on screen are redrawn at once.
			new AlertDialog.Builder(this).setTitle(R.string.units)
					.setSingleChoiceItems(R.array.units, um, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							um = which;
							mostraMisure();
							dialog.dismiss();
						}
					}).show();
			return true;
		case R.id.markerstyle:
			new AlertDialog.Builder(this).setTitle(R.string.markerstyle)
					.setSingleChoiceItems(R.array.markerstyles, tipoMarker, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							tipoMarker = which;
							dialog.dismiss();
						}
					}).show();
			return true;
		case R.id.rec:
			// Android does not toggle checkable menu items by itself, so the check mark is flipped
			// here and then copied into rec or track.
			item.setChecked(!item.isChecked());
			rec = item.isChecked();
			return true;
		case R.id.track:
			item.setChecked(!item.isChecked());
			track = item.isChecked();
			return true;
		case R.id.search:
			onSearchRequested();
			return true;
		case R.id.load:
			startActivity(new Intent(this, loadfile.class));
			return true;
		case R.id.compass:
			startActivity(new Intent(this, bussola.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The fence dialog's radio buttons: yards (1) or nautical miles (3). */
	public void setIntum(View v) {
		// Any button other than nmiles selects yards.
		Intum = v.getId() == R.id.nmiles ? 3 : 1;
	}

	/** Registers the fence with the location client; transition 0 means entering and leaving. */
	private void aggiungiFence(SimpleGeofence sg) {
		// The record is added before the client answers. onAddGeofencesResult then flags it as
		// registered or removes it.
		geofenceList.add(sg);
		// Transition 0 becomes enter and exit together; any other value goes to the client
		// unchanged.
		int trans = sg.getTransitionType() == 0
				? Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT : sg.getTransitionType();
		Geofence g = new Geofence.Builder().setRequestId(sg.getId())
				.setCircularRegion(sg.getLatitude(), sg.getLongitude(), sg.getRadius()).setTransitionTypes(trans)
				.setExpirationDuration(Geofence.NEVER_EXPIRE).build();
		mCurrentGeofences.add(g);
		// Every fence shares this one pending intent, with request code 0, for FenceTransService.
		// The service tells the fences apart by their triggering list.
		mLocationClient.addGeofences(Collections.singletonList(g),
				PendingIntent.getService(this, 0, new Intent(this, FenceTransService.class), 0), this);
	}

	@Override
	public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
		// One status covers all the ids of a request. On failure each id leaves both lists and
		// gets its own toast.
		for (String id : geofenceRequestIds) {
			if (statusCode == LocationStatusCodes.SUCCESS) {
				geofenceList.getItemS(id).setIsRegistered(true);
			} else {
				geofenceList.removeItem(id);
				rimuoviId(mCurrentGeofences, id);
				Toast.makeText(this, R.string.add_geofences_result_failure, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds) {
		// The ids are dropped from all three lists whatever the status.
		for (String id : geofenceRequestIds) {
			geofenceList.removeItem(id);
			rimuoviId(mCurrentGeofences, id);
			rimuoviId(mGeofencesToDelete, id);
		}
	}

	private static void rimuoviId(List<Geofence> list, String id) {
		// Walks backwards so that a removal does not shift the entries still to be checked. Every
		// entry with the id is removed, duplicates included.
		for (int i = list.size() - 1; i >= 0; i--)
			if (list.get(i).getRequestId().equals(id))
				list.remove(i);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Runs on every connect, and so on every onStart. It asks for high-accuracy updates every
		// 5 s, no faster than 1 s, delivered to LocService through request code 0.
		mLocationClient.requestLocationUpdates(
				LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(5000)
						.setFastestInterval(1000),
				PendingIntent.getService(this, 0, new Intent(this, LocService.class), 0));
		if (ricaricaFences) {
			// Copied before clearing, because aggiungiFence adds each fence back into geofenceList
			// and mCurrentGeofences. Without the clear, every fence would be listed twice.
			List<SimpleGeofence> fences = new ArrayList<SimpleGeofence>(geofenceList.gfencesL);
			geofenceList.clear();
			mCurrentGeofences.clear();
			for (SimpleGeofence sg : fences)
				aggiungiFence(sg);
			ricaricaFences = false;
		}
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Toast.makeText(this, LocSerErrMsg.getErrorString(this, result.getErrorCode()), Toast.LENGTH_LONG).show();
	}

	/** paused: the map screen is not visible (stopped); a screen it starts comes before onStop. */
	@Override
	protected void onStart() {
		super.onStart();
		paused = false;
		// Each start connects again, which leads to onConnected.
		mLocationClient.connect();
	}

	@Override
	protected void onStop() {
		paused = true;
		// Pairs with the connect in onStart, so each start and stop cycle holds exactly one
		// connection.
		mLocationClient.disconnect();
		super.onStop();
	}
}
