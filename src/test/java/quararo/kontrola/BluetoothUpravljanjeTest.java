/*
 * Tests drive the Bluetooth control app in Robolectric through the helpers in Pokretanje. Those
 * helpers set the paired devices with Bluetooth off, launch the main activity, open the picker it
 * asks for, hand the picker's result back and poll until connected. The tests cover enabling
 * Bluetooth before the picker, the picker's rows and result, connecting once bonded, cancelling,
 * the bytes a touch sends, and shutdown on hang-up or a failed write.
 */
package quararo.kontrola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothUpravljanjeTest {
	/**
	 * Parsed by upari as comma-separated "name@address" entries, so picker row 0 is Robot and row
	 * 1 is Lampa.
	 */
	static final String UREDJAJI = "Robot@00:11:22:33:44:55,Lampa@00:11:22:33:44:66";

	/** Launches the app and picks the second device. */
	static BluetoothUpravljanjeActivity izaberi() throws Exception {
		BluetoothUpravljanjeActivity glavna = Pokretanje.pokreni();
		PretragaBTUredjaja birac = Pokretanje.birac(glavna);
		shadowOf(birac.getListView()).performItemClick(1);
		Pokretanje.vrati(glavna, birac);
		return glavna;
	}

	/**
	 * cekaj gives up after about five seconds without failing, so a missed connection surfaces in
	 * the caller's later asserts.
	 */
	static BluetoothUpravljanjeActivity povezi() throws Exception {
		Pokretanje.upari(UREDJAJI);
		BluetoothUpravljanjeActivity glavna = izaberi();
		Pokretanje.cekaj(glavna);
		return glavna;
	}

	/** An adapter that, like a device's, takes its time to turn on. */
	@Implements(BluetoothAdapter.class)
	public static class SporiAdapter extends ShadowBluetoothAdapter {
		@Implementation
		protected boolean enable() {
			// The adapter stays in TURNING_ON, so the app cannot see Bluetooth on until the helper
			// thread sets STATE_ON.
			setState(BluetoothAdapter.STATE_TURNING_ON);
			return true;
		}
	}

	@Test
	@Config(shadows = SporiAdapter.class)
	public void pokretanjeUkljucujeBluetoothIOtvaraBirac() throws Exception {
		Pokretanje.upari("");
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		final CountDownLatch prikazan = new CountDownLatch(1);
		// The thread waits for the countdown, or five seconds, before finishing the adapter's
		// start-up, so the picker must not be requested before then.
		new Thread() {
			public void run() {
				try { prikazan.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) {}
				shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
			}
		}.start();
		BluetoothUpravljanjeActivity glavna = Pokretanje.pokreni();
		// the screen is up while Bluetooth turns on; the picker waits for it
		assertNull(shadowOf(glavna).peekNextStartedActivityForResult());
		prikazan.countDown();
		Pokretanje.birac(glavna);
		assertTrue(glavna.mojBT.isEnabled());
		assertTrue((glavna.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// These origins give the touch test's numbers: the touch 170, 230 shows 170-160=10 and
		// 230-235=-5.
		assertEquals(160, vars.nulta_koord_x);
		assertEquals(235, vars.nulta_koord_y);
		IntentForResult zahtev = shadowOf(glavna).getNextStartedActivityForResult();
		assertEquals(PretragaBTUredjaja.class.getName(), zahtev.intent.getComponent().getClassName());
		assertEquals(1, zahtev.requestCode);
	}

	@Test
	public void biracNavodiUpareneIVracaIzabraniRed() throws Exception {
		Pokretanje.upari("");
		// With nothing paired, the picker lists no rows.
		assertEquals(0, Robolectric.buildActivity(PretragaBTUredjaja.class).setup().get().getListView().getCount());
		Pokretanje.upari(UREDJAJI);
		PretragaBTUredjaja birac = Robolectric.buildActivity(PretragaBTUredjaja.class).setup().get();
		ListView lista = birac.getListView();
		assertEquals(2, lista.getCount());
		// A row is the name and address, each followed by a newline, and the ADRESA extra carries
		// that whole row text.
		assertEquals("Robot\n00:11:22:33:44:55\n", lista.getItemAtPosition(0));
		shadowOf(lista).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(birac).getResultCode());
		assertEquals("Lampa\n00:11:22:33:44:66\n", shadowOf(birac).getResultIntent().getStringExtra("ADRESA"));
		assertTrue(birac.isFinishing());
	}

	@Test
	public void izabraniUredjajSePovezujeKadJeUparen() throws Exception {
		Pokretanje.upari(UREDJAJI);
		BluetoothDevice lampa = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
		// While the bond is still BONDING, the first connection attempt must fail.
		shadowOf(lampa).setBondState(BluetoothDevice.BOND_BONDING);
		BluetoothUpravljanjeActivity glavna = izaberi();
		Thread.sleep(700);
		assertFalse(glavna.povezan);
		// The refused socket is kept so the test can later check that it stays unconnected while a
		// new socket connects.
		BluetoothSocket odbijen = glavna.btSocket;
		Thread.sleep(400);
		assertFalse(odbijen.isConnected());
		shadowOf(lampa).setBondState(BluetoothDevice.BOND_BONDED);
		Pokretanje.cekaj(glavna);
		assertTrue(glavna.povezan);
		assertEquals("00:11:22:33:44:66", glavna.remoteDevice.getAddress());
		assertTrue(glavna.btSocket.isConnected());
		// Hanging up ends the app's connection so nothing keeps running into the next test.
		Pokretanje.prekini(glavna);
	}

	@Test
	public void otkazanBiracNePovezujeNista() throws Exception {
		Pokretanje.upari(UREDJAJI);
		BluetoothUpravljanjeActivity glavna = Pokretanje.pokreni();
		PretragaBTUredjaja birac = Pokretanje.birac(glavna);
		// Back cancels the picker, so the main activity receives a result without an address.
		birac.onBackPressed();
		Pokretanje.vrati(glavna, birac);
		assertNull(glavna.remoteDevice);
		assertFalse(glavna.isFinishing());
	}

	@Test
	public void dodirSeSaljeUredjaju() throws Exception {
		BluetoothUpravljanjeActivity glavna = povezi();
		// The frame is 07, then x offset times two, then y offset times minus two, each as
		// big-endian 16 bits: 10 gives 00 14 and -5 gives 00 0a.
		assertEquals("07 00 14 00 0a", Pokretanje.dodirni(glavna, 170, 230));
		assertEquals("Touch coordinates : 10x-5", ((TextView) glavna.findViewById(R.id.textView)).getText().toString());
		// a second touch while the first is being sent still reaches the device
		glavna.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 170, 230, 0));
		Thread.sleep(100);
		// The touch 60, 275 gives offsets -100 and 40, sent as ff 38 (-200) and ff b0 (-80), after
		// the first frame.
		assertEquals("07 00 14 00 0a 07 ff 38 ff b0", Pokretanje.dodirni(glavna, 60, 275));
		Pokretanje.prekini(glavna);
	}

	@Test
	public void prekidUredjajaGasiAplikaciju() throws Exception {
		BluetoothUpravljanjeActivity glavna = povezi();
		// Closing the device's input end makes the app's read end, which must finish the activity
		// and turn Bluetooth off.
		Pokretanje.prekini(glavna);
		assertTrue(glavna.isFinishing());
		assertFalse(glavna.mojBT.isEnabled());
		assertFalse(glavna.btSocket.isConnected());
	}

	@Test
	public void neuspeloSlanjeGasiAplikaciju() throws Exception {
		BluetoothUpravljanjeActivity glavna = povezi();
		// Closing the sink makes the app's next write fail.
		shadowOf(glavna.btSocket).getOutputStreamSink().close();
		Pokretanje.dodirni(glavna, 170, 230);
		assertTrue(glavna.isFinishing());
		assertFalse(glavna.mojBT.isEnabled());
		Pokretanje.prekini(glavna);
	}
}
