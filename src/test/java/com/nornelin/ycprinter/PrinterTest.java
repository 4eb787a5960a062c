/*
 * Calls Printer's JS methods and checks both the JSON they answer and the exact bytes that reach
 * the shared socket, through ExampleHost's call and pipe. Every test starts from a new page,
 * Printer and pipe. Each call gets a Call context that keeps its answer instead of printing it.
 */
package com.nornelin.ycprinter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.PipedInputStream;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterTest {
	private static final String MAC = "{\"mac\":\"00:11:22:33:44:55\"}";
	private Activity page;
	private Printer printer;
	private PipedInputStream printerSide;
	/**
	 * The latest call's context is kept so a test can read an answer that arrives later, as after
	 * onActivityResult.
	 */
	private Call last;

	private static class Call extends UZModuleContext {
		JSONObject answer;

		Call(String json) throws Exception {
			super(json);
		}
		@Override
		public void success(JSONObject ret, boolean delete) {
			// Only the last answer is kept; a later success on the same context overwrites it, and
			// delete is ignored.
			answer = ret;
		}
	}

	@Before
	public void setUp() throws Exception {
		// mService is static, so without this a link made by one test would still be there in the
		// next.
		Printer.mService = null;
		page = Robolectric.buildActivity(Activity.class).setup().get();
		printer = new Printer(new UZWebView(page));
		printerSide = ExampleHost.printerSide();
	}

	private JSONObject call(String method, String json) throws Exception {
		last = new Call(json);
		ExampleHost.call(printer, method, last);
		return last.answer;
	}

	private byte[] sent() throws Exception {
		return printerSide.readNBytes(printerSide.available());
	}

	@Test
	public void registerAnswersConnected() throws Exception {
		// another page's module made the service
		new Printer(new UZWebView(page)).jsmethod_register(new Call("{}"));
		assertEquals("connected", call("register", MAC).getString("status"));
	}

	@Test
	public void printTextSendsGbkTextAndNewline() throws Exception {
		call("register", MAC);
		assertTrue(call("printText", "{\"content\":\"小票\"}").getBoolean("success"));
		// Only the GBK text and a newline arrive, with no command bytes around them.
		assertArrayEquals("小票\n".getBytes("GBK"), sent());
	}

	@Test
	public void printQrcodeSendsCenteredQrCommandWithLengthLowByteFirst() throws Exception {
		call("register", MAC);
		call("printQrcode", "{\"content\":\"AB\"}");
		// ESC a 1 before and ESC a 0 after center the code and then return to the left. The length
		// of "AB" goes as 2 then 0, so 300 bytes would go as 44 then 1.
		assertArrayEquals(new byte[] { 0x1b, 0x61, 1, 0x1b, 0x5a, 0, 1, 8, 2, 0, 'A', 'B', 0x1b, 0x61, 0 }, sent());
	}

	@Test
	public void printImageSendsTheImageDotsAsRaster() throws Exception {
		call("register", MAC);
		call("printImage", "{\"img_url\":\"src/test/resources/dot.png\"}");
		// 3x2, one dark dot at column 1 of row 1
		byte[] expected = new byte[8 + 2 * 48];
		// An 8-byte header comes first, then 2 rows of 48 bytes each, so the canvas is 48 × 8 =
		// 384 dots wide.
		System.arraycopy(new byte[] { 0x1d, 0x76, 0x30, 0, 48, 0, 2, 0 }, 0, expected, 0, 8);
		// The dot at column 1 of row 1 lands in byte 8 + 1 × 48 + 1 / 8 = 56, as bit 0x80 >> 1 =
		// 0x40.
		expected[8 + 48] = 0x40;
		assertArrayEquals(expected, sent());
	}

	@Test
	public void printAfterCloseAnswersNotConnected() throws Exception {
		call("close", "{}");
		assertFalse(call("printText", "{\"content\":\"x\"}").getBoolean("success"));
		call("register", MAC);
		call("close", "{}");
		assertFalse(call("printText", "{\"content\":\"x\"}").getBoolean("success"));
	}

	@Test
	public void searchAnswersTheTappedPairedDevice() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A LinkedHashSet fixes the order the devices are handed over in, so row 1 is expected to
		// be the second address.
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(
				List.of(adapter.getRemoteDevice("00:11:22:33:44:55"), adapter.getRemoteDevice("66:77:88:99:AA:BB"))));
		call("search", "{}");
		IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
		ExampleHost.tap(printer, started, 1);
		assertEquals("66:77:88:99:AA:BB", last.answer.getString("mac"));
		call("search", "{}");
		// A second search is cancelled with no intent, reusing the first request code, and the
		// newest context is answered with success false.
		printer.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
		assertFalse(last.answer.getBoolean("success"));
	}

	@Test
	public void registerErrors() throws Exception {
		assertEquals("未能连接到蓝牙打印机，请到设置界面重新设置", call("register", "{\"mac\":\"printer\"}").getString("msg"));

		// unreachable: the closed socket refuses to connect
		BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:00").createRfcommSocketToServiceRecord(null).close();
		// Once the connect fails, register answers success false with status lost.
		assertFalse(call("register", MAC).getBoolean("success"));
		assertEquals("lost", last.answer.getString("status"));

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertEquals("未打开蓝牙，请在打开蓝牙后重试", call("register", MAC).getString("msg"));
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(page).getNextStartedActivityForResult().intent.getAction());

		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// Clearing the static service keeps register from reusing the one made while Bluetooth was
		// supported.
		Printer.mService = null;
		assertEquals("蓝牙不可用", call("register", MAC).getString("msg"));
	}
}
