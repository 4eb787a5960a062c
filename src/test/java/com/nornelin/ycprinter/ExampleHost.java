/*
 * Plays the engine's part under Robolectric. Each script line either adds a device to the bonded
 * set or calls the matching jsmethod_ on one Printer. A search is answered by tapping the picker's
 * first row. After every step, whatever reached the shared Bluetooth socket is drained and printed
 * in hex.
 */
package com.nornelin.ycprinter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.*;
import java.nio.file.*;
import java.util.*;

/**
 * The start, as the engine: hands the real Printer each `method {json}` line of the file -Dcalls names
 * (`pair` pairs a printer with the phone); prints the answers and the printer's bytes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {
	/** Bluetooth on; the printer's side of the link. */
	static PipedInputStream printerSide() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// A step's bytes are read only after the call returns, on this same thread, so the 1 MiB
		// buffer must hold them all; a fuller pipe would block the writer forever.
		PipedInputStream printer = new PipedInputStream(1 << 20);
		// Robolectric has one socket for all
		shadowOf(adapter.getRemoteDevice("00:00:00:00:00:00").createRfcommSocketToServiceRecord(null))
				.setOutputStream(new PipedOutputStream(printer));
		return printer;
	}

	static void call(Printer printer, String method, UZModuleContext call) throws Exception {
		Printer.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(printer, call);
		// Runs the messages the call posted to the main looper, such as BluetoothService's state
		// changes, so answers sent from them are in before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user taps a row of the screen started; the engine hands the result on. */
	static void tap(Printer printer, IntentForResult started, int row) {
		DeviceListActivity screen = Robolectric.buildActivity(DeviceListActivity.class, started.intent).setup().get();
		shadowOf(screen.getListView()).performItemClick(row);
		printer.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void run() throws Exception {
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		Printer printer = new Printer(new UZWebView(page));
		PipedInputStream printerSide = printerSide();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> paired = new HashSet<>();
		// The calls property must name the script file. Lines split at the first space, so
		// "printText {"content":"hi"}" gives printText and its JSON, and a line without a space
		// throws.
		for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
			System.out.println("> " + line);
			String method = line.substring(0, line.indexOf(' '));
			String json = line.substring(method.length() + 1);
			if (method.equals("pair")) {
				paired.add(adapter.getRemoteDevice(new JSONObject(json).getString("mac")));
				// setBondedDevices replaces the whole set, so every device paired so far is passed
				// again.
				shadowOf(adapter).setBondedDevices(paired);
				continue;
			}
			call(printer, method, new UZModuleContext(json));
			if (method.equals("search")) {
				tap(printer, shadowOf(page).getNextStartedActivityForResult(), 0);
			}
			byte[] sent = printerSide.readNBytes(printerSide.available());
			if (sent.length > 0) {
				System.out.println("  printer: " + HexFormat.ofDelimiter(" ").formatHex(sent));
			}
		}
	}
}
