/*
 * Watches connectivity-change broadcasts and shows a long network-lost toast when the connection
 * drops, but only when the receiving context's class has one of two activity names. The
 * wasConnected field carries the last seen state between calls, so the toast appears only on a
 * connected-to-disconnected transition. The initial sticky broadcast only seeds that field.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.welvanex.kmsdkcorekit.R;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;
import com.welvanex.kmsdkcorekit.sdkinternal.util.NetworkConnection;

public class NetBroadcastReceiver extends BroadcastReceiver
{
  private static final String TAG = "NetBroadcastReceiver";

  private Boolean wasConnected = false;
  @Override
  public void onReceive(Context context, Intent intent)
  {
	  String action = intent.getAction();
	  // A sticky broadcast replayed at registration describes the state that already exists, not a
	  // change, so it must not raise the toast.
	  if( ! isInitialStickyBroadcast() )
	  {
		  if(action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
		  {
			  String informClass = context.getClass().getSimpleName();
			  WelvanexLog.d(TAG, "(onReceive) inform class " + informClass);
			  if(NetworkConnection.isConnected(context))
			  {
				  Log.d(TAG, "(onReceive) CONNECTIVITY_ACTION isConnected");
				  if(!wasConnected)
				  {
					  // nothing is shown on reconnect
				  }
			  }
			  else
			  {
				  Log.d(TAG, "(onReceive) CONNECTIVITY_ACTION not isConnected");
				  if ( wasConnected )
				  {
					  if(informClass.equals("KMSDKEventControllerActivity") ||
							  informClass.equals("EventSelectorActivity"))
					  {
						  Toast toast = Toast.makeText( context, R.string.networkLost, Toast.LENGTH_LONG );
						  toast.show();
					  }
				  }
			  }
		  }
		  // Refreshed after every non-sticky broadcast, whatever its action, so the next call
		  // compares against this state.
		  wasConnected =  NetworkConnection.isConnected(context);
	  }
	  else
	  {
		  // initial sticky broadcast: only record the current state
			  wasConnected =  NetworkConnection.isConnected(context);
			  if( wasConnected )
				  Log.d(TAG, "(onReceive) sticky... network connected");
			  else
				  Log.d(TAG, "(onReceive) sticky... network not connected");
	  }
  }
}
