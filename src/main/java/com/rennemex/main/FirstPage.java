/*
 * Home screen tied to the Linphone SIP stack: it binds a device to the stored user over HTTP,
 * opens LinphoneActivity, and places an outgoing call to a typed address. In onResume it registers
 * itself with LinphoneManager for call-state and registration callbacks, and onDestroy removes it.
 * The static instance and mFirstPage let other code reach the screen and tell whether it is
 * active. Registration updates are handled only while LinphoneService is ready and mFirstPage is
 * non-zero. The bind request runs on a worker thread and posts its result back to the UI thread.
 */
package com.rennemex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rennemex.one.R;
import com.rennemex.model.UrlManager;
import com.rennemex.utils.JsonParse;
import com.rennemex.utils.UserPreference;
import com.brivaro.http_utils.Const;
import com.brivaro.http_utils.HttpConnection;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.LinphoneSimpleListener;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.ui.AddressText;

public class FirstPage extends Activity implements View.OnClickListener, LinphoneSimpleListener.LinphoneOnCallStateChangedListener, LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener
{
    /**
     * Set to the most recently created activity in onCreate and read by instance() and
     * isInstanciated().
     */
    private static FirstPage instance;
    private static final String TAG = "FirstPage";

    private Button btnAdd;
    private Button btnDial;
    private Button btnCall;
    private EditText id;
    private EditText ps;
    private EditText getPhoneAddress;
    /**
     * Set to 1 in onCreate and onResume and reset to 0 in onPause and onDestroy; registration
     * updates are processed only while it is non-zero.
     */
    public static int mFirstPage = 0;
    
    public static FirstPage instance() 
    {
        return instance;
    }
    
    public static boolean isInstanciated() 
    {
        return instance != null;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_firstpage_xml);

        btnAdd=(Button)findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(this);
        btnDial =(Button)findViewById(R.id.test_dial);
        btnDial.setOnClickListener(this);
        getPhoneAddress =(EditText)findViewById(R.id.getPhoneAddress);
        btnCall =(Button)findViewById(R.id.dial_remote);
        btnCall.setOnClickListener(this);

