/*
 * Shared fixture for the Robolectric tests. It starts the local WeatherServer once and keeps it in
 * a static field. It steers java.net HTTP requests to that server, to a closed port, or to a
 * fixed-answer server by rewriting the http.proxyHost and http.proxyPort system properties. setUp
 * must run before each test: it also fakes a connected Wi-Fi network and clears the
 * CityWeatherManager and MainActivity statics. addCity then seeds weather files, and idleUntil
 * waits on background work while advancing the main looper.
 */
package com.NordeNo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.NordeNo.activity.MainActivity;
import com.NordeNo.data.CityWeatherManager;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import weather.WeatherServer;

/**
 * What the tests need of the host: the weather stand-in on loopback with the proxy setting
 * pointing at it, a named network as a device has, and fresh app singletons.
 */
public class TestHost {

	/**
	 * Started on the first setUp and kept for later tests; port 0 lets the system pick a free
	 * port, which server.port() reports.
	 */
	private static WeatherServer server;
	private static HttpServer faulty;
	/**
	 * Volatile because the server's handler thread reads the body that test code sets.
	 */
	private static volatile String faultyBody;

	public static void setUp() throws Exception {
		if (server == null) {
			server = WeatherServer.start(0);
		}
		// Each test starts with the proxy on the weather server, undoing any serverDown or
		// serverAnswers from before.
		serverDown(false);
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// mTypeName is set by reflection so the network reports WIFI as its type name.
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(info);
		// Nulling these statics drops state that a previous test left in them.
		ReflectionHelpers.setStaticField(CityWeatherManager.class, "mInstance", null);
		MainActivity.mCityWeatherManager = null;
		MainActivity.mCurCityWeatherInfo = null;
		MainActivity.mCalendarInfo = null;
	}

	/** Points the proxy at a closed port (true) or back at the stand-in (false). */
	public static void serverDown(boolean down) {
		// Both properties are set on every call: the host stays on loopback and only the port
		// changes.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(down ? 9 : server.port()));
	}

	/** Points the proxy at a server that answers every request 200 with this body, as a faulty service might. */
	public static void serverAnswers(String body) throws Exception {
		if (faulty == null) {
			// Created once on a free loopback port; later calls only swap the body.
			faulty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			faulty.createContext("/", exchange -> {
				byte[] bytes = faultyBody.getBytes("UTF-8");
				// An empty body is sent with length -1, which HttpServer takes as no response
				// body, so the client gets a 200 with nothing to read.
				exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			});
			faulty.start();
		}
		faultyBody = body;
		// Only the port changes here; serverDown already set the host to loopback.
		System.setProperty("http.proxyPort", String.valueOf(faulty.getAddress().getPort()));
	}

	/** Writes the stand-in's weather of the city where the app's download would. */
	public static void addCity(String id) throws Exception {
		// The fetch follows the proxy, so setUp must have run first. The answer is copied
		// unchanged to weather_<id>.xml in the files directory.
		InputStream in = new URL("http://weather.example/xml/weather/weather_and.jsp?cid=" + id).openStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		in.transferTo(bytes);
		in.close();
		FileOutputStream out = new FileOutputStream(context().getFilesDir() + "/weather_" + id + ".xml");
		out.write(bytes.toByteArray());
		out.close();
	}

	/** Idles the main looper until done holds, for at most ten seconds. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// The condition is checked before each step, so a condition that already holds returns at
		// once. Each round sleeps 20 ms of real time for background threads and then advances the
		// looper 20 ms, with a limit of ten seconds of wall time.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Fails unless each text view shows its text whole: laid out at least as large as it measures unbounded. */
	public static void assertShownWhole(View root, int... ids) {
		for (int id : ids) {
			View view = root.findViewById(id);
			int width = view.getWidth();
			int height = view.getHeight();
			// Measuring unbounded gives the size the view wants; a laid-out size below it on
			// either axis means clipped text. The message reads like "text_yundong 80x20 of
			// 96x20".
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			String what = root.getResources().getResourceEntryName(id) + " " + width + "x" + height + " of "
					+ view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
			Assert.assertTrue(what, width >= view.getMeasuredWidth() && height >= view.getMeasuredHeight());
		}
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
