/*
 * Handles each intent carrying a fused location fix. The fix goes to the direction arrow's handler
 * when MainActivity.showingArrow is set, and is stored in ShareMyLocFree/MGTmarks.dat on external
 * storage when MainActivity.rec is set. Storing reads every record into diskElements and stops if
 * a stored position matches the fix after MarkClickListener.troncaCoord(…, 7) on both coordinates.
 * Otherwise it rewrites the whole file with the fix inserted. Static MainActivity flags coordinate
 * this, and recordingNewLoc guards the file during each rewrite.
 */
package lab.android.sharemylocfree;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class LocService extends IntentService {

	private diskData d;
	/**
	 * Counts stored records whose snippet starts with a non-negative order number, the track
	 * vertices; it is also the index where a new track vertex is inserted.
	 */
	private int numeroVert;
	private List <diskData> diskElements= new LinkedList<diskData>();
	private String TAG = this.getClass().getSimpleName();

	public LocService(String name)
	{
		super("Fused Location");
	}

	public LocService()
	{
		super ("Fused Location");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The same service instance handles queued intents one after another, so state left from
		// the previous fix is cleared here.
		d=null;
		numeroVert=0;
		diskElements.clear();
		MainActivity.LocServUp=true;

		Location location = (Location) intent.getParcelableExtra("com.google.android.location.LOCATION");
		if (location != null) {
			if(MainActivity.showingArrow)
			{

				// Sends the fix to the arrow screen's handler as a Bundle with the keys Lat,
				// Longit and accu.
				Message msg = directionArrow.locUpdateHandler_arrow.obtainMessage();

				Bundle b = new Bundle();
				if(msg!=null)
				{
					b.putDouble("Lat",location.getLatitude());
					b.putDouble("Longit", location.getLongitude());
					b.putFloat("accu", location.getAccuracy() );
					msg.setData(b);
					directionArrow.locUpdateHandler_arrow.sendMessage(msg);
				}
			}

			// This flag keeps overlapping updates from rewriting the marks file at once; it is
			// cleared once this fix is done with, whether it was recorded or not.
			if(! MainActivity.recordingNewLoc)
			{
				MainActivity.recordingNewLoc=true;
				if(MainActivity.rec)
				{
					boolean fileOk=true;

					if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState() ) ) 
					{
						String tit,snip;
						File out = new File(Environment.getExternalStorageDirectory() + "/ShareMyLocFree");		  
						if(!out.exists()){		
							fileOk = out.mkdir();			
						}
						if(fileOk){	
							out = new File(Environment.getExternalStorageDirectory() , "ShareMyLocFree/MGTmarks.dat");}
						else out=null;

						// read back the positions already stored
						if ( out != null && out.exists() && out.length()>=1  ) 
						{
							try {

								FileInputStream fis = new FileInputStream(out);
								DataInputStream dis= new DataInputStream(fis);
								int posOrd;
								Double latitudine;
								Double longitudine;
								try{			
									// Reads records until the stream ends, so EOFException is the
									// normal exit; each record is two UTF strings followed by
									// latitude and longitude doubles.
									for(;;){	
										tit = dis.readUTF();
										snip = dis.readUTF();
										int j=snip.indexOf('(');
										latitudine=dis.readDouble();
										longitudine=dis.readDouble();
										// A snippet like "2(45.1,9.2)" yields order 2; one with no
										// '(' or starting with it, such as "(45.1,9.2)", becomes
										// "-1(45.1,9.2)" and counts as a plain mark.
										if ((( j != -1 )) && ( j !=0 ))
										{ posOrd = Integer.parseInt(snip.substring(0, j));}
										else {
											posOrd=-1;
											snip = posOrd+"("+latitudine+","+longitudine+")";
										}
										if(posOrd>-1)numeroVert++;

										// position already recorded
										if ((MarkClickListener.troncaCoord(latitudine, 7).equals(MarkClickListener.troncaCoord(location.getLatitude(), 7))) &&
												(MarkClickListener.troncaCoord(longitudine, 7).equals(MarkClickListener.troncaCoord(location.getLongitude(), 7))))								
										{
											// An identical fix is not stored twice; the flag must
											// be cleared before returning or no later fix would be
											// recorded.
											MainActivity.recordingNewLoc=false;
											return;
										}

										d=new diskData(tit,snip,latitudine,longitudine);	 
										diskElements.add(d);
									}
								} catch(EOFException e)
								{
								} finally {
									dis.close();
								}

							} catch (IOException e) {
								// A file that can't be read to its end is left as it is: rewriting it
								// from the records read so far would lose the rest.
								e.printStackTrace();
								MainActivity.recordingNewLoc=false;
								return;
							}


						}

						String filename= "MGTmarks";

						// rewrite the file, inserting the new position
						FileOutputStream fos = null;
						try {
							if(MainActivity.fileOk)
							{
								File outfile = new File(Environment.getExternalStorageDirectory(), "ShareMyLocFree/" + filename +".dat");

								if(!outfile.exists()) {
									outfile.createNewFile();
								}

								fos = new FileOutputStream(outfile);
								DataOutputStream dos= new DataOutputStream(fos);

								for(int i=0;i<diskElements.size();i++)
								{
									d=diskElements.get(i);
									
									// Writes the new vertex just before the record at index
									// numeroVert: with vertices 0, 1 and 2 stored first and marks
									// after them, "3(lat,lng)" goes ahead of the first mark.
									if((i==numeroVert)&&MainActivity.track)
									{
										snip=numeroVert+"("+location.getLatitude()+","+location.getLongitude()+")";
										tit="";

										dos.writeUTF(tit);
										dos.writeUTF(snip);
										dos.writeDouble(location.getLatitude());
										dos.writeDouble(location.getLongitude());
									}	

									dos.writeUTF(d.title);
									dos.writeUTF(d.snippet);
									dos.writeDouble(d.lat);
									dos.writeDouble(d.lng);

								}
								if (MainActivity.track) {
									// When no record sits at index numeroVert, for example three
									// vertices and nothing else, the loop never wrote the vertex,
									// so it is appended here.
									if(numeroVert==diskElements.size())
									{
										snip=numeroVert+"("+location.getLatitude()+","+location.getLongitude()+")";
										tit="";

										dos.writeUTF(tit);
										dos.writeUTF(snip);
										dos.writeDouble(location.getLatitude());
										dos.writeDouble(location.getLongitude());
									}	
									numeroVert++;
								}
								else
								{
									// Without tracking, the fix is appended as a plain mark with
									// order -1.
									snip=-1+"("+location.getLatitude()+","+location.getLongitude()+")";
									tit="";

									dos.writeUTF(tit);
									dos.writeUTF(snip);
									dos.writeDouble(location.getLatitude());
									dos.writeDouble(location.getLongitude());

								}

								dos.flush();
								dos.close();
							}

						} catch (IOException e) {
							e.printStackTrace();
							if (fos != null) try { fos.close(); } catch (IOException e2) { }
						}
					}
				}
				// Cleared whether or not anything was written, so the next fix can be handled.
				MainActivity.recordingNewLoc=false;
			}	  
		}
	}

	static public void showL(List<diskData> diskElements)
	{

		for(int i=0;i<diskElements.size();i++)
		{
			diskData d=diskElements.get(i);
		}
	}

 private class diskData{
	 private String title;
	 private String snippet;
	 private double lat, lng;

	 diskData(String tit, String snip, double lat, double lng )
	 {
		 title = tit;
		 snippet = snip;
		 this.lat = lat;
		 this.lng = lng;
	 }
     

 }



}
