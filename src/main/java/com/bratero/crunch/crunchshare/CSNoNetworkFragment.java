/*
 * Screen shown when there is no network. Each time it resumes it checks Wi-Fi and then mobile
 * connectivity, and if either is connected or connecting it finishes the host with RESULT_OK. The
 * skip button finishes with RESULT_CANCELED. The settings button opens the system Wi-Fi settings,
 * and coming back from there runs the resume check again.
 */
package com.bratero.crunch.crunchshare;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bratero.crunch.R;

public class CSNoNetworkFragment extends Fragment {

	private TextView textView;


	public CSNoNetworkFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.cs_no_network_connection_fragment, container, false);
		
		Button button = (Button) root.findViewById(R.id.cs_skip);
		button.setOnClickListener(new OnButtonClickListener());
		
		Button button2 = (Button) root.findViewById(R.id.cs_go_to_settings);
		button2.setOnClickListener(new OnSettingsClickListener());
		
		textView = (TextView) root.findViewById(R.id.cant_auto_backup);
		
		return root;
	}
	
	/**
	 * Works only after onCreateView has found the text view; before that the field is null.
	 */
	public void  setCunnectionText(String text){
		
		textView.setText(text);
		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(checkInternetConnection()){
			
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
			
		}
	}
	
	
	
	 @Override
	    public void onPause() {
	        super.onPause();
	        
	        Intent intent = getActivity().getIntent();
	        if (intent != null){
	             // When the host's intent sets this flag, any pause, such as opening settings,
	             // finishes the host with RESULT_OK without checking connectivity.
	             boolean disapear = intent.getBooleanExtra("KEY_DISAPEAR_ON_RESUME", false);
	             if (disapear){
	            	 getActivity().setResult(Activity.RESULT_OK);
	            	 getActivity().finish();
	             }
	        }
	    }
	
	
	public boolean checkInternetConnection() {
		try {

			ConnectivityManager cm = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			NetworkInfo ni1 = cm
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// If either lookup returns null, the resulting exception is caught below and the
			// method returns false.
			if (ni.isConnectedOrConnecting()) {
				return true;
			} else if (ni1.isConnectedOrConnecting()) {
				return true;
			} else {
				return false;
			}

		} catch (Exception e) {

			e.printStackTrace();

		}

		return false;
	}
    
	private class OnButtonClickListener implements View.OnClickListener{
		
		@Override
		public void onClick(View arg0) {
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
		}
	}
	
	private class OnSettingsClickListener implements View.OnClickListener{
		
		@Override
		public void onClick(View arg0) {
			
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			
		}
	}
	
	

}
