/*
 * Checks two users of the visualization code: ToyExample.main, which leaves nine PNG files in the
 * working directory, and VisualizationServlet, served by an embedded Jetty server on a free
 * loopback port. The servlet test drives a single session through get. get stores each request's
 * connection in con and replays the first Set-Cookie pair, so body and hasRed always read the
 * response of the latest get.
 */
package ims.util.visualtrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

public class VisualTest {

	/** ToyExample writes into the working directory, so the files are checked and removed there. */
	@Test
	public void toyExampleWritesOnePngPerStep() throws IOException {
		File[] f = new File[9];
		// The names run from foo-test.0000.png to foo-test.0008.png, and the single digit i works
		// only for fewer than ten files.
		for(int i = 0; i < f.length; ++i) f[i] = new File("foo-test.000" + i + ".png");
		try {
			ToyExample.main(new String[0]);
			BufferedImage first = ImageIO.read(f[0]), last = ImageIO.read(f[8]);
			for(File x: f) assertNotNull(x + " is no image", ImageIO.read(x));
			// the first step has no arcs; the last has arcs above the words
			assertTrue(last.getHeight() > first.getHeight());
		} finally {
			// The files are deleted even when an assertion fails, so a rerun starts without them.
			for(File x: f) x.delete();
		}
	}

	private int port;
	private String cookie;
	private HttpURLConnection con;

	private int get(String query) throws IOException {
		// Proxy.NO_PROXY keeps system proxy settings from intercepting the loopback requests.
		con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/vis?" + query).openConnection(Proxy.NO_PROXY);
		if(cookie != null) con.setRequestProperty("Cookie", cookie);
		int code = con.getResponseCode();
		String sc = con.getHeaderField("Set-Cookie");
		// Only the name=value pair before the first semicolon is kept and sent on later requests,
		// so the servlet sees the same session.
		if(sc != null) cookie = sc.split(";")[0];
		return code;
	}

	private String body() throws IOException {
		try(InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private boolean hasRed(String query) throws IOException {
		assertEquals(200, get(query));
		assertEquals("image/png", con.getContentType());
		try(InputStream in = con.getInputStream()) {
			return hasRed(ImageIO.read(in));
		}
	}

	private static boolean hasRed(BufferedImage img) {
		for(int x = 0; x < img.getWidth(); ++x)
			for(int y = 0; y < img.getHeight(); ++y)
				if((img.getRGB(x, y) & 0xffffff) == 0xff0000) return true;
		return false;
	}

	@Test
	public void servletStepsThroughTransitions() throws Exception {
		Server server = new Server();
		ServerConnector conn = new ServerConnector(server);
		conn.setHost("127.0.0.1");
		// Port 0 lets the system pick a free port, which is read back after start.
		conn.setPort(0);
		server.addConnector(conn);
		// SESSIONS turns on the session support that the cookie handling in get relies on.
		ServletContextHandler h = new ServletContextHandler(ServletContextHandler.SESSIONS);
		h.addServlet(VisualizationServlet.class, "/vis");
		server.setHandler(h);
		server.start();
		try {
			port = conn.getLocalPort();
			// %3C and %3E encode < and >, and the page must show them escaped.
			assertEquals(200, get("sentence=John+saw+%3CMary%3E"));
			String page = body();
			assertTrue(page.contains("tr=a"));
			assertFalse(page.contains("tr=b"));
			assertTrue(page.contains("&lt;Mary&gt;"));
			// LA needs two words on the stack
			assertEquals(400, get("sig=0&tr=b"));
			// sig lists the steps taken so far: 0 is the start and each letter is one transition,
			// so two a steps lead to signature 0aa.
			assertEquals(200, get("sig=0&tr=a"));
			assertEquals(200, get("sig=0a&tr=a"));
			assertTrue(body().contains("Signature 0aa"));
			assertEquals(200, get("sig=0aa&tr=b"));
			// the last arc is red when the coding flags it, black otherwise
			assertTrue(hasRed("png=1&sig=0aab&cc=OnlyLast"));
			assertFalse(hasRed("png=1&sig=0aab&cc=None"));
			// the image takes the coding asked for, not the one the context was made with
			ParseContext ctx = new ParseContext(new ArrayList<>(Arrays.asList("John", "saw", "Mary")), VisualizationServlet.TRS, false, ParseContext.ColorCoding.None);
			assertTrue(hasRed(ImageIO.read(new ByteArrayInputStream(ctx.getPNG("0aab", false, ParseContext.ColorCoding.OnlyLast)))));
			// A b step with only one word on the stack, or a signature containing x, is answered
			// with 400.
			assertEquals(400, get("sig=0ab"));
			assertEquals(400, get("png=1&sig=0x"));
		} finally {
			server.stop();
		}
	}

}
