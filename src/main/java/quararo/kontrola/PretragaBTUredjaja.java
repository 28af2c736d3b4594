/*
 * Lists the already bonded Bluetooth devices and returns the one tapped to the caller. onCreate
 * adds one entry per bonded device, made of the name, a newline, the address and a newline.
 * onListItemClick puts that whole entry under the ADRESA extra with RESULT_OK and then finishes.
 * No discovery is done, so only paired devices appear, and an empty set leaves the list empty.
 */
package quararo.kontrola;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Set;

public class PretragaBTUredjaja extends ListActivity {
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		getListView().setBackgroundColor(Color.BLACK);
    	super.onCreate(savedInstanceState);
		Log.v("OJHAAA","Intent startovan");
		ArrayAdapter<String> btArrayAdapter = new ArrayAdapter<String>(this,R.layout.listlejaut);
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		int brojdevajsa = pairedDevices.size();
		if (brojdevajsa > 0){
			for(BluetoothDevice device: pairedDevices){
				String deviceBTName = device.getName();
				String deviceaddr = device.getAddress();
				// The caller splits this text on newlines and reads the address from index 1.
				btArrayAdapter.add(deviceBTName+"\n"+deviceaddr+"\n");
				Log.v("uredjaj", deviceBTName);
				}
		}
		setListAdapter(btArrayAdapter);
	}
    
    /**
     * Maps a major device class constant to a label, returning "unknown!" for any value not
     * listed; WEARABLE yields the AUDIO_VIDEO label.
     */
    private String getBTMajorDeviceClass(int major){
		String btClass = null;
		switch(major){
		case BluetoothClass.Device.Major.AUDIO_VIDEO:
			btClass = "AUDIO_VIDEO";
			break;
		
		case BluetoothClass.Device.Major.COMPUTER:
			btClass = "COMPUTER";
			break;
			
		case BluetoothClass.Device.Major.HEALTH:
			btClass = "HEALTH";
			break;
			
		case BluetoothClass.Device.Major.IMAGING:
			btClass = "IMAGING";
			break;
			
		case BluetoothClass.Device.Major.MISC:
			btClass = "MISC";
			break;
			
		case BluetoothClass.Device.Major.NETWORKING:
			btClass = "NETWORKING";
			break;
			
		case BluetoothClass.Device.Major.PERIPHERAL:
			btClass = "PERIPHERAL";
			break;
			
		case BluetoothClass.Device.Major.PHONE:
			btClass = "PHONE";
			break;
			
		case BluetoothClass.Device.Major.TOY:
			btClass = "TOY";
			break;
			
		case BluetoothClass.Device.Major.UNCATEGORIZED:
			btClass = "UNCATEGORIZED";
			break;
			
		case BluetoothClass.Device.Major.WEARABLE:
			btClass = "AUDIO_VIDEO";
			break;
			
		default:
			btClass = "unknown!";
		}
		
		return btClass;
	}
    
    
@Override
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		super.onListItemClick(l, v, position, id);
		String selectedValue = (String)getListAdapter().getItem(position);
		Intent intent = new Intent();
		// The extra is added after setResult, but it goes into the same Intent object, so the
		// caller still receives it when finish delivers the result.
		setResult(RESULT_OK,intent);
		intent.putExtra("ADRESA", selectedValue);
		finish();
	}
	
	
}
