/*
 * Keeps SimpleGeofence objects in a list shared between threads, with most methods synchronized on
 * the instance so lookups, adds and removals don't interleave. Entries are matched by comparing
 * getId() with a given ID, and list failures are caught and printed rather than thrown to the
 * caller.
 */
package lab.android.sharemylocfree;

import java.util.LinkedList;
import java.util.List;

public class HandleGeofences {
	/**
	 * Kept in insertion order; add does not check IDs, so duplicates can exist and getItemS
	 * returns the first one.
	 */
	protected List<SimpleGeofence> gfencesL = new LinkedList<SimpleGeofence>();
	
	/**
	 * Get a geofence by its ID.
	 * 
	 * @param id The geofence ID
	 * @return SimpleGeofence the matching geofence, or null if none has this ID.
	 */
	protected synchronized SimpleGeofence getItemS(String id) 
	{
		SimpleGeofence gf;
		
		for (int i = 0; i < gfencesL.size(); i++) 
		{
			gf = gfencesL.get(i);
			if (gf.getId().equals(id)) 
				return gf;
		}
		return null;
	}
	
	public synchronized void clear()
   {
		try {
		gfencesL.clear();
		}
		catch (UnsupportedOperationException e) {e.printStackTrace();}
   }
	
	public synchronized void removeItem(int i)
	   {
		try {
		   gfencesL.remove(i);
			}
		catch (Exception e) {e.printStackTrace();}
	   }
	public synchronized void removeItem(String id)
	   {
		   try {
		      // When no entry has the ID, getItemS returns null; with no null entries in the list,
		      // indexOf gives -1, and the exception from remove is caught and printed, so nothing
		      // is removed.
		      gfencesL.remove(gfencesL.indexOf(getItemS(id)));
				}
			catch (Exception e) {e.printStackTrace();}
		   }
	
	public synchronized void add(SimpleGeofence gf)
   {
	   try {
		   gfencesL.add(gf);
		   }
		catch (Exception e) {e.printStackTrace();}
   }
	
	public synchronized void add(SimpleGeofence gf,boolean isRegistered)
   {
	   try {
		   gf.setIsRegistered(isRegistered);
		   gfencesL.add(gf);
		   }
		catch (Exception e) {e.printStackTrace();}
   }
	
	public synchronized void add(int i,SimpleGeofence gf)
   {
	   try {
		   gfencesL.add(i,gf);
		   }
		catch (Exception e) {e.printStackTrace();}
   }
	
	public synchronized boolean checkAlreadyIn(String id)
   {
	SimpleGeofence gf;
	boolean alreadyin=false;
	   for (int i = 0; i < gfencesL.size(); i++) 
		   {
			   gf= gfencesL.get(i);
			   if (gf.getId().equals(id))
			   {
				   alreadyin=true;   
			   }
		   }
	return alreadyin;
   }
	
	public synchronized int size()
   {
	   return gfencesL.size();
   }
	
	public void showList()
	{
		SimpleGeofence gf1;
		for (int i = 0; i < gfencesL.size(); i++) {
		gf1=gfencesL.get(i);
		String pd=gf1.getId();
	}}

}
