/*
 * Lists the files in the ShareMyLocFree folder on external storage, leaving out SMLFmarks.dat. A
 * tap posts the chosen name under "caricafile" to MainActivity.drawPolylineHandler and closes the
 * list. A long press asks for confirmation, deletes the matching file and calls recreate() so
 * onCreate rebuilds the list. When external storage is not mounted, only a toast is shown.
 */
package lab.android.sharemylocfree;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;

public class loadfile extends ListActivity {
	/**
	 * files holds the full listing including the marks file, n its length, fileNames the names
	 * shown and m how many of them there are.
	 */
	protected File[] files;
	protected String [] fileNames;
	protected int n = 0, m = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.loadfile);
		String esDir = Environment.getExternalStorageState();
		if(esDir.equals(Environment.MEDIA_MOUNTED))
		{
			File dir = new File(Environment.getExternalStorageDirectory() + "/ShareMyLocFree");
			files = dir.listFiles();
			// listFiles() returns null when the folder does not exist yet
			if(files == null)
				files = new File[0];
			boolean EmptyDir = true;
			n = files.length;
			for(int i = 0; i < n; i++)
			{
				if(files[i].getName().equals("SMLFmarks.dat"))
				{
					EmptyDir = false;
				}
			}
			int i = 0;

			// fileNames is sized to leave out the marks file. It stays null when nothing would be
			// listed (no files, or only SMLFmarks.dat), and the copy loop then never writes to it.
			if(EmptyDir)
			{
				if(n > 0)
					fileNames = new String[n];
			}
			else
			{
				if(n > 1)
					fileNames = new String[n - 1];
			}
			int j = 0;
			for(i = 0; i < n; i++)
			{
				if(!files[i].getName().equals("SMLFmarks.dat"))
				{
					fileNames[j] = files[i].getName();
					j++;
				}
			}
			m = j;
			// With nothing to show, no adapter or click handlers are set.
			if(m > 0)
			{
				ArrayAdapter<String> arrayAdapter =
					new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,fileNames);

				setListAdapter(arrayAdapter);

				ListView l = getListView();

				l.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
					{
						final int pos = position;
						AlertDialog.Builder promptDelete = new AlertDialog.Builder(view.getContext());
				        promptDelete.setTitle(getResources().getString(R.string.deltrack) + " " + '"' + fileNames[position] + '"');
				        promptDelete.setMessage(getResources().getString(R.string.warningdel));
						promptDelete.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {          
								// The list position indexes fileNames, so the file is found again
								// in files by name; recreate() rebuilds both arrays after a
								// successful delete.
								for(int i = 0; i < n; i++)
								{
									if(files[i].getName().equals(fileNames[pos]))
									{
										if(!files[i].delete())
										{
											Toast.makeText(getApplicationContext(), getResources().getString(R.string.errdel), Toast.LENGTH_SHORT).show();
										}
										else
										{
											Toast.makeText(getApplicationContext(), getResources().getString(R.string.ilfile) + " " + '"' + fileNames[pos] + '"' + getResources().getString(R.string.wasdel), Toast.LENGTH_SHORT).show();
											recreate();
										}
									}
								}
							}
						}); 

						promptDelete.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								//annulla
							}
						});       
						promptDelete.show(); 

						return true;
					}
				});

				l.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.carico) + " " + fileNames[position], Toast.LENGTH_SHORT).show();  
						Message msg;
						// The activity finishes right after sending, so the track is loaded in
						// MainActivity.
						msg = MainActivity.drawPolylineHandler.obtainMessage();
						Bundle b = new Bundle();
						b.putString("caricafile", fileNames[position]);
						msg.setData(b);
						MainActivity.drawPolylineHandler.sendMessage(msg);

						loadfile.this.finish();

					}});
			}
		}
		else
		{
			Toast.makeText(this, getResources().getString(R.string.SDcard), Toast.LENGTH_LONG).show();
		}	
	}
}
