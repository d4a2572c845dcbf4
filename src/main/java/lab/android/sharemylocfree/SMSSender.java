/*
 * Lets the user send their position by SMS, either as a data message or, when the starting intent
 * carries prebuilt text, as an ordinary multipart text message. onCreate reads the coordinates and
 * optional texts from the intent extras and hides the message input when text was supplied.
 * fetchContact and onActivityResult fill the recipient from a picked contact, and onResume puts
 * that number in the recipient field. sendMessage builds and sends the SMS, stores the random
 * token in MainActivity.myToken, and closes the screen only if the send call did not throw.
 */
package lab.android.sharemylocfree;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;

public class SMSSender extends Activity {

	/**
	 * Request code that ties the picker result back to fetchContact in onActivityResult.
	 */
	private static final int CHOOSE_CONTACT_CODE = 1;
	private Bundle extras = null;
	private double Lat = 0;
	private double Long = 0;
	private String smsText1 = null;
	private String smsText2 = null;

	protected String number = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no extras, Lat and Long stay 0 and smsText1 stays null, which later selects the
		// data-message path.
		extras = getIntent().getExtras();
		if (extras != null){
			Lat = extras.getDouble("Latitude");
			Long = extras.getDouble("Longitude");
			smsText1 = extras.getString("text1");
			smsText2 = extras.getString("text2");

		}

		setContentView(R.layout.sender_main);
		// Prebuilt text makes the title and message input unnecessary, so only the recipient field
		// is left to fill.
		if (smsText1 != null){
			TextView t = (TextView) findViewById(R.id.title);
			t.setVisibility(View.GONE);
			EditText msg = (EditText) findViewById(R.id.message);
			msg.setVisibility(View.GONE);
			
		}


	}

	
	public void onResume(){
		super.onResume();
		// number is set in onActivityResult, which Android runs before onResume when returning
		// from the picker, so the chosen number shows up here. Focus moves to the message only
		// when that input is visible.
		if (number != ""){
			EditText rp = (EditText) findViewById(R.id.recipient);
			rp.setText( number, TextView.BufferType.EDITABLE);
			if (smsText1 == null){
				EditText msg = (EditText) findViewById(R.id.message);
				msg.requestFocus();	
			}
		}

	}


	/**
	 * This method is set in the layout file to the button onClick attribute.
	 * 
	 * It extracts the strings within the two inputs, and uses them to send an sms
	 * to a recipient.
	 */
	public void sendMessage(View view) {

		int port = 1234;
		String msg = getValue(R.id.message);

		// Pads the text to 30 characters with spaces. A 2-character message gets 28 spaces, and
		// longer messages are left unchanged.
		if (msg.length()<30){
			msg += String.valueOf("                              ".toCharArray(), 0, 30-msg.length());
		}

		int myt=new SecureRandom().nextInt(10000000);
		// nextInt gives 0..9999999, the modulo leaves that unchanged, and adding 10000000 gives
		// 10000000..19999999. For example, 4321 becomes 10004321.
		myt=myt%10000000+10000000;								//keep the token within 8 digits

		// The payload is comma-separated: padded text, token, latitude, longitude, then the local
		// IPv4 address or an empty string.
		msg+=","+myt+","+Lat+","+Long+","+getLocalIpAddress();

		String recipient = getValue(R.id.recipient);
		Intent intent = new Intent(this, MainActivity.class);
		MainActivity.myToken=myt;


		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
		ArrayList<PendingIntent> p = new ArrayList<PendingIntent>();
		ArrayList<String> smsText;
		boolean sent = true;
		
		try{
			SmsManager smsManager = SmsManager.getDefault();

			// In text mode, text1 and text2 are joined by a space and split into SMS parts, with
			// one broadcast PendingIntent per part as sent intents. Otherwise the payload bytes go
			// as a data message to port 1234 with pi as the sent intent.
			if (smsText1 != null){

				smsText = smsManager.divideMessage(smsText1+" "+smsText2);
				int num = smsText.size();

				for (int i = 0; i < num; ++i) {
					p.add( PendingIntent.getBroadcast(this, 0,
							intent, 0));
				}
				smsManager.sendMultipartTextMessage(recipient, null, smsText, p, null);
			}else{
				smsManager.sendDataMessage(recipient, null, (short)port, msg.getBytes(), pi, null);
			}
		}catch (IllegalArgumentException ex){
			ex.printStackTrace();
			sent = false;
		}

		// On failure the screen stays open, so the recipient can be corrected.
		Toast.makeText(this, sent ? R.string.locshared : R.string.smsfailed, Toast.LENGTH_LONG).show();
		if (smsText1 != null){
			for (PendingIntent part : p) {
				part.cancel();
			}
		}
		pi.cancel();
		if (sent) finish();
	}


	/**
	 * helper method to extract the string from the given resource id
	 */
	private String getValue(int id) {
		EditText editText = (EditText) findViewById(id);
		String value = editText.getText().toString();
		return value;
	}

	/**
	 * Walks every interface and each of its addresses and returns the first non-loopback address
	 * whose text has no ':', which skips IPv6 forms. Returns an empty string when none is found or
	 * enumeration throws.
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String appAddr= inetAddress.getHostAddress();
						if (appAddr.indexOf(':')==-1) return appAddr;
					}
				}
			}
		} catch (SocketException ex)
		{
			ex.printStackTrace();
		}
		return "";
	}



	public void fetchContact(View view) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setData(ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, CHOOSE_CONTACT_CODE);
	}




	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CHOOSE_CONTACT_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				Uri contact = data.getData();
				retrieveContactName(contact);
				String numero = retrieveContactNumber(contact);
				// Holds null when the contact has no mobile number.
				this.number = numero;
			}
		}
	}


	/**
	 * Runs two queries: the contact _ID from the picked URI, then the phone rows of TYPE_MOBILE
	 * for that ID. Returns DATA1 of the first such row, or null if there is none.
	 */
	private String retrieveContactNumber(Uri uriContact) {
		String contactNumber = null;
		String contactID = "";

		Cursor cursorID = getContentResolver().query(uriContact,
				new String[]{ContactsContract.Contacts._ID},
				null, null, null);

		if (cursorID.moveToFirst()) {
			contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID));
		}
		cursorID.close();

		Cursor cursorPhone = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},

				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " +
						ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, 

						new String[]{contactID},
						null);

		if (cursorPhone.moveToFirst()) {
			contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
		}

		cursorPhone.close();



		return contactNumber;
	}

	private String retrieveContactName(Uri uriContact) {
		String contactName = null;
		Cursor cursor = getContentResolver().query(uriContact, null, null, null, null);
		if (cursor.moveToFirst()) {
			contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
		}
		cursor.close();
		return contactName;
	}



	private Cursor getContact(Uri uri){
		Cursor c = managedQuery(uri, null, null, null, null);
		return c;
	}



}
