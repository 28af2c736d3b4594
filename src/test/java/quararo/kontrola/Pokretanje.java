package quararo.kontrola;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Start: runs Kontrola in its host, Robolectric, whose Bluetooth shadows stand in
 * for the adapter and the remote device, and does the host's and the user's part:
 * mvn -q test -Dtest=Pokretanje -Duredjaji=ime@adresa,... -Dizbor=red -Ddodiri=x:y,...
 */
@RunWith(RobolectricTestRunner.class)
public class Pokretanje {
	/** A device hands out a new socket for each call, as Android does; Robolectric's shadow shares one. */
	@Implements(BluetoothDevice.class)
	public static class Uredjaj extends ShadowBluetoothDevice {
		/**
		 * Each call returns a fresh socket, so a socket refused earlier is not the one a later
		 * connect uses.
		 */
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
			return Shadow.newInstanceOf(BluetoothSocket.class);
		}
	}

	/** Bluetooth off, and the paired devices given as "ime@adresa,ime@adresa". */
	static void upari(String uredjaji) {
		BluetoothAdapter mojBT = BluetoothAdapter.getDefaultAdapter();
		// Keeps the order given, so row numbers follow the argument.
		Set<BluetoothDevice> upareni = new LinkedHashSet<BluetoothDevice>();
		// Splitting "" yields one empty entry, which is skipped, so "" means no paired devices. An
		// entry without "@" throws.
		for (String u : uredjaji.split(",")) {
			if (u.isEmpty()) continue;
			String[] d = u.split("@");
			BluetoothDevice uredjaj = mojBT.getRemoteDevice(d[1]);
			shadowOf(uredjaj).setName(d[0]);
			shadowOf(uredjaj).setBondState(BluetoothDevice.BOND_BONDED);
			upareni.add(uredjaj);
		}
		shadowOf(mojBT).setBondedDevices(upareni);
		// Bluetooth starts off, so the app has to enable it itself.
		mojBT.disable();
	}

	/** Launches the launcher activity that the manifest names. */
	static BluetoothUpravljanjeActivity pokreni() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Intent intent = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		// The cast below throws ClassCastException if the manifest's launcher is another activity.
		Class<? extends Activity> klasa = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return (BluetoothUpravljanjeActivity) Robolectric.buildActivity(klasa, intent).setup().get();
	}

	/** Lets the main thread run, as a device's would, until the main activity asks for the picker, and opens it. */
	static PretragaBTUredjaja birac(Activity glavna) throws InterruptedException {
		// Up to 500 rounds, about 5 s. Sleeping lets the app's other threads work, and idling runs
		// what they post to the paused main looper. If nothing is requested by then, the next line
		// throws NullPointerException.
		for (int i = 0; i < 500 && shadowOf(glavna).peekNextStartedActivityForResult() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// Peeking leaves the request in place for vrati.
		Intent zahtev = shadowOf(glavna).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(PretragaBTUredjaja.class, zahtev).setup().get();
	}

	/** Hands the picker's result back to the main activity, as Android would. */
	static void vrati(Activity glavna, Activity birac) {
		// Takes the request so the result matches its request code.
		shadowOf(glavna).receiveResult(shadowOf(glavna).getNextStartedActivityForResult().intent,
				shadowOf(birac).getResultCode(), shadowOf(birac).getResultIntent());
	}

	/** Waits until the app has connected. */
	static void cekaj(BluetoothUpravljanjeActivity glavna) throws InterruptedException {
		// Gives up silently after about 5 s, so callers check povezan themselves.
		for (int i = 0; i < 500 && !glavna.povezan; i++) Thread.sleep(10);
	}

	/** Touches the absolute screen point x, y and returns the bytes that the device received. */
	static String dodirni(BluetoothUpravljanjeActivity glavna, int x, int y) throws Exception {
		glavna.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Leaves time for the bytes to reach the sink.
		Thread.sleep(500);
		InputStream uredjaj = shadowOf(glavna.btSocket).getOutputStreamSink();
		String primljeno = "";
		while (uredjaj.available() > 0) primljeno += String.format(" %02x", uredjaj.read());
		return primljeno.trim();
	}

	/** The device hangs up; waits until the app has finished. */
	static void prekini(BluetoothUpravljanjeActivity glavna) throws Exception {
		// Closing the feeder ends the stream the app reads from.
		shadowOf(glavna.btSocket).getInputStreamFeeder().close();
		for (int i = 0; i < 500 && !glavna.isFinishing(); i++) Thread.sleep(10);
	}

	@Test
	public void kontrola() throws Exception {
		upari(System.getProperty("uredjaji", ""));
		BluetoothUpravljanjeActivity glavna = pokreni();
		TextView ekran = glavna.findViewById(R.id.textView);
		System.out.println("Screen: " + ekran.getText() + "\nBluetooth on: " + glavna.mojBT.isEnabled());
		PretragaBTUredjaja birac = birac(glavna);
		ListView lista = birac.getListView();
		for (int i = 0; i < lista.getCount(); i++) System.out.print("Row " + i + ": " + lista.getItemAtPosition(i));
		// Row 0 unless -Dizbor is given.
		int izbor = Integer.parseInt(System.getProperty("izbor", "0"));
		System.out.println("Tapped row " + izbor);
		shadowOf(lista).performItemClick(izbor);
		vrati(glavna, birac);
		cekaj(glavna);
		System.out.println("Connected to " + glavna.remoteDevice.getAddress() + ": " + glavna.povezan);
		for (String d : System.getProperty("dodiri", "").split(",")) {
			if (d.isEmpty()) continue;
			String[] xy = d.split(":");
			String primljeno = dodirni(glavna, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
			System.out.println("Touched " + d + ": " + ekran.getText() + "; device received: " + primljeno);
		}
		prekini(glavna);
		System.out.println("Device hung up. Finished: " + glavna.isFinishing() + ", Bluetooth on: " + glavna.mojBT.isEnabled());
	}
}
