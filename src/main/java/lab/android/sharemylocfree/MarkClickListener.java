/*
 * Keeps the route, the polygon, the fences and the saved marker list in step with taps and drags
 * on map markers. A tap builds a dialog in onMarkerClick and wires its buttons to the listener
 * fields below. Those listeners read the tapped marker from mark and the open dialog from
 * currentDialog, so both refer to the most recent click. Route and fence changes either go
 * straight into MainActivity's static state or are posted as Bundles to its drawPolylineHandler.
 * Every marker snippet has the form "ordinal(lat,lng)", where the ordinal is the vertex index in
 * the route or a negative value, and it is parsed back in many places. The drag callbacks depend
 * on their order: onMarkerDragStart sets draggedMark and dsg, and the later callbacks read them.
 */
package lab.android.sharemylocfree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.JsonReader;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles marker clicks and drags: shows the marker informations (distance
 * from the current position and from the adjacent points of the path) and
 * lets the user remove it, add it to the path, get the direction, set a fence
 * or share the location.
 */
public class MarkClickListener implements GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener {

	/**
	 * User location as of the last marker click. It is null when no provider is enabled, when the
	 * passive provider is the only one, or when the location client is not connected; otherwise it
	 * holds whatever the client returns as its last location.
	 */
	Location myLoc = null;
	/**
	 * Marker position wrapped in a Location, so that distanceTo and bearingTo can be measured from
	 * it to the user and to the neighbouring vertices.
	 */
	protected Location destLoc = null;
	LatLng dest = null;
	protected String distanza = null;
	/**
	 * Fence found at the dragged marker's old position when a drag starts. It is kept until the
	 * drag ends, is then re-created at the new position with the same radius and transition, and
	 * is set back to null.
	 */
	SimpleGeofence dsg = null;
	LatLng puntoPartenza = null;
	/**
	 * Marker whose info dialog was opened last; every button listener in the dialog acts on it.
	 */
	private Marker mark = null;
	private MarkerMeasuresView MMView;
	/**
	 * alpha and beta are bearings (0 to 360 degrees) from the tapped marker to the next and
	 * previous route vertices, and alphaDist and betaDist are those distances in metres; -1 means
	 * there is no such neighbour. gamma and yourDist are the bearing and distance from the user;
	 * they stay at 999 and -1 until a click finds a location, and after that keep the values from
	 * the last click that had one.
	 */
	private float alpha, beta, alphaDist, betaDist, gamma = 999, yourDist = -1;
	/**
	 * Recording and aiming are forced off during a drag; these flags remember whether to switch
	 * them back on when the drag ends.
	 */
	private boolean dragging = false, recWasTrue = false, aimWasTrue = false;
	private Dialog currentDialog;
	protected GetElevationAsyncTask myAsyncTask;
	/**
	 * Old position of the dragged marker, as the 7-place strings used in fence ids.
	 */
	String dlat;
	String dlong;
	Marker draggedMark;
	/**
	 * The static fields are shared by all instances and by the static helpers; each constructor
	 * call overwrites context and mL, so the most recent values are used everywhere.
	 */
	static Context context;
	protected static SavedMarks mL;
	/**
	 * Route points, refreshed from MainActivity.polylineOptions whenever they are used; null until
	 * a first vertex is added or a route exists when a marker is clicked.
	 */
	protected static List<LatLng> l = null;
	protected static Double elevation = 0d;

	public MarkClickListener(Context c, SavedMarks sm) {
		MarkClickListener.context = c;
		MarkClickListener.mL = sm;
	}

	/**
	 * On marker drag start disables gestures, recording and aiming, and
	 * removes the fence placed on the marker, if any.
	 */
	@Override
	public void onMarkerDragStart(Marker marker) {
		// The old flags are saved before being cleared, and map gestures are frozen so the map
		// does not pan while the marker moves.
		recWasTrue = MainActivity.rec;
		MainActivity.rec = false;
		aimWasTrue = MainActivity.aim;
		MainActivity.aim = false;
		MainActivity.mMap.getUiSettings().setAllGesturesEnabled(false);
		draggedMark = marker;
		// The fence lookup runs only when at least one fence exists.
		if (!MainActivity.geofenceList.gfencesL.isEmpty()) {
			// At this point the snippet still holds the position from before the drag. The fence
			// id is rebuilt from it as troncaCoord(lat,7)+"_"+troncaCoord(lng,7); for example
			// "2(45.1234567891,9.1)" gives "45.123456_9.1".
			String appo = marker.getSnippet();
			int i = appo.indexOf('(');
			int j = appo.indexOf(',');
			dlat = troncaCoord(Double.parseDouble(appo.substring(i + 1, j)), 7);
			i = appo.indexOf(')');
			dlong = troncaCoord(Double.parseDouble(appo.substring(j + 1, i)), 7);
			String fenceid = dlat + "_" + dlong;
			// A fence at the old position is captured in dsg and a "remfence" message takes it off
			// for the duration of the drag.
			if (MainActivity.geofenceList.checkAlreadyIn(fenceid)) {
				dsg = MainActivity.geofenceList.getItemS(fenceid);
				Message msg = MainActivity.drawPolylineHandler.obtainMessage();
				Bundle b = new Bundle();
				if (msg != null) {
					b.putString("remfence", fenceid);
					msg.setData(b);
					MainActivity.drawPolylineHandler.sendMessage(msg);
				}
			}
		}
		dragging = true;
	}

	/**
	 * On drag end updates the path and the saved position of the marker,
	 * restores gestures, recording and aiming and puts the fence back.
	 */
	@Override
	public void onMarkerDragEnd(Marker marker) {
		// The snippet of draggedMark holds the position from the previous drag step, because
		// onMarkerDrag rewrites it on every step. That position is exactly the route point that
		// has to be replaced.
		String snip = draggedMark.getSnippet();
		int i = snip.indexOf('(');
		String ord = snip.substring(0, i);
		// The route is only updated when it has vertices; in every case the snippet and the saved
		// list are still updated below.
		if (MainActivity.numVertici != 0) {
			int j = snip.indexOf(',');
			double lat = Double.parseDouble(snip.substring(i + 1, j));
			double lng = Double.parseDouble(snip.substring(j + 1, snip.length() - 1));
			LatLng pos = new LatLng(lat, lng);
			l = MainActivity.polylineOptions.getPoints();
			// The first point that exactly equals the old position is located. The new position is
			// inserted at that index, and remove(pos) then drops the old point, which now sits one
			// slot later, so the vertex keeps its place. Example: [A,P,C] with P dragged to Q
			// gives [A,Q,P,C] and then [A,Q,C].
			if (l.contains(pos)) {
				int elementIndex = 0;
				for (LatLng e : l) {
					if ((e.latitude == pos.latitude) && (e.longitude == pos.longitude))
						break;
					elementIndex++;
				}
				l.add(elementIndex, marker.getPosition());
				l.remove(pos);
				Message msg = MainActivity.drawPolylineHandler.obtainMessage();
				Bundle b = new Bundle();
				// The line is rebuilt from l with the fixed red 5-pixel style, and the old line is
				// removed first so only one route line is shown.
				MainActivity.polylineOptions = null;
				MainActivity.polylineOptions = new PolylineOptions().addAll(l);
				if (MainActivity.polyline != null) {
					MainActivity.polyline.remove();
				}
				MainActivity.polylineOptions.color(Color.RED);
				MainActivity.polylineOptions.width(5);
				MainActivity.polyline = MainActivity.mMap.addPolyline(MainActivity.polylineOptions);
				MainActivity.polyline.setVisible(true);
				// With no polygon, the open path length goes to the handler. When a polygon exists
				// and polygon mode is on, the polygon is redrawn instead and the closed perimeter
				// is sent. The two conditions cannot both hold, so at most one message is sent.
				if (MainActivity.poly == null && msg != null) {
					b.putString("lunghezza", formDistance(perimetro(l, false)));
					msg.setData(b);
					MainActivity.drawPolylineHandler.sendMessage(msg);
				}
				if (MainActivity.poly != null && MainActivity.togglePoly) {
					MainActivity.poly.remove();
					MainActivity.poly = MainActivity.mMap.addPolygon(new PolygonOptions().addAll(l).strokeColor(Color.RED)
							.strokeWidth(5).fillColor(Color.argb(50, 0, 255, 0)).visible(true));
					MainActivity.poly.setVisible(false);
					MainActivity.poly.setVisible(true);
					float perimetro = perimetro(l, true);
					if (msg != null) {
						b.putString("perimetro", formDistance(perimetro));
						msg.setData(b);
						MainActivity.drawPolylineHandler.sendMessage(msg);
					}
				}
			}
		}
		// The marker is re-added with its snippet rewritten to the new position. A negative
		// ordinal appends it at the end; otherwise it goes back to its ordinal index, so mL order
		// keeps matching route order.
		mL.removeOverlay(draggedMark);
		marker.setSnippet(ord + "(" + marker.getPosition().latitude + "," + marker.getPosition().longitude + ")");
		int posOrd = Integer.parseInt(ord);
		if (posOrd < 0)
			mL.addOverlay(marker);
		else
			mL.addOverlay(posOrd, marker);
		MarkClickListener.saveMarks();
		MainActivity.smf.getView().invalidate();
		dragging = false;
		MainActivity.mMap.getUiSettings().setAllGesturesEnabled(true);
		if (recWasTrue)
			MainActivity.rec = true;
		if (aimWasTrue)
			MainActivity.aim = true;
		// The fence captured at drag start is posted again with its old radius and transition at
		// the marker's new position.
		if (dsg != null) {
			Message msg2 = MainActivity.drawPolylineHandler.obtainMessage();
			Bundle b = new Bundle();
			if (msg2 != null) {
				b.putFloat("fenceradius", dsg.getRadius());
				b.putInt("fencetrans", dsg.getTransitionType());
				b.putDouble("fencelat", marker.getPosition().latitude);
				b.putDouble("fencelong", marker.getPosition().longitude);
				msg2.setData(b);
				MainActivity.drawPolylineHandler.sendMessage(msg2);
				dsg = null;
			}
		}
	}

