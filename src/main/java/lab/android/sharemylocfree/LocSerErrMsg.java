package lab.android.sharemylocfree;

import android.content.Context;
import android.content.res.Resources;

/**
 * Maps a connection error code to a localized message string.
 */
public class LocSerErrMsg {

	 /*
	 * Prevent instantiation.
	 */
	private LocSerErrMsg() {
	}

	/**
	 * Returns the error string for a given error code.
	 * 
	 * @param errorCode
	 *            the error code
	 * @return the error string
	 */
	public static String getErrorString(Context context, int errorCode) {
		String errorString="";
		
		/*
		 * The resources
		 */
		Resources mResources = context.getResources();

		// Codes 1 to 11 each map to one string resource; every other code falls to the default
		// branch.
		switch (errorCode) {
		/*
		 * Google Play services is missing on this device
		 */
		case 1:
			errorString = mResources.getString(R.string.connection_error_missing);
			break;
			
		 /*
		 * The installed version of Google Play services is out of date
		 */
		case 2:
			errorString = mResources.getString(R.string.connection_error_outdated);
			break;

		   /*
		    * The installed version of Google Play services is disabled on this
		    * device
		    */
		case 3:
			errorString = mResources
					.getString(R.string.connection_error_disabled);
			break;

		/*
		 * The user is not signed in
		 */
		case 4:
			errorString = mResources
					.getString(R.string.connection_error_sign_in_required);
			break;

		  /*
		    * The account is invalid
		    */
		case 5:
			errorString = mResources
					.getString(R.string.connection_error_invalid_account);
			break;

		  /*
		   * Completing the connection requires some form of resolution.
		   */
		case 6:
			errorString = mResources
					.getString(R.string.connection_error_needs_resolution);
			break;

		 /*
		  * A network error occurred
		  */
		   case 7:
		    errorString = mResources
		        .getString(R.string.connection_error_network);
		    break;

		   /*
		   * Internal Google Play services issue
		   */
		   case 8:
		      errorString = mResources
		            .getString(R.string.connection_error_internal);
		      break;

		   /*
		    * The installed Google Play services is invalid
		    */
		   case 9:
		      errorString = mResources
		            .getString(R.string.connection_error_invalid);
		      break;
		      
		   case 10:
			      errorString = mResources
			            .getString(R.string.connection_error_misconfigured);
			      break;

		   case 11:
				      errorString = mResources
				            .getString(R.string.connection_error_license_check_failed);
				      break;

		   /*
		    * An unknown error code was returned; geofences are to be reloaded.
		    */
		   default:
			// Beyond returning text, any code outside 1 to 11 sets this static flag so the
			// geofences get loaded again.
			MainActivity.ricaricaFences= true;
		   errorString = mResources
				            .getString(R.string.connection_error_unknown);
				      break;
		}
		return errorString;
	}
}
