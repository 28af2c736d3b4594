/*
 * Turns screen touches into offset messages sent over a Bluetooth serial link. onCreate switches
 * Bluetooth on through ukljuciBT and polls every 100 ms until ukljucen is set, then opens the
 * device picker. onActivityResult takes the chosen address, and povezi retries the connection
 * every 300 ms. Once connected, primaj starts a sender loop (stalni) and a reader loop. The touch
 * listener and the sender share the static coordinates in vars and the volatile salji flag, while
 * gasi closes the link, disables the adapter, clears the loop flags and finishes the activity.
 */
package quararo.kontrola;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothUpravljanjeActivity extends Activity {
	BluetoothSocket btSocket;
	BluetoothDevice remoteDevice;
	// Serial Port Profile UUID
	final UUID mojUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	BluetoothAdapter mojBT = BluetoothAdapter.getDefaultAdapter();
	boolean pretisnut = false;
	/**
	 * Keeps the reader loop in primaj running; cleared by gasi.
	 */
	boolean primaj = false;
	boolean povezan = false;
	/**
	 * Set once the adapter reports STATE_ON, which the Runnable posted in onCreate waits for.
	 */
	volatile boolean ukljucen = false;
	String primljeno = "";
	/**
	 * Set by gasi so the retry loop in povezi also stops when no connection was ever made.
	 */
	boolean gotovo = false;
	/**
	 * Keeps the sender loop in stalni running; cleared by gasi.
	 */
	boolean radi = true;
	boolean updateUI = true;
	
	int stanje = 0;
	int brojPokusaja = 0;
	
	/**
	 * Raised on each ACTION_DOWN and cleared by the sender before it reads the coordinates, so
	 * touches during the sender's pause collapse into one message with the latest position.
	 */
	volatile boolean salji = false;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        int height = dm.heightPixels; 
        int width = dm.widthPixels;
        
        // The screen centre is the origin for shown and sent offsets; a 1080x1920 screen gives
        // 540,960.
        vars.nulta_koord_y = height/2;
        vars.nulta_koord_x = width/2;
        
        
        
        ukljuciBT();
        
        final Intent intent1 = new Intent(BluetoothUpravljanjeActivity.this,PretragaBTUredjaja.class);
        final Handler cekaj = new Handler();
        // wait for Bluetooth without holding up the screen
        cekaj.post(new Runnable(){
			public void run(){
				// Re-posts itself on the main thread until ukljucen is set, so the picker opens
				// only once Bluetooth is on.
				if (ukljucen == false) cekaj.postDelayed(this, 100);
				else startActivityForResult(intent1,1);
			}
        });
        
        final TextView textView = findViewById(R.id.textView);
        
        
        View touchView = findViewById(R.id.touchView);
        touchView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event){
				switch(event.getAction()){
				// Only ACTION_DOWN updates the position; other actions are still consumed by
				// returning true.
				case MotionEvent.ACTION_DOWN: 
					vars.x_koord=Math.round(event.getX());
					vars.y_koord=Math.round(event.getY());
					textView.setText("Touch coordinates : " + String.valueOf(vars.x_koord-vars.nulta_koord_x) + "x" + String.valueOf(vars.y_koord-vars.nulta_koord_y));
					
					salji=true;
				}
				
				return true;
			}
        	
        });
        
        
    }
    
    
    public void stalni(){
    	Thread stalno = new Thread(){
			public void run(){
				while(radi){
					if(salji == true){
					salji = false;
					byte[] poruka = new byte[5];
					
					// Offsets are doubled and Y is negated so that upward is positive; a touch at
					// 600,900 with origin 540,960 gives 120 and 120.
					int pomerajX = (vars.x_koord-vars.nulta_koord_x)*2;
					int pomerajY = ((vars.y_koord-vars.nulta_koord_y)*2)*(-1);
					
					// header byte, then x and y offsets as big-endian 16-bit values
					poruka[0] = 0x7;
					// Only the low 16 bits are kept, so 120 becomes the bytes 0x00,0x78.
					poruka[2] = (byte)(pomerajX & 0xff);
					poruka[1] = (byte)((pomerajX >> 8) & 0xff);
					
					poruka[4] = (byte)(pomerajY & 0xff);
					poruka[3] = (byte)((pomerajY >> 8) & 0xff);
					
					try {
						OutputStream tmpOut = btSocket.getOutputStream();
						tmpOut.write(poruka);
					} catch (IOException e) {
								gasi();
					}
					
					try {
						// This pause follows each send and holds sending to about one message per
						// 300 ms.
						sleep(300);
					} catch (InterruptedException e) {
					}
					}
				}
			}
		};
		stalno.start();
    }
    
    private void BluetoothPovezivanje() throws IOException{
    	povezi();
    }
    
    public void povezi(){
    	Thread povez = new Thread(){
			public void run(){
				while(povezan == false && gotovo == false){
					try {
						// Drops the socket from a failed attempt before building a new one.
						if (btSocket != null) btSocket.close();
						btSocket = remoteDevice.createRfcommSocketToServiceRecord(mojUUID);
						btSocket.connect();
					// The link counts only if the device is bonded; otherwise the loop tries again
					// after the pause.
					if(remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED){
						primaj = true;
						povezan = true;
						radi = true;
						// primaj only starts the reader and sender threads, so this loop ends next
						// round because povezan is now true.
						primaj();
					}}
					
					catch (IOException e) {
					}
					try {
						sleep(300);
					} catch (InterruptedException e2) {
					}
				}
			}
		};
		povez.start();
    }
    
    public void ukljuciBT(){  
        // When the adapter is off, a background thread polls getState until STATE_ON; otherwise
        // ukljucen is set at once.
        if(!(mojBT.isEnabled())){
        	mojBT.enable();
        	Thread cekanje = new Thread(){
				public void run(){
					while(ukljucen == false){
						if(mojBT.getState()==BluetoothAdapter.STATE_ON){
							ukljucen = true;
						}
					}
					
				}
			};
			cekanje.start();
        }
        else{
        	ukljucen=true;
        }
    }
    
    
    public void primaj(){
    	
    	stalni();
    	
    	Thread t = new Thread(){
			
			public void run(){
				while(primaj){
					InputStream tmpIn;
					try {
						tmpIn = btSocket.getInputStream();
						byte[] buffer = new byte[1024];
						int bytes;
						// read blocks until data arrives and returns -1 at end of stream.
						bytes = tmpIn.read(buffer);
						if (bytes < 0) {
							// stream closed by the remote device
							gasi();
						} else {
							// The text is overwritten at once, so incoming data serves only to
							// notice a closed or failed link.
							primljeno = new String(buffer, 0, bytes);
							primljeno = "";
						}
					} catch (IOException e) {
								gasi();
					}
				}
			}
		};
		t.start();
    }
    
    public void gasi(){
		try{
			// povezan is false while povezi is still retrying, so in that case no socket is closed
			// here.
			if(povezan){
			btSocket.close();}
			povezan=false;
			primaj=false;
			
			try{
			// Errors from disabling the adapter are ignored so the flags below are still cleared.
			mojBT.disable();
			}
			catch(Exception e){
			}
			
			ukljucen = false;
			gotovo = true;
			radi = false;
			// gasi can be reached from the sender, the reader or the main thread.
			finish();
		}
		catch(IOException e){}
	}
    
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		if (resultCode == Activity.RESULT_OK){
			// The picker returns "name\naddress\n", so index 1 of the split holds the address.
			String[] adr = data.getExtras().getString("ADRESA").split("\n");
    		remoteDevice = mojBT.getRemoteDevice(adr[1]);
    		try {
				BluetoothPovezivanje();
			} catch (IOException e) {
				gasi();
			}
		}
		
	}
    
}