	/**
	 * Rimuove il marker dal percorso oppure lo aggiunge come nuovo vertice.
	 */
	private View.OnClickListener rimuoviAggiungi = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// showProfile=false is posted to the handler before the route is edited.
			Message msg = MainActivity.drawPolylineHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putBoolean("showProfile", false);
			msg.setData(b);
			MainActivity.drawPolylineHandler.sendMessage(msg);
			// The button adds the marker as a vertex when its position is not in l, and removes it
			// otherwise; a null l means no route has been built yet.
			if (l == null || !l.contains(mark.getPosition())) {
				MainActivity.numVertici++;
				// A first vertex only creates new options; no line is drawn until a second point
				// exists.
				if (MainActivity.numVertici == 1) {
					MainActivity.polylineOptions = new PolylineOptions().add(mark.getPosition());
					l = MainActivity.polylineOptions.getPoints();
				} else {
					// The current points are copied and the old line is removed before the line
					// that includes the new point is drawn.
					if (MainActivity.polyline != null) {
						l = MainActivity.polylineOptions.getPoints();
						MainActivity.polyline.remove();
					}
					MainActivity.polylineOptions = new PolylineOptions().addAll(l);
					MainActivity.polylineOptions.add(mark.getPosition());
					l = MainActivity.polylineOptions.getPoints();
					MainActivity.polylineOptions.color(Color.RED);
					MainActivity.polylineOptions.width(5);
					MainActivity.polyline = MainActivity.mMap.addPolyline(MainActivity.polylineOptions);
					MainActivity.polyline.setVisible(true);
					l = MainActivity.polylineOptions.getPoints();
					// Adding a vertex turns polygon mode off and deletes the polygon.
					if (MainActivity.togglePoly && MainActivity.poly != null) {
						MainActivity.poly.remove();
						MainActivity.poly = null;
						MainActivity.togglePoly = false;
					}
				}
				// The snippet ordinal becomes the new vertex index; for example, with numVertici
				// at 3 after the increment, "-1(45.1,9.2)" becomes "2(45.1,9.2)".
				int i = mark.getSnippet().indexOf('(');
				mark.setSnippet((MainActivity.numVertici - 1) + mark.getSnippet().substring(i));
				// The first vertex is swapped for a new marker with a green icon for the current
				// tipoMarker (0 is the default pin tinted green, 1 to 4 are drawables). The old
				// marker leaves both the map and mL, and the new one is stored at index 0 so it
				// stays first.
				if (MainActivity.numVertici == 1) {
					Marker newMarker = MainActivity.mMap.addMarker(new MarkerOptions().position(mark.getPosition())
							.title(mark.getTitle()).snippet(mark.getSnippet()).draggable(true));
					switch (MainActivity.tipoMarker) {
					case 0:
						newMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
						break;
					case 1:
						newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.tondino_green));
						break;
					case 2:
						newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.spillo_green));
						break;
					case 3:
						newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bandierina_green));
						break;
					case 4:
						newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.puntina_green));
						break;
					}
					mL.removeOverlay(mark);
					mark.remove();
					mL.addOverlay(0, newMarker);
				} else {
					// Any later vertex moves in mL to index numVertici-1, right after the vertices
					// before it.
					mL.removeOverlay(mark);
					mL.addOverlay(MainActivity.numVertici - 1, mark);
				}
				// A length is sent only when there are at least two vertices to measure.
				if (MainActivity.numVertici > 1) {
					msg = MainActivity.drawPolylineHandler.obtainMessage();
					b = new Bundle();
					if (msg != null) {
						b.putString("lunghezza", formDistance(perimetro(l, false)));
						msg.setData(b);
						MainActivity.drawPolylineHandler.sendMessage(msg);
					}
				}
				MarkClickListener.saveMarks();
			} else {
				MainActivity.numVertici--;
				// Removing the last vertex clears the points and takes the line off the map.
				if (MainActivity.numVertici == 0) {
					l.clear();
					if (MainActivity.polyline != null)
						MainActivity.polyline.remove();
				} else {
					l.remove(mark.getPosition());
					MainActivity.polylineOptions = null;
					MainActivity.polylineOptions = new PolylineOptions().addAll(l);
					if (MainActivity.polyline != null) {
						MainActivity.polyline.remove();
					}
					MainActivity.polylineOptions.color(Color.RED);
					MainActivity.polylineOptions.width(5);
					MainActivity.polyline = MainActivity.mMap.addPolyline(MainActivity.polylineOptions);
					MainActivity.polyline.setVisible(true);
					// In polygon mode the polygon survives only while more than two vertices
					// remain. It is redrawn and the label is set directly with perimeter and area;
					// otherwise the polygon is dropped and polygon mode is switched off.
					if (MainActivity.togglePoly) {
						if (MainActivity.numVertici > 2) {
							if (MainActivity.poly != null) {
								MainActivity.poly.remove();
								MainActivity.poly = null;
								l = MainActivity.polylineOptions.getPoints();
								MainActivity.poly = MainActivity.mMap
										.addPolygon(new PolygonOptions().addAll(l).strokeColor(Color.RED)
												.strokeWidth(5).fillColor(Color.argb(50, 0, 255, 0)).visible(true));
								MainActivity.poly.setVisible(true);
								float perimetro = perimetro(l, true);
								float area = area(l);
								MainActivity.lunghLabel.setText(context.getResources().getString(R.string.perimetro)
										+ " " + formDistance(perimetro) + "\n"
										+ context.getResources().getString(R.string.area) + " " + formArea(area));

							}
						} else if (MainActivity.poly != null) {
							MainActivity.poly.remove();
							MainActivity.poly = null;
							MainActivity.togglePoly = false;
						}
					}
				}
				int i = mark.getSnippet().indexOf('(');
				int posOrd = Integer.parseInt(mark.getSnippet().substring(0, i));
				// A removed first vertex is replaced by a marker with a red icon and ordinal -1;
				// for tipoMarker 0 no icon is set, so the map's default icon shows. In both
				// branches the marker is appended to mL, and riordina gives the vertices from
				// posOrd onwards ordinals equal to their index.
				if (posOrd == 0) {
					Marker newMarker = MainActivity.mMap.addMarker(new MarkerOptions().position(mark.getPosition())
							.title(mark.getTitle()).snippet((-1) + mark.getSnippet().substring(i)).draggable(true));
					switch (MainActivity.tipoMarker) {
					case 1:
						newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.tondino_red));
						break;
					case 2:
						newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.spillo_red));
						break;
					case 3:
						newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bandierina_red));
						break;
					case 4:
						newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.puntina_red));
						break;
					}
					mL.removeOverlay(mark);
					mark.remove();
					mL.addOverlay(newMarker);
					riordina(mL, posOrd);
				} else {
					mL.removeOverlay(mark);
					mark.setSnippet((-1) + mark.getSnippet().substring(i));
					mL.addOverlay(mark);
					riordina(mL, posOrd);
				}
				// If the start was removed and vertices remain, the new item 0 is replaced by a
				// green-icon copy so the route start stays marked.
				if (posOrd == 0 && MainActivity.numVertici > 0) {
					Marker m = mL.getItem(0);
					Marker newMarker = MainActivity.mMap.addMarker(new MarkerOptions().position(m.getPosition())
							.title(m.getTitle()).snippet(m.getSnippet()).draggable(true));
					switch (MainActivity.tipoMarker) {
					case 0:
						newMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
						break;
					case 1:
						newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.tondino_green));
						break;
					case 2:
						newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.spillo_green));
						break;
					case 3:
						newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bandierina_green));
						break;
					case 4:
						newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.puntina_green));
						break;
					}
					mL.removeItem(0);
					m.remove();
					mL.addOverlay(0, newMarker);
				}
				msg = MainActivity.drawPolylineHandler.obtainMessage();
				b = new Bundle();
				// In polygon mode the label has already been set above, so the length message is
				// sent only outside it.
				if (msg != null && !MainActivity.togglePoly) {
					b.putString("lunghezza", formDistance(perimetro(l, false)));
					msg.setData(b);
					MainActivity.drawPolylineHandler.sendMessage(msg);
				}
				MarkClickListener.saveMarks();
			}
			currentDialog.dismiss();
		}

	};

	/**
	 * Aggiunge il marker come nuovo vertice del percorso.
	 */
	protected static void trackMarker(Marker mark) {
		// Does the same as the add branch of rimuoviAggiungi, but is static and needs no open
		// dialog. mark must already be in mL with a snippet that contains '('.
		Message msg = MainActivity.drawPolylineHandler.obtainMessage();
		Bundle b = new Bundle();
		MainActivity.numVertici++;
		if (MainActivity.numVertici == 1) {
			MainActivity.polylineOptions = new PolylineOptions().add(mark.getPosition());
			l = MainActivity.polylineOptions.getPoints();
		} else {
			// When no line exists yet, the current options are extended in place instead of being
			// copied.
			if (MainActivity.polyline != null) {
				l = MainActivity.polylineOptions.getPoints();
				MainActivity.polyline.remove();
				MainActivity.polylineOptions = new PolylineOptions().addAll(l);
			}
			MainActivity.polylineOptions.add(mark.getPosition());
			l = MainActivity.polylineOptions.getPoints();
			MainActivity.polylineOptions.color(Color.RED);
			MainActivity.polylineOptions.width(5);
			MainActivity.polyline = MainActivity.mMap.addPolyline(MainActivity.polylineOptions);
			MainActivity.polyline.setVisible(true);
			l = MainActivity.polylineOptions.getPoints();
			if (MainActivity.togglePoly && MainActivity.poly != null) {
				MainActivity.poly.remove();
				MainActivity.poly = null;
				MainActivity.togglePoly = false;
			}
		}
		int i = mark.getSnippet().indexOf('(');
		mark.setSnippet((MainActivity.numVertici - 1) + mark.getSnippet().substring(i));
		if (MainActivity.numVertici == 1) {
			Marker newMarker = MainActivity.mMap.addMarker(new MarkerOptions().position(mark.getPosition())
					.title(mark.getTitle()).snippet(mark.getSnippet()).draggable(true));
			switch (MainActivity.tipoMarker) {
			case 0:
				newMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
				break;
			case 1:
				newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.tondino_green));
				break;
			case 2:
				newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.spillo_green));
				break;
			case 3:
				newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bandierina_green));
				break;
			case 4:
				newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.puntina_green));
				break;
			}
			mL.removeOverlay(mark);
			mark.remove();
			mL.addOverlay(0, newMarker);
		} else {
			mL.removeOverlay(mark);
			mL.addOverlay(MainActivity.numVertici - 1, mark);
		}
		if (MainActivity.numVertici > 1) {
			msg = MainActivity.drawPolylineHandler.obtainMessage();
			b = new Bundle();
			if (msg != null) {
				b.putString("lunghezza", formDistance(perimetro(l, false)));
				msg.setData(b);
				MainActivity.drawPolylineHandler.sendMessage(msg);
			}
		}
		MarkClickListener.saveMarks();
	}

	/**
	 * Avvia l'activity directionArrow che indica la direzione per raggiungere
	 * il marker.
	 */
	private View.OnClickListener arrow = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The arrow needs a known user location; without one a toast is shown instead.
			if (myLoc != null) {
				LatLng start = new LatLng(myLoc.getLatitude(), myLoc.getLongitude());
				showArrow(MarkClickListener.context, start, dest);
			} else {
				Toast.makeText(MarkClickListener.context, context.getResources().getString(R.string.locservmiss),
						Toast.LENGTH_LONG).show();
			}
		};
	};

	/**
	 * The arrow activity receives the start and destination coordinates as four double extras.
	 * showingArrow is set just before it starts, and nothing happens when d is null.
	 */
	protected void showArrow(Context c, LatLng s, LatLng d) {
		if (d != null) {
			try {
				MainActivity.showingArrow = true;
				Intent intent = new Intent(c, directionArrow.class);
				intent.putExtra("sLat", s.latitude);
				intent.putExtra("sLng", s.longitude);
				intent.putExtra("Lat", d.latitude);
				intent.putExtra("Lng", d.longitude);
				c.startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				anfe.printStackTrace();
			}
		}
	}

	/**
	 * Rinumera gli snippet dei marker a partire dall'indice indicato.
	 */
	protected void riordina(SavedMarks oL, int da) {
		// Assumes mL holds the route vertices at indices 0 to numVertici-1. Example: after vertex
		// 1 of 4 is removed, numVertici is 3; riordina(oL,1) rewrites the items now at 1 and 2
		// from "2(...)" and "3(...)" to "1(...)" and "2(...)". Markers after the route keep their
		// ordinals.
		for (int i = da; i < MainActivity.numVertici; i++) {
			String snp = oL.getItem(i).getSnippet();
			int j = snp.indexOf('(');
			oL.getItem(i).setSnippet(i + snp.substring(j));
		}
	}

	/**
	 * Scans the whole list and returns true if any request id equals id; an empty list gives
	 * false.
	 */
	private boolean checkAlreadyIn(List<Geofence> g, String id) {
		boolean res = false;
		for (Geofence gf : g) {
			if (gf.getRequestId().equals(id))
				res = true;
		}
		return res;
	}

	private View.OnClickListener getElev = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A new task is created for each tap, because an AsyncTask instance can be executed
			// only once.
			myAsyncTask = new GetElevationAsyncTask();
			myAsyncTask.execute(mark.getPosition());
		}
	};

	/**
	 * Reperisce in background l'elevazione del marker dal servizio Google
	 * Elevation e la mostra nel dialog.
	 */
	private class GetElevationAsyncTask extends AsyncTask<LatLng, Void, Double> {

		private ProgressBar rotCircle;

		@Override
		protected void onPreExecute() {

			// The spinner lives in the dialog that is open when the task starts.
			rotCircle = (ProgressBar) currentDialog.findViewById(R.id.attesaElev);
			rotCircle.setVisibility(View.VISIBLE);

		}

		@Override
		protected Double doInBackground(LatLng... params) {
			// -13000 is the sentinel that onPostExecute shows as "not available". It is returned
			// when the request or parsing fails, or when the JSON does not have the expected
			// shape.
			Double el = -13000d;
			Reader elevationReader = null;
			try {
				// Coordinates go into the query as the same 7-place strings that troncaCoord
				// produces for fence ids.
				String lat = troncaCoord(params[0].latitude, 7);
				String lng = troncaCoord(params[0].longitude, 7);
				URL webServiceURL = new URL("http://maps.googleapis.com/maps/api/elevation/json?locations=" + lat + "," + lng
						+ "&sensor=true");
				elevationReader = new InputStreamReader(webServiceURL.openStream());
				JsonReader elevationJsonReader = new JsonReader(elevationReader);
				// Only the first key of the top-level object and the first key of the first result
				// are checked; if either name differs, the sentinel stays. JSON with an unexpected
				// token type throws IllegalStateException, which also leaves the sentinel.
				elevationJsonReader.beginObject();
				if (elevationJsonReader.nextName().equals("results")) {
					elevationJsonReader.beginArray();
					elevationJsonReader.beginObject();
					if (elevationJsonReader.nextName().equals("elevation"))
						el = elevationJsonReader.nextDouble();
				}
				elevationJsonReader.close();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} finally {
				// The reader is closed in every case, and a failure to close is ignored.
				if (elevationReader != null) try { elevationReader.close(); } catch (IOException e) { }
			}
			return el;
		}

		@Override
		protected void onPostExecute(Double result) {
			// The result is truncated to whole metres before formatting; for example 123.8 becomes
			// 123 and, with um 0, shows as "123.0 m".
			TextView t = (TextView) currentDialog.findViewById(R.id.elevation);
			rotCircle.setVisibility(View.INVISIBLE);
			t.setVisibility(View.VISIBLE);
			if (result.doubleValue() == -13000d)
				t.setText("-->  " + context.getResources().getString(R.string.notavail));
			else
				t.setText("-->  " + formElev((int) result.floatValue()));
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Avvia il client di posta con il testo indicato nel corpo del messaggio.
	 */
	public void sendMail(String text) {
		// Opens a plain-text ACTION_SEND through a chooser; the subject and chooser title come
		// from the same string resource, and the showonmap text is appended to the body.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "recipientemail@website.com" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.gpssharing));
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				text + context.getResources().getString(R.string.showonmap));
		String appo = context.getResources().getString(R.string.gpssharing);
		context.startActivity(Intent.createChooser(emailIntent, appo));
	}

	private View.OnClickListener sendbyother = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The body reads the prefpos text followed by "( lat°N, lng°E)", using the hemisphere
			// formatters.
			String text = context.getResources().getString(R.string.prefpos) + "(" + visualizzaLat(mark.getPosition()) + ","
					+ visualizzaLng(mark.getPosition()) + ")" + "\n ";
			sendMail(text);
		}

	};

	private View.OnClickListener sendtextsms = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// SMSSender receives the readable coordinates in text1, the showonmap text in text2
			// and the raw coordinates; senddatasms sends only the raw coordinates.
			String text1 = context.getResources().getString(R.string.prefpos) + "(" + visualizzaLat(mark.getPosition()) + ","
					+ visualizzaLng(mark.getPosition()) + ")";
			String text2 = context.getResources().getString(R.string.showonmap);
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(context, SMSSender.class));
			intent.putExtra("text1", text1);
			intent.putExtra("text2", text2);
			intent.putExtra("Latitude", mark.getPosition().latitude);
			intent.putExtra("Longitude", mark.getPosition().longitude);
			context.startActivity(intent);
		}

	};

	private View.OnClickListener infodatasms = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The info dialog cannot be cancelled; only its OK button closes it.
			AlertDialog.Builder infoDSMS = new AlertDialog.Builder(context);
			View infoDSMSlayout = View.inflate(context, R.layout.infodsms, null);
			infoDSMS.setView(infoDSMSlayout);
			infoDSMS.setTitle(context.getResources().getString(R.string.infodsms));
			infoDSMS.setCancelable(false);
			infoDSMS.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});
			infoDSMS.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			infoDSMS.show();
		}
	};

	private View.OnClickListener senddatasms = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(context, SMSSender.class));
			intent.putExtra("Latitude", mark.getPosition().latitude);
			intent.putExtra("Longitude", mark.getPosition().longitude);
			context.startActivity(intent);
		}

	};

	/**
	 * Mostra a schermo i pulsanti per la condivisione della posizione.
	 */
	private View.OnClickListener shareLoc = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Asks the user to choose a sharing method and wires its four buttons to the listeners
			// above; Back only closes this prompt.
			AlertDialog.Builder prompt = new AlertDialog.Builder(context);
			View layout = View.inflate(context, R.layout.shareloc, null);
			prompt.setView(layout);
			prompt.setTitle(context.getResources().getString(R.string.shareloc));
			prompt.setMessage(context.getResources().getString(R.string.sharingmethod));
			prompt.setCancelable(false);
			ImageButton datasms = (ImageButton) layout.findViewById(R.id.datasms);
			datasms.setOnClickListener(senddatasms);
			ImageButton idatasms = (ImageButton) layout.findViewById(R.id.infodatasms);
			idatasms.setOnClickListener(infodatasms);
			Button textsms = (Button) layout.findViewById(R.id.textsms);
			textsms.setOnClickListener(sendtextsms);
			Button byother = (Button) layout.findViewById(R.id.byother);
			byother.setOnClickListener(sendbyother);
			prompt.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			prompt.show();
		}
	};

	/**
	 * Attribuzione di un titolo al marker.
	 */
	private View.OnClickListener addTitle = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The parent of the clicked title button is the marker dialog's layout. Its textView1
			// is updated right away so the open dialog shows the new title, and the marks are then
			// saved.
			final View layout = (View) v.getParent();
			AlertDialog.Builder prompt = new AlertDialog.Builder(context);
			prompt.setTitle(context.getResources().getString(R.string.salvaPos));
			prompt.setMessage(context.getResources().getString(R.string.descr));
			prompt.setCancelable(false);
			final EditText input1 = new EditText(context);
			prompt.setView(input1);
			prompt.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					String Title = input1.getText().toString();
					mark.setTitle(Title);
					TextView t = (TextView) layout.findViewById(R.id.textView1);
					t.setText("\"" + Title + "\"");
					saveMarks();
				}
			});
			prompt.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			prompt.show();
		}
	};

	private View.OnClickListener miBack = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			currentDialog.dismiss();
		}
	};

	private View.OnClickListener rimuoviPos = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Asks for confirmation before deleting the marker from the map, the route and the
			// saved file.
			AlertDialog.Builder prompt = new AlertDialog.Builder(context);
			prompt.setTitle(context.getResources().getString(R.string.removemarkertit));
			prompt.setMessage(context.getResources().getString(R.string.removemarker));
			prompt.setCancelable(false);
			prompt.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					// A fence at the marker's position is removed first, using the "remfenceRP"
					// key rather than "remfence".
					String fenceid = troncaCoord(mark.getPosition().latitude, 7) + "_"
							+ troncaCoord(mark.getPosition().longitude, 7);
					if (MainActivity.geofenceList.checkAlreadyIn(fenceid)) {
						rimuoviFenceRP(mark.getPosition());
					}
					String snp = mark.getSnippet();
					int i = snp.indexOf('(');
					int ordPos = Integer.parseInt(snp.substring(0, i));
					// Only markers with ordinal 0 or more are route vertices, so only they change
					// the route.
					if (ordPos > -1) {
						Message msg = MainActivity.drawPolylineHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putBoolean("showProfile", false);
						msg.setData(b);
						MainActivity.drawPolylineHandler.sendMessage(msg);
						MainActivity.numVertici--;
						if (MainActivity.numVertici == 0) {
							l.clear();
							MainActivity.polylineOptions = null;
							if (MainActivity.polyline != null) {
								MainActivity.polyline.remove();
							}
						} else {
							l.remove(mark.getPosition());
							// When the start vertex is removed, item 1 (the next vertex) is
							// replaced by a green-icon copy at index 1; once mark leaves mL, that
							// copy becomes item 0.
							if (ordPos == 0) {
								Marker m = mL.getItem(1);
								Marker newMarker = MainActivity.mMap.addMarker(new MarkerOptions().position(m.getPosition())
										.title(m.getTitle()).snippet(m.getSnippet()).draggable(true));
								switch (MainActivity.tipoMarker) {
								case 0:
									newMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
									break;
								case 1:
									newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.tondino_green));
									break;
								case 2:
									newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.spillo_green));
									break;
								case 3:
									newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.bandierina_green));
									break;
								case 4:
									newMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.puntina_green));
									break;
								}
								mL.removeOverlay(m);
								mL.addOverlay(1, newMarker);
								m.remove();
							}
							MainActivity.polylineOptions = null;
							MainActivity.polylineOptions = new PolylineOptions().addAll(l);
							if (MainActivity.polyline != null) {
								MainActivity.polyline.remove();
							}
							MainActivity.polylineOptions.color(Color.RED);
							MainActivity.polylineOptions.width(5);
							MainActivity.polyline = MainActivity.mMap.addPolyline(MainActivity.polylineOptions);
							MainActivity.polyline.setVisible(true);
							if (MainActivity.togglePoly) {
								if (MainActivity.numVertici > 2) {
									if (MainActivity.poly != null) {
										MainActivity.poly.remove();
										MainActivity.poly = null;
										l = MainActivity.polylineOptions.getPoints();
										MainActivity.poly = MainActivity.mMap
												.addPolygon(new PolygonOptions().addAll(l).strokeColor(Color.RED)
														.strokeWidth(5).fillColor(Color.argb(50, 0, 255, 0)).visible(true));
										MainActivity.poly.setVisible(true);
										float perimetro = perimetro(l, true);
										float area = area(l);
										MainActivity.lunghLabel.setText(context.getResources().getString(R.string.perimetro)
												+ " " + formDistance(perimetro) + "\n"
												+ context.getResources().getString(R.string.area) + " " + formArea(area));

									}
								} else if (MainActivity.poly != null) {
									MainActivity.poly.remove();
									MainActivity.poly = null;
									MainActivity.togglePoly = false;
								}
							}
							Message msg1 = MainActivity.drawPolylineHandler.obtainMessage();
							Bundle b1 = new Bundle();
							if (msg1 != null && !MainActivity.togglePoly) {
								b1.putString("lunghezza", formDistance(perimetro(l, false)));
								msg1.setData(b1);
								MainActivity.drawPolylineHandler.sendMessage(msg1);
							}
							mL.removeOverlay(mark);
							mark.remove();
							// Renumbers the vertices from ordPos onwards in the same way as
							// riordina.
							for (i = ordPos; i < MainActivity.numVertici; i++) {
								snp = mL.getItem(i).getSnippet();
								int j = snp.indexOf('(');
								mL.getItem(i).setSnippet(i + snp.substring(j));
							}
						}
					}
					// The marker is removed from the list and the map, the marks are saved and the
					// dialog closes, whether or not the marker was on the route.
					mL.removeOverlay(mark);
					mark.remove();
					MarkClickListener.saveMarks();
					currentDialog.dismiss();
				}
			});
			prompt.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			prompt.show();
		}
	};

	private View.OnClickListener nofence = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Removing a fence requires a connected location client, an enabled GPS or network
			// provider and a last location; otherwise a failure toast is shown.
			if (MainActivity.mLocationClient != null && MainActivity.mLocationClient.isConnected() && isGpsEnabled(context)
					&& MainActivity.mLocationClient.getLastLocation() != null) {
				AlertDialog.Builder prompt = new AlertDialog.Builder(context);
				prompt.setTitle(R.string.remfen);
				prompt.setMessage(R.string.realremfen);
				prompt.setCancelable(false);
				prompt.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						rimuoviFence(mark.getPosition());
					}
				});
				prompt.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				prompt.show();

			} else {
				Toast.makeText(context, context.getResources().getString(R.string.add_geofences_result_failure), Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	private View.OnClickListener fence = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (MainActivity.mLocationClient != null && MainActivity.mLocationClient.isConnected()) {
				if (isGpsEnabled(context)) {
					// currFenceId is set before the dialog opens, so it refers to this marker even
					// if the dialog is cancelled.
					MainActivity.currFenceId = troncaCoord(mark.getPosition().latitude, 7) + "_"
							+ troncaCoord(mark.getPosition().longitude, 7);
					AlertDialog.Builder prompt = new AlertDialog.Builder(context);
					View layout = View.inflate(context, R.layout.fence, null);
					prompt.setView(layout);
					prompt.setTitle(context.getResources().getString(R.string.fencecreation));
					final EditText radius = (EditText) layout.findViewById(R.id.fenceradiusvalue);
					final TextView unit = (TextView) layout.findViewById(R.id.unita);
					final RadioGroup unitgroup = (RadioGroup) layout.findViewById(R.id.unitagroup);
					// The unit choice is shown only when um is 3. It starts on nautical miles when
					// Intum is 3 and on yards otherwise, but the conversion below reads Intum, not
					// the radio selection.
					if (MainActivity.um == 3) {
						unit.setVisibility(View.VISIBLE);
						unitgroup.setVisibility(View.VISIBLE);
					}
					unitgroup.check(MainActivity.Intum == 3 ? R.id.nmiles : R.id.yards);
					prompt.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							String str = radius.getText().toString();
							try {
								// The radius is converted to metres. um 1 and 2 are yards (100 yd
								// gives 91.44 m); um 3 uses yards or nautical miles according to
								// Intum (0.5 nm gives 926 m); um 0 stays in metres.
								float disp = Float.parseFloat(str);
								switch (MainActivity.um) {
								case 1:
								case 2:
									disp = disp * 0.9144f;// in metri
									break;
								case 3:
									switch (MainActivity.Intum) {
									case 1:
									case 2:
										disp = disp * 0.9144f;
										break;
									case 3:
										disp = disp * 1852f;
										break;
									}
									break;
								}
								// Radii under one metre, and input that does not parse, give the
								// fence error toast.
								if (disp >= 1) {
									boolean go = true;
									// A fence cannot be added while a deletion of a fence with the
									// same id is still pending.
									if (!MainActivity.mGeofencesToDelete.isEmpty()) {
										String id = troncaCoord(mark.getPosition().latitude, 7) + "_"
												+ troncaCoord(mark.getPosition().longitude, 7);
										for (Geofence g : MainActivity.mGeofencesToDelete) {
											if (g.getRequestId().equals(id))
												go = false;
										}
									}
									if (go) {
										// Once a fence is requested, the marker can no longer be
										// dragged and the dialog's fence button is disabled.
										mark.setDraggable(false);
										Message msg = MainActivity.drawPolylineHandler.obtainMessage();
										Bundle b = new Bundle();
										if (msg != null) {
											b.putFloat("fenceradius", disp);
											b.putInt("fencetrans", 0);
											b.putDouble("fencelat", mark.getPosition().latitude);
											b.putDouble("fencelong", mark.getPosition().longitude);
											msg.setData(b);
											MainActivity.drawPolylineHandler.sendMessage(msg);
										}
										ImageButton rF = (ImageButton) currentDialog.findViewById(R.id.fence);
										if (rF != null)
											rF.setEnabled(false);
									} else {
										Toast.makeText(
												context,
												"Fence cannot be added, " + "\n"
														+ "there is a pending fence elimination on this position",
												Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(context, context.getResources().getString(R.string.fenceerror),
											Toast.LENGTH_LONG).show();
								}
							} catch (NumberFormatException e) {
								e.printStackTrace();
								Toast.makeText(context, context.getResources().getString(R.string.fenceerror), Toast.LENGTH_LONG)
										.show();
							}

						}
					});
					prompt.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					prompt.show();
				} else {
					Toast.makeText(context, context.getResources().getString(R.string.add_geofences_result_failure),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Mostra a schermo la distanza dalla posizione corrente e, qualora siano
	 * disponibili, le distanze e l'angolo fra il marker, la posizione
	 * successiva e quella precedente nel percorso.
	 */
	private View.OnClickListener markerMeasures = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The button that opened the measures hides itself.
			ImageButton M = (ImageButton) currentDialog.findViewById(R.id.moreInfo);
			M.setVisibility(View.INVISIBLE);
			TextView L1 = (TextView) currentDialog.findViewById(R.id.succ);
			// Each distance is written only when its neighbour exists (value above -1).
			if (alphaDist > -1)
				L1.setText(formDistance(alphaDist));
			TextView L2 = (TextView) currentDialog.findViewById(R.id.prev);
			if (betaDist > -1)
				L2.setText(formDistance(betaDist));
			TextView angle = (TextView) currentDialog.findViewById(R.id.angle);
			if (alphaDist > -1 && betaDist > -1) {
				// Both bearings are rotated by 270 degrees (minus 90 modulo 360) before alphaTo;
				// north (0) becomes 270 and east (90) becomes 0.
				float a = (alpha + 270) % 360;
				float b = (beta + 270) % 360;
				float gradi = MarkerMeasuresView.alphaTo(a, b, MainActivity.isPoligonoOrario());
				// With no polygon the smaller of the two angles between the segments is shown; for
				// example 250 becomes 110.
				if (gradi > 180 && MainActivity.poly == null) {
					gradi = 360 - gradi;
				}
				// Degrees are converted to radians, so 90 degrees shows as about 1.5708 rad.
				float rad = (float) (Math.PI * (gradi / 180f));
				angle.setText(gradi + "\u00B0" + " / " + rad + " rad");
			}
			MMView = (MarkerMeasuresView) currentDialog.findViewById(R.id.markerMeasures);
			MMView.setVisibility(View.VISIBLE);
			MMView.clear();
			MMView.drawMarker(alpha, beta, alphaDist, betaDist, gamma, yourDist);
		}
	};

	/**
	 * Mostra il dialog con le informazioni sul marker cliccato; se il marker fa
	 * parte del percorso calcola distanze e direzioni verso i vertici
	 * adiacenti.
	 */
	@Override
	public boolean onMarkerClick(Marker m) {
		// Neighbour bearings and distances are reset to -1 so that values from a previous click
		// are not shown.
		alphaDist = -1;
		betaDist = -1;
		alpha = -1;
		beta = -1;
		mark = m;
		// A new dialog is built for each click; it closes neither on back nor on an outside touch,
		// only through its buttons.
		currentDialog = new Dialog(context);
		currentDialog.setContentView(R.layout.marker_info);
		currentDialog.setTitle(context.getResources().getString(R.string.markerInfo));
		currentDialog.setCancelable(false);
		currentDialog.setCanceledOnTouchOutside(false);
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> lp = locationManager.getProviders(true);
		// With no enabled provider, or only the passive one, no distance from the user is
		// computed.
		if (lp.size() == 0 || (lp.size() == 1 && lp.get(0).equals(LocationManager.PASSIVE_PROVIDER)))
			myLoc = null;
		else {
			if (MainActivity.mLocationClient != null && MainActivity.mLocationClient.isConnected())
				myLoc = MainActivity.mLocationClient.getLastLocation();
			else
				myLoc = null;
		}
		dest = mark.getPosition();
		destLoc = new Location("reverseGeocoded");
		destLoc.setLatitude(dest.latitude);
		destLoc.setLongitude(dest.longitude);
		destLoc.setAccuracy(3333f);
		destLoc.setBearing(0f);

		// The address is resolved in the background and replaces the dialog title when it arrives,
		// if it is found.
		getAddress(destLoc);

		TextView t = (TextView) currentDialog.findViewById(R.id.textView1);
		TextView tLat = (TextView) currentDialog.findViewById(R.id.coordLat);
		TextView tLng = (TextView) currentDialog.findViewById(R.id.coordLong);
		TextView dist = (TextView) currentDialog.findViewById(R.id.distance);
		if (myLoc != null)
			dist.setEnabled(true);
		else
			dist.setEnabled(false);

		t.setText(" \"" + mark.getTitle() + "\"");
		tLat.setText("Lat:" + visualizzaLat(mark.getPosition()));
		tLng.setText("Lng:" + visualizzaLng(mark.getPosition()));
		if (myLoc != null) {
			// bearingTo returns -180 to 180 degrees; negative values are shifted into 0 to 360, so
			// -90 becomes 270.
			float distance = myLoc.distanceTo(destLoc);
			yourDist = distance;
			dist.setText(context.getResources().getString(R.string.distante) + " " + formDistance(distance));
			float direction = myLoc.bearingTo(destLoc);
			if (direction < 0)
				direction = direction + 360;
			gamma = direction;
		}
		ImageButton gE = (ImageButton) currentDialog.findViewById(R.id.getElv);
		gE.setOnClickListener(getElev);
		ImageButton aw = (ImageButton) currentDialog.findViewById(R.id.arrow);
		aw.setOnClickListener(arrow);
		ImageButton rP = (ImageButton) currentDialog.findViewById(R.id.rimuoviPosizione);
		rP.setOnClickListener(rimuoviPos);
		ImageButton rA = (ImageButton) currentDialog.findViewById(R.id.rimAgg);

		ImageButton rS = (ImageButton) currentDialog.findViewById(R.id.share);
		rS.setOnClickListener(shareLoc);

		Button rT = (Button) currentDialog.findViewById(R.id.title);
		rT.setOnClickListener(addTitle);

		ImageButton rF = (ImageButton) currentDialog.findViewById(R.id.fence);
		Button miB = (Button) currentDialog.findViewById(R.id.miBack);
		miB.setOnClickListener(miBack);
		// The fence button has three states. A registered fence at this id gets the remove icon
		// and the nofence listener; no fence in mCurrentGeofences gets the fence creation
		// listener; any other case disables the button.
		String fenceid = troncaCoord(mark.getPosition().latitude, 7) + "_" + troncaCoord(mark.getPosition().longitude, 7);
		if (MainActivity.geofenceList.checkAlreadyIn(fenceid) && MainActivity.geofenceList.getItemS(fenceid).getIsRegistered()) {
			rF.setImageDrawable(context.getResources().getDrawable(R.drawable.nofenceicon));
			rF.setOnClickListener(nofence);
		} else if (!checkAlreadyIn(MainActivity.mCurrentGeofences, fenceid)) {
			rF.setOnClickListener(fence);
		} else
			rF.setEnabled(false);

		ImageButton mM = (ImageButton) currentDialog.findViewById(R.id.moreInfo);
		mM.setOnClickListener(markerMeasures);

		// l is refreshed from the current route options whenever vertices exist.
		if (MainActivity.numVertici != 0)
			l = MainActivity.polylineOptions.getPoints();
		if (l != null && l.contains(mark.getPosition())) {
			// Neighbours wrap around the route, but the wrapped one is used only when a polygon
			// exists. Example: for route [A,B,C] with no polygon, tapping A gives alpha toward B
			// and no beta; with a polygon, beta points toward C.
			int pos = l.indexOf(mark.getPosition());
			LatLng prec, succ;
			if (pos == 0)
				prec = l.get(l.size() - 1);
			else
				prec = l.get(pos - 1);
			if (pos == (l.size() - 1))
				succ = l.get(0);
			else
				succ = l.get(pos + 1);
			Location precLoc = new Location("reverseGeocoded");
			precLoc.setLatitude(prec.latitude);
			precLoc.setLongitude(prec.longitude);
			precLoc.setAccuracy(3333f);
			precLoc.setBearing(0f);
			Location succLoc = new Location("reverseGeocoded");
			succLoc.setLatitude(succ.latitude);
			succLoc.setLongitude(succ.longitude);
			succLoc.setAccuracy(3333f);
			succLoc.setBearing(0f);
			if (MainActivity.poly != null || pos != (l.size() - 1)) {
				float bearing = destLoc.bearingTo(succLoc);
				alphaDist = destLoc.distanceTo(succLoc);
				if (bearing < 0)
					bearing = bearing + 360;
				alpha = bearing;
			}
			if (MainActivity.poly != null || pos != 0) {
				float bearing = destLoc.bearingTo(precLoc);
				betaDist = destLoc.distanceTo(precLoc);
				if (bearing < 0)
					bearing = bearing + 360;
				beta = bearing;
			}
		} else if (MainActivity.numVertici == 0) {
			rA.setImageDrawable(context.getResources().getDrawable(R.drawable.start_marker));
		} else {
			rA.setImageDrawable(context.getResources().getDrawable(R.drawable.marker_line));
		}
		String snp = mark.getSnippet();
		int indice = snp.indexOf('(');
		int ordinePos = Integer.parseInt(snp.substring(0, indice));
		// Ordinal -2 hides the add/remove button; every other ordinal gets rimuoviAggiungi.
		if (ordinePos == -2) {
			rA.setVisibility(View.INVISIBLE);
		} else
			rA.setOnClickListener(rimuoviAggiungi);

		currentDialog.show();

		// Returning true consumes the click, so the map does not run its default marker behaviour.
		return true;
	}

	/**
	 * Marks the fence at l as unregistered, disables the dialog's fence button and posts
	 * "remfence"; getItemS must find the id.
	 */
	private void rimuoviFence(LatLng l) {
		String fenceid = troncaCoord(l.latitude, 7) + "_" + troncaCoord(l.longitude, 7);
		ImageButton rF = (ImageButton) currentDialog.findViewById(R.id.fence);
		if (rF != null)
			rF.setEnabled(false);
		MainActivity.geofenceList.getItemS(fenceid).setIsRegistered(false);
		Message msg = MainActivity.drawPolylineHandler.obtainMessage();
		Bundle b = new Bundle();
		if (msg != null) {
			b.putString("remfence", fenceid);
			msg.setData(b);
			MainActivity.drawPolylineHandler.sendMessage(msg);
		}
	}

	/**
	 * Same as rimuoviFence(LatLng), but posts the "remfenceRP" key that rimuoviPos uses.
	 */
	private void rimuoviFenceRP(LatLng l) {
		String fenceid = troncaCoord(l.latitude, 7) + "_" + troncaCoord(l.longitude, 7);
		ImageButton rF = (ImageButton) currentDialog.findViewById(R.id.fence);
		if (rF != null)
			rF.setEnabled(false);
		MainActivity.geofenceList.getItemS(fenceid).setIsRegistered(false);
		Message msg = MainActivity.drawPolylineHandler.obtainMessage();
		Bundle b = new Bundle();
		if (msg != null) {
			b.putString("remfenceRP", fenceid);
			msg.setData(b);
			MainActivity.drawPolylineHandler.sendMessage(msg);
		}
	}

	/**
	 * Posts "remfence" for an id that is already known, without changing its registered flag.
	 */
	private void rimuoviFence(String fenceid) {
		ImageButton rF = (ImageButton) currentDialog.findViewById(R.id.fence);
		if (rF != null)
			rF.setEnabled(false);
		Message msg = MainActivity.drawPolylineHandler.obtainMessage();
		Bundle b = new Bundle();
		if (msg != null) {
			b.putString("remfence", fenceid);
			msg.setData(b);
			MainActivity.drawPolylineHandler.sendMessage(msg);
		}
	}

	/**
	 * Returns true when the GPS or the network provider is enabled.
	 */
	public boolean isGpsEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> accessibleProviders = locationManager.getProviders(true);
		return accessibleProviders != null
				&& (accessibleProviders.contains(LocationManager.GPS_PROVIDER) || accessibleProviders
						.contains(LocationManager.NETWORK_PROVIDER));
	}

	/**
	 * Calcola la lunghezza del percorso o, se isPer, il perimetro includendo
	 * il segmento che collega l'ultimo punto col primo.
	 */
	protected static float perimetro(List<LatLng> punti, boolean isPer) {
		// Adds the distances between consecutive points and, when isPer is set, the closing
		// segment from the last point back to the first. Example: sides AB=3, BC=4 and CA=5 give 7
		// as a path and 12 as a perimeter; an empty list gives 0.
		float perimetro = 0;
		LatLng pA = null;
		LatLng fA = null;
		LatLng pB = null;
		if (!punti.isEmpty()) {
			pA = punti.get(0);
			fA = punti.get(0);
			for (int i = 1; i < punti.size(); i++) {
				pB = punti.get(i);
				perimetro = perimetro + distanza(pA, pB);
				pA = pB;
			}
			if (isPer)
				perimetro = perimetro + distanza(pB, fA);
		}
		return perimetro;
	}

	/**
	 * Calcolatrice di aree
	 */
	protected static float area(List<LatLng> punti) {
		// Uses the shoelace formula on points projected to metres from a southwest origin. The
		// origin is the smallest longitude and latitude among the first numVertici points, so
		// punti must hold at least that many. The start values 181 and 91 exceed any valid
		// coordinate, so the first point always replaces them.
		float area = 0;
		double x0 = 181d;
		double y0 = 91d;
		double xF, yF;
		LatLng origine = null;
		for (int j = 0; j < MainActivity.numVertici; j++) {
			if (punti.get(j).longitude < x0)
				x0 = punti.get(j).longitude;
			if (punti.get(j).latitude < y0)
				y0 = punti.get(j).latitude;
		}
		origine = new LatLng(y0, x0);

		// Each term is x(i-1)*y(i) - x(i)*y(i-1), and the last term wraps to point 0. Example:
		// corners (0,0),(100,0),(100,100),(0,100) give 0+10000+10000+0; halved, that is 10000 m².
		for (int i = 1; i <= MainActivity.numVertici; i++) {
			if (i == MainActivity.numVertici) {
				xF = punti.get(0).longitude;
				yF = punti.get(0).latitude;
			} else {
				xF = punti.get(i).longitude;
				yF = punti.get(i).latitude;
			}
			area += proietta(origine, punti.get(i - 1).longitude, true) * proietta(origine, yF, false)
					- proietta(origine, xF, true) * proietta(origine, punti.get(i - 1).latitude, false);
		}
		area /= 2f;
		area = Math.abs(area);
		return area;
	}

	/**
	 * Measures v along the origin's parallel (x) or meridian (y) as a distance in metres from the
	 * origin. The result is never negative, which is why the origin must be the minimum corner.
	 */
	protected static float proietta(LatLng or, double v, boolean x) {
		LatLng pB;
		if (x)
			pB = new LatLng(or.latitude, v);
		else
			pB = new LatLng(v, or.longitude);
		return distanza(or, pB);
	}

	/**
	 * Calcola la distanza fra i due punti specificati.
	 */
	protected static float distanza(LatLng a, LatLng b) {
		// Returns the distanceTo result in metres between the two coordinates.
		Location locA = new Location("reverseGeocoded");
		locA.setLatitude(a.latitude);
		locA.setLongitude(a.longitude);
		locA.setAccuracy(3333f);
		locA.setBearing(333f);
		Location locB = new Location("reverseGeocoded");
		locB.setLatitude(b.latitude);
		locB.setLongitude(b.longitude);
		locB.setAccuracy(3333f);
		locB.setBearing(333f);
		return locA.distanceTo(locB);
	}

	/**
	 * Adds 3D segment lengths along l from point 0 up to step indice, combining each ground
	 * distance with the elevation difference from altValues. Example: 30 m on the ground with a 40
	 * m climb counts as 50 m. A step equal to l.size() closes the loop back to point 0, using the
	 * elevation difference between the first and last values.
	 */
	protected static float distMult(int indice, ArrayList<Double> altValues) {
		double ris = 0d;
		LatLng pA = null;
		LatLng pB = null;
		LatLng fA = null;
		List<LatLng> lista = l;
		if (!lista.isEmpty() && (indice <= lista.size())) {
			pA = lista.get(0);
			fA = lista.get(0);
			for (int i = 1; i <= indice; i++) {
				if (i == lista.size()) {
					double deltaElev1 = Math.abs(altValues.get(0) - altValues.get(i - 1));
					ris = ris + Math.sqrt(Math.pow(distanza(pA, fA), 2) + Math.pow(deltaElev1, 2));
				} else {
					pB = lista.get(i);
					double deltaElev2 = Math.abs(altValues.get(i) - altValues.get(i - 1));
					ris = ris + Math.sqrt(Math.pow(distanza(pA, pB), 2) + Math.pow(deltaElev2, 2));
					pA = pB;
				}
			}
		}
		return (float) ris;
	}

	/**
	 * Picks the unit from um: 0 is metres under 1000 and km above, 1 and 2 are yards under 1760 yd
	 * and statute or U.S. miles above, 3 is nautical miles. Any other um gives "". Example: um 0
	 * with 2345.678 gives "2.345 km", because troncaDouble(…,4) keeps three decimals.
	 */
	public static String formDistance(float m) {
		String s = "";
		switch (MainActivity.um) {
		case 0:
			if (m < 1000) {
				s = troncaDouble(m, 0) + " m";
			} else {
				s = troncaDouble((m / 1000d), 4) + " km";
			}
			break;
		case 1:
			double yd = m * 1.09361d;
			if (yd < 1760d) {
				s = troncaDouble(yd, 0) + " yd";
			} else {
				s = troncaDouble(m / (1609344d / 1000d), 4) + " mi";
			}
			break;
		case 2:
			yd = m * 1.09361d;
			if (yd < 1760d) {
				s = troncaDouble(yd, 0) + " yd";
			} else {
				s = troncaDouble(m / (1609347219d / 1000000d), 4) + " U.S. mi";
			}
			break;
		case 3:
			s = troncaDouble((m / 1852d), 4) + " nm";
			break;
		}

		return s;
	}

	/**
	 * um 1 and 2 give feet, um 0 gives metres, and any other um gives both.
	 */
	public static String formElev(float m) {
		String s;
		switch (MainActivity.um) {
		case 0:
			s = troncaDouble(m, 2) + " m";
			break;
		case 1:
			s = troncaDouble(m / 0.3048d, 2) + " ft";
			break;
		case 2:
			s = troncaDouble(m / 0.3048d, 2) + " ft";
			break;
		default:
			s = troncaDouble(m, 1) + " m / " + troncaDouble(m / 0.3048d, 2) + " ft";
			break;
		}
		return s;
	}

	/**
	 * um 0 steps from m² to hectares at 10000 and to km² at 1000000. um 1 and 2 switch to square
	 * miles at 3097600 yd² (1760 squared). um 3 divides by 1852 squared to get square nautical
	 * miles; any other um gives "".
	 */
	public static String formArea(float m) {
		String s = "";
		double sqyd;
		switch (MainActivity.um) {
		case 0:
			if (m < 10000)
				s = troncaDouble(m, 0) + " m" + Character.toString('\u00B2');
			else if (m < 1000000)
				s = troncaDouble((m / 10000d), 4) + " ha";
			else
				s = troncaDouble((m / 1e6d), 4) + " km" + Character.toString('\u00B2');
			break;
		case 1:
			sqyd = m * 1.196d;
			if (sqyd < 3097600)
				s = troncaDouble(sqyd, 0) + " yd" + Character.toString('\u00B2');
			else
				s = troncaDouble((sqyd / 3097600d), 4) + " mi" + Character.toString('\u00B2');
			break;
		case 2:
			sqyd = m * 1.196d;
			if (sqyd < 3097600)
				s = troncaDouble(sqyd, 4) + " yd" + Character.toString('\u00B2');
			else
				s = troncaDouble((m * 3.86100684e-07d), 4) + " U.S. mi" + Character.toString('\u00B2');
			break;
		case 3:
			s = troncaDouble((m / 3429904d), 4) + " nm" + Character.toString('\u00B2');
			break;
		}
		return s;
	}

	/**
	 * Formatta il valore con la parte intera e dec cifre decimali troncate.
	 */
	public static String formDec(float val, int dec) {
		// Builds integer part "." decimal digits, padding the digits with leading zeros. Example:
		// 2.0625 with dec 3 gives front 2 and back 2062 % 1000 = 62, padded to "062", so "2.062".
		// Negative values take their digits from the absolute value.
		int factor = (int) Math.pow(10d, dec);
		int front = (int) val;
		int back = (int) Math.abs(factor * val) % factor;
		String s = String.valueOf(front);
		StringBuilder backS = new StringBuilder(String.valueOf(back));
		// le cifre decimali mantengono gli zeri iniziali
		while (backS.length() < dec)
			backS.insert(0, '0');
		return s + "." + backS;
	}

	/**
	 * Avvia la risoluzione dell'indirizzo della posizione indicata, se il
	 * Geocoder è disponibile.
	 */
	public void getAddress(Location mLocxaddr) {
		// Resolution runs only from API level 9 (Gingerbread) upwards and only when a Geocoder
		// backend is present; otherwise the title stays unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent()) {
			new GetAddressTask(context).execute(mLocxaddr);
		}
	}

	/**
	 * Reperisce l'indirizzo dalle coordinate del marker per usarlo come titolo
	 * del dialog con le informazioni sul marker.
	 */
	private class GetAddressTask extends AsyncTask<Location, Void, String> {

		Context mContext;

		public GetAddressTask(Context context) {
			super();
			mContext = context;
		}

		/**
		 * Restituisce l'indirizzo in linea del marker in locale, formattato per
		 * il dialog marker_info, altrimenti "null".
		 */
		@Override
		protected String doInBackground(Location... params) {
			// Any failure or empty result returns the literal string "null", which onPostExecute
			// checks for.
			Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
			Location loc = params[0];
			List<Address> addresses = null;
			try {
				addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			} catch (IOException e1) {
				e1.printStackTrace();
				return "null";
			} catch (IllegalArgumentException e2) {
				e2.printStackTrace();
				return "null";
			}
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				// The first address line is used whenever there is one (max line index 0 or more).
				// Missing parts leave their slot blank, as in ", Locality, Country".
				String addressText = String
						.format("%s, %s, %s",
								address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null
										? address.getAddressLine(0) : "",
								address.getLocality() == null ? "" : address.getLocality(),
								address.getCountryName() == null ? "" : address.getCountryName());
				return addressText;
			} else {
				return "null";
			}
		}

		/**
		 * Mostra l'indirizzo in linea del marker come titolo del dialog se la
		 * risoluzione ha avuto esito positivo.
		 */
		@Override
		protected void onPostExecute(String address) {

			// The title is changed only for a real address, on the dialog that is current when the
			// task finishes.
			if (!address.equals("null")) {
				currentDialog.setTitle(address);
			}
		}

	}

	/**
	 * Formatta la latitudine con l'indicazione dell'emisfero.
	 */
	protected String visualizzaLat(LatLng coord) {
		// Prints the absolute value with N or S; 0 counts as N. Example: -12.5 gives " 12.5°S".
		String ris = " " + troncaCoord(Math.abs(coord.latitude), 7);
		if (coord.latitude < 0)
			ris = ris + "\u00B0" + "S";
		else
			ris = ris + "\u00B0" + "N";

		return ris;
	}

	protected String visualizzaLng(LatLng coord) {
		// West uses a string resource and east a fixed "E".
		String ris = " " + troncaCoord(Math.abs(coord.longitude), 7);

		if (coord.longitude < 0)
			ris = ris + "\u00B0" + context.getResources().getString(R.string.ovest);
		else
			ris = ris + "\u00B0" + "E";

		return ris;
	}

	/**
	 * Combines both formatters into "(lat°N , lng°E)", without the leading spaces.
	 */
	protected String visualizzaLatLng(LatLng coord) {
		String ris = "(" + troncaCoord(Math.abs(coord.latitude), 7);
		if (coord.latitude < 0)
			ris = ris + "\u00B0" + "S";
		else
			ris = ris + "\u00B0" + "N";
		ris = ris + " , " + troncaCoord(Math.abs(coord.longitude), 7);
		if (coord.longitude < 0)
			ris = ris + "\u00B0" + context.getResources().getString(R.string.ovest);
		else
			ris = ris + "\u00B0" + "E";
		ris = ris + ")";
		return ris;
	}

	/**
	 * Returns only the latitude with its hemisphere when i is 0; for any other i, the result is
	 * replaced by the longitude alone with its east or west letter.
	 */
	protected static String visualizzaCoord(Location coord, int i) {
		String ris = troncaCoord(Math.abs(coord.getLatitude()), 7);
		if (coord.getLatitude() < 0)
			ris = ris + "\u00B0" + "S";
		else
			ris = ris + "\u00B0" + "N";
		if (i != 0) {
			ris = troncaCoord(Math.abs(coord.getLongitude()), 7);

			if (coord.getLongitude() < 0)
				ris = ris + "\u00B0" + context.getResources().getString(R.string.ovest);
			else
				ris = ris + "\u00B0" + "E";
		}
		return ris;
	}

	/**
	 * Salva titolo, snippet e coordinate dei marker sulla memoria esterna.
	 */
	protected static boolean saveMarks() {
		// Rewrites the whole file in mL order, writing title and snippet with writeUTF and then
		// latitude and longitude as doubles. Nothing is written when fileOk is false, yet true is
		// still returned. An IOException closes the stream and returns false.
		FileOutputStream fos = null;
		try {
			if (MainActivity.fileOk) {
				final File outputFile = new File(Environment.getExternalStorageDirectory(), "ShareMyLocFree/SMLFmarks.dat");
				if (!outputFile.exists()) {
					outputFile.createNewFile();
				}
				fos = new FileOutputStream(outputFile);
				DataOutputStream dos = new DataOutputStream(fos);
				for (int i = 0; i < mL.size(); i++) {
					Marker m = mL.getItem(i);
					dos.writeUTF(m.getTitle());
					dos.writeUTF(m.getSnippet());
					dos.writeDouble(m.getPosition().latitude);
					dos.writeDouble(m.getPosition().longitude);
				}
				dos.flush();
				dos.close();
			}
			return true;
		} catch (IOException e1) {
			e1.printStackTrace();
			if (fos != null) try { fos.close(); } catch (IOException e2) { }
			return false;
		}
	}

	/**
	 * For |d| of 1 or more, the string is cut to i+n characters, which keeps n-1 decimals:
	 * 45.1234567891 gives "45.123456". Values between -1 and 1 go through DecimalFormat with up to
	 * six decimals instead. A comma decimal separator from the locale is turned back into a dot.
	 */
	protected static String troncaCoord(double d, int n) {
		String dString = Double.toString(d);
		int i = dString.indexOf('.');
		int l = dString.length();
		if (i != -1) {
			if (d<1 && d>-1) {
				DecimalFormat dfmt = new DecimalFormat("0.######");
				dString = dfmt.format(d);
				int v = dString.indexOf(',');
				if(v!=-1)
				{
					dString = dString.substring(0, v) + "." + dString.substring(v +1);
				}
				
			}
			else if ((l - i) > n) {
				dString = dString.substring(0, i + n);
			}
		}
		return dString;
	}

	/**
	 * Works like troncaCoord, but leaves scientific notation (containing 'E') untouched. Example:
	 * 1234.5678 with n 0 gives "1234" and with n 4 gives "1234.567".
	 */
	protected static String troncaDouble(double d, int n) {
		String dString = Double.toString(d);
		int l = dString.length();
		int i = dString.indexOf('.');
		int e = dString.indexOf('E');
		if (i != -1 && e == -1) {
			if (d<1 && d>-1) {
				DecimalFormat dfmt = new DecimalFormat("0.######");
				dString = dfmt.format(d);
				int v = dString.indexOf(',');
				if(v!=-1)
				{
					dString = dString.substring(0, v) + "." + dString.substring(v +1);
				}	
			} else if ((l - i) > n) {
				dString = dString.substring(0, i + n);
			}
		}
		return dString;

	}

	/**
	 * Cuts the float string to i+n characters with no special case for small values; for example
	 * 3.14159 with n 3 gives "3.14".
	 */
	protected static String troncaFloat(float d, int n) {
		String dString = Float.toString(d);
		int l = dString.length();
		int i = dString.indexOf('.');
		if (i != -1 && (l - i) > n) {
			dString = dString.substring(0, i + n);
		}
		return dString;

	}

	/**
	 * Runs on every drag step and repeats the route and snippet update of onMarkerDragEnd. Each
	 * step rewrites the snippet to the current position so that the next step finds the matching
	 * route point; saving and restoring state are left to drag end.
	 */
	@Override
	public void onMarkerDrag(Marker marker) {
		String snip = draggedMark.getSnippet();
		int i = snip.indexOf('(');
		String ord = snip.substring(0, i);
		if (MainActivity.numVertici != 0) {
			int j = snip.indexOf(',');
			double lat = Double.parseDouble(snip.substring(i + 1, j));
			double lng = Double.parseDouble(snip.substring(j + 1, snip.length() - 1));
			LatLng pos = new LatLng(lat, lng);
			l = MainActivity.polylineOptions.getPoints();
			if (l.contains(pos)) {
				int elementIndex = 0;
				for (LatLng e : l) {
					if ((e.latitude == pos.latitude) && (e.longitude == pos.longitude))
						break;
					elementIndex++;
				}
				l.add(elementIndex, marker.getPosition());
				l.remove(pos);
				Message msg = MainActivity.drawPolylineHandler.obtainMessage();
				Bundle b = new Bundle();
				MainActivity.polylineOptions = null;
				MainActivity.polylineOptions = new PolylineOptions().addAll(l);
				if (MainActivity.polyline != null) {
					MainActivity.polyline.remove();
				}
				MainActivity.polylineOptions.color(Color.RED);
				MainActivity.polylineOptions.width(5);
				MainActivity.polyline = MainActivity.mMap.addPolyline(MainActivity.polylineOptions);
				MainActivity.polyline.setVisible(true);
				if (MainActivity.poly == null && msg != null) {
					b.putString("lunghezza", formDistance(perimetro(l, false)));
					msg.setData(b);
					MainActivity.drawPolylineHandler.sendMessage(msg);
				}
				if (MainActivity.poly != null && MainActivity.togglePoly) {
					MainActivity.poly.remove();
					MainActivity.poly = MainActivity.mMap.addPolygon(new PolygonOptions().addAll(l).strokeColor(Color.RED)
							.strokeWidth(5).fillColor(Color.argb(50, 0, 255, 0)).visible(true));
					MainActivity.poly.setVisible(false);
					MainActivity.poly.setVisible(true);
					float perimetro = perimetro(l, true);
					if (msg != null) {
						b.putString("perimetro", formDistance(perimetro));
						msg.setData(b);
						MainActivity.drawPolylineHandler.sendMessage(msg);
					}
				}
			}
		}
		mL.removeOverlay(draggedMark);
		marker.setSnippet(ord + "(" + marker.getPosition().latitude + "," + marker.getPosition().longitude + ")");
		int posOrd = Integer.parseInt(ord);
		if (posOrd < 0)
			mL.addOverlay(marker);
		else
			mL.addOverlay(posOrd, marker);
		MainActivity.smf.getView().invalidate();

	}

}
