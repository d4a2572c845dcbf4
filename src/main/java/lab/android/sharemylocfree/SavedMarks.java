/*
 * Keeps a synchronized in-memory list of map markers, with lookup, insertion and removal by index,
 * by marker, by snippet or by position. Position lookups compare coordinates as the strings
 * MarkClickListener.troncaCoord gives at precision 7. getMarker(String) needs those strings to
 * match exactly, while getMarker(LatLng) and checkAlreadyIn parse them back and accept a small
 * difference on each axis.
 */
package lab.android.sharemylocfree;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Marks stored in memory (list).
 */
public class SavedMarks {


	protected List<Marker> marks = new LinkedList<Marker>();


	/**
	 * find the marker on the savedmarks list from its "lat_lng" key
	 * 
	 * @param id the desired key.
	 * @return the stored marker.
	 */
	protected synchronized  Marker getMarker(String id){

		Marker m = null;
		// The key must contain '_'. It is split at the first one, so "41.79_12.30" gives "41.79"
		// and "12.30". Without '_', virg is -1 and substring(0, -1) throws once the list has an
		// element.
		int virg = id.indexOf('_');    //split the key into lat/lng
		for (Iterator<Marker> iterator = marks.iterator(); iterator.hasNext();){
			m = iterator.next();
			LatLng l = m.getPosition();
			String lat1 = MarkClickListener.troncaCoord(l.latitude, 7);
			String lat2 = id.substring(0, virg); 
			String lng1 = MarkClickListener.troncaCoord(l.longitude, 7);
			String lng2 = id.substring(virg+1);
			
			if (lat1.equals(lat2) && lng1.equals(lng2)){
				return m;
			}
		}

		return null;
	}

	
	
	protected synchronized  Marker getMarker(LatLng p){

		Marker m = null;
		for (Iterator<Marker> iterator = marks.iterator(); iterator.hasNext();){
			m = iterator.next();
			LatLng l = m.getPosition();
			String lat1 = MarkClickListener.troncaCoord(l.latitude, 7);
			String lat2 = MarkClickListener.troncaCoord(p.latitude, 7);
			String lng1 = MarkClickListener.troncaCoord(l.longitude, 7);
			String lng2 = MarkClickListener.troncaCoord(p.longitude, 7);

			// Each axis may differ by less than 0.000002. For example, latitudes 41.7992040 and
			// 41.7992055 differ by 0.0000015 and match. The first matching marker is returned.
			if ((Math.abs(Double.parseDouble(lat1) - Double.parseDouble(lat2)) < 0.000002) && (Math.abs(Double.parseDouble(lng1) - Double.parseDouble(lng2)) < 0.000002)){
				return m;
			}
		}

		return null;
	}

	
	
	protected synchronized LatLng getMarkerPosition(Marker marker){
		LatLng l = null;
		Marker m;
			for (int i=0; i<marks.size(); i++){
				m = marks.get(i);
				// Matching continues through the whole list, so the position returned is from the
				// last equal marker, or null if none is equal.
				if (m.equals(marker)){
					l= m.getPosition();
				}
			}
	
		return l;
	}

	
	
	protected synchronized Marker getItem(int i){
		return marks.get(i);
	}

	
	
	
	public synchronized void clear(){
		marks.clear();
	}

	
	
	public synchronized void removeItem(int i){
		marks.remove(i);
	}

	
	
	public synchronized void removeOverlay(Marker marker){
		Marker m;
			for (int i=0; i<marks.size(); i++){
				m = marks.get(i);
				if (m.getSnippet().equals(marker.getSnippet())){
					// Removes every marker with the same snippet. The i-- makes the next pass look
					// at the element that shifted into index i.
					marks.remove(i--);
				}
			}

	}

	
	
	public synchronized void addOverlay(Marker marker){
		marks.add(marker);
	}

	
	
	public synchronized void addOverlay(int j, Marker marker){
		marks.add(j, marker);
	}

	
	
	public synchronized boolean checkAlreadyIn(LatLng point){

		boolean alreadyin =false;
		for (int i=0; i<marks.size(); i++){
			Marker m = marks.get(i);
			
			
			String la1 =MarkClickListener.troncaCoord(m.getPosition().latitude, 7);
			String la2= MarkClickListener.troncaCoord(point.latitude, 7);
			String lon1= MarkClickListener.troncaCoord(m.getPosition().longitude, 7);
			String lon2= MarkClickListener.troncaCoord(point.longitude, 7);
			

			// Same tolerance test as getMarker(LatLng), but it only reports whether any marker
			// matches.
			if ((Math.abs(Double.parseDouble(la1) - Double.parseDouble(la2)) < 0.000002) && (Math.abs(Double.parseDouble(lon1) - Double.parseDouble(lon2)) < 0.000002)) {
	
				alreadyin=true;
			}
		
		}
		
		
		return alreadyin;
	}

	
	
	
	public synchronized int size(){
		return marks.size();
	}



	public void showList(){

		Marker m;

			for (int i=0; i<marks.size(); i++){
				m =marks.get(i);
			}

	}




}