        instance = this;
        mFirstPage = 1;
    }
    
    @Override
    protected void onResume() 
    {      
        super.onResume();
        // Removing before adding keeps this activity registered at most once, however many times
        // onResume runs.
        LinphoneManager.removeListener(this);
        LinphoneManager.addListener(this);
        mFirstPage = 1;
    }
    
    @Override
    protected void onPause() 
    {
        // Cleared before super.onPause so that registration updates arriving while paused are
        // ignored.
        mFirstPage = 0;
        super.onPause();
    }
    
    @Override
    protected void onDestroy() 
    {
        // The listener is removed only here and not in onPause, so call-state callbacks still
        // arrive while the activity is paused.
        LinphoneManager.removeListener(this);
        mFirstPage = 0;
        super.onDestroy();
    }
    
	public void getPhoneNumberAndCall(String number)
	{
		LinphoneManager.AddressType address;
		
		Log.e(TAG, "lenny getPhoneNumberAndCall number = " + number);
		
		// The address is an AddressText view created with this activity as its context and holding
		// the dialed text.
		address= new AddressText(this, null);
		address.setText(number);
		// A call is placed only when no call exists; with one call in progress, getCallsNb() is 1
		// and the number is dropped without notice.
		if(LinphoneManager.getLc().getCallsNb()==0)
		{       
	        LinphoneManager.getInstance().newOutgoingCall(address);
		}
	}

    @Override
    public void onClick(View v)
    {
    	 Intent intent = null;
         switch(v.getId())
         {
             case R.id.btn_add:
                 //add new device here
                 final LinearLayout textEntryView = (LinearLayout) getLayoutInflater().inflate(R.layout.login, null);
                 
                 // The fields are bound again to the freshly inflated layout each time, so the
                 // positive button reads this dialog's inputs.
                 id = (EditText)textEntryView.findViewById(R.id.edit_serial_id);
                 ps = (EditText)textEntryView.findViewById(R.id.edit_serial_ps);
                 
                 new AlertDialog.Builder(this)
                     .setIcon(R.drawable.login)
                     .setTitle(R.string.please_input_device_number)
                     .setView(textEntryView)
                     .setPositiveButton(R.string.bind_device, new DialogInterface.OnClickListener() 
                     {
                         @Override
                         public void onClick(DialogInterface dialog, int whichButton)
                         {
                             //bind this device ID number with this phone
                             final String userName = new UserPreference(FirstPage.this).getString("userName");
                             final String deviceId = id.getText().toString();
                             final String serialPs = ps.getText().toString();
                             // Called before UrlManager.addressPrefix is read below; its return
                             // value is not used.
                             UrlManager.getAddressPrefix(FirstPage.this);
                             // %22 is the URL-encoded double quote, so with prefix P, user "alice"
                             // and device "123" the URL is P +
                             // userName=%22alice%22&deviceId=%22123%22.
                             final String url_path = UrlManager.addressPrefix + "userName=%22" + userName + "%22&deviceId=%22" + deviceId + "%22";
                             // the request goes out off the main thread, the answer is shown on it
                             new Thread(new Runnable()
                             {
                                 @Override
                                 public void run()
                                 {
                                     // The blocking HTTP call runs on a new thread because Android
                                     // forbids network access on the main thread.
                                     final String restr = HttpConnection.getJsonContent(url_path);
                                     // A null response short-circuits to false before parsing;
                                     // otherwise bound is true only when the parsed codeid equals
                                     // NETDATA_SUCCESS.
                                     final boolean bound = restr != null && Const.NETDATA_SUCCESS.equals(JsonParse.getNetData(restr).getCodeid());
                                     Log.d("test", "id="+deviceId+"\nps="+serialPs+"\nname="+userName);
                                     // Toasts must be shown on the UI thread; the raw response is
                                     // appended to the message, and a null response prints as
                                     // "null".
                                     runOnUiThread(new Runnable()
                                     {
                                         @Override
                                         public void run()
                                         {
                                             Toast.makeText(FirstPage.this, getString(bound ? R.string.bind_device_success : R.string.failed_to_add_device)+restr,Toast.LENGTH_LONG).show();
                                         }
                                     });
                                 }
                             }).start();
                         }
                     })
                     .setNegativeButton(R.string.cancle_bind, new DialogInterface.OnClickListener() 
                     {
                         @Override
                         public void onClick(DialogInterface dialog, int whichButton)
                         {   
                         }
                     })
                     .show();
                 break;
                 
             case R.id.test_dial:
                 //jump to calling page and make a call out
                 intent = new Intent(this, LinphoneActivity.class);
                 startActivity(intent);
                 break;
                 
             case R.id.dial_remote:
               	 Log.e(TAG, "lenny dial_remote");
            	 // The typed text is passed as is, without trimming.
            	 getPhoneNumberAndCall(getPhoneAddress.getText().toString());
            	 break;
             default: 
                 break;
         }
    }
    
    public void startVideoCallActivity(LinphoneCall currentCall)
    {
        Log.e(TAG,"startVideoCallActivity");
    }
    
    @Override
    public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) 
    {
        if (state == LinphoneCall.State.IncomingReceived)
        {
        }
        else if (state == LinphoneCall.State.OutgoingInit)
        {
            // The call is handed to startVideoCallActivity, which only logs.
            startVideoCallActivity(call);
        } 
        else if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error || state == LinphoneCall.State.CallReleased)
        {
            if (message == null || !message.equals("Call declined.")) 
            {
                if (message == null || !message.equals("User not found.")) 
                {
                	if(message != null && message.equals("Incompatible media parameters.")) 
                	{
                    }
                }    
            }
        }
    }
    
   	/*
     * Returns the status text for the given Linphone registration state
     */
     private String getStatusText(LinphoneCore.RegistrationState state)
     {

         String str;
         try
         {
             // Connected requires both a RegistrationOk state and the default proxy config
             // reporting itself registered.
             if (state == LinphoneCore.RegistrationState.RegistrationOk &&
                     LinphoneManager.getLcIfManagerNotDestroyedOrNull().getDefaultProxyConfig().isRegistered())
             {
                 str = getResources().getString(R.string.status_connected);
             }
             else if (state == LinphoneCore.RegistrationState.RegistrationProgress)
             {
                 str = getResources().getString(R.string.status_in_progress);
             }
             else if (state == LinphoneCore.RegistrationState.RegistrationFailed)
             {
                 str = getResources().getString(R.string.status_error);
             }
             else
             {
                 // Any other case, including RegistrationOk while the proxy is not registered, is
                 // reported as not connected.
                 str = getResources().getString(R.string.status_not_connected);
             }

         }
         catch (Exception e)
         {
             e.printStackTrace();
             str = null;
         }

         return str;
     }
     
     private void displayRegStatus( LinphoneCore.RegistrationState state )
     {
    	 getStatusText(state);
     }
     
	/**
	 * SIP register callback handler.
	 */
	@Override
	public void onRegistrationStateChanged(LinphoneCore.RegistrationState state) 
	{
		// Both conditions must hold: the service is ready, and the activity is between onCreate or
		// onResume and onPause.
		if(LinphoneService.isReady() && mFirstPage != 0)
		{
			displayRegStatus(state);
		}
		
	}
}
