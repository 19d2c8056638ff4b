/*
 * Stand-in for the app's web server, which cannot be had here: a small HTTP server on this
 * machine's loopback address. POST /translate stores the page it is sent and answers the address
 * where it serves it back (/pages/<n>.html); GET /Books/<file> serves that file from a folder.
 *
 * For a try: java -cp target/classes webserver.AppWebServer 8080 <books folder>
 * then point the app at it with -Dmoc.translate.url=http://127.0.0.1:8080/translate and
 * -Dmoc.books.url=http://127.0.0.1:8080/Books/ (see README.md).
 */
package webserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class AppWebServer {
	private final HttpServer mServer;
	private final File mBooks;
	private final List<byte[]> mPages = new ArrayList<byte[]>();

	/** Port 0 takes any free port. */
	public AppWebServer(int port, File booksFolder) throws IOException {
		mBooks = booksFolder;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/translate", exchange -> {
			if (!"POST".equals(exchange.getRequestMethod())) {
				answer(exchange, 405, new byte[0], "text/plain");
				return;
			}
			int n;
			synchronized (mPages) {
				mPages.add(read(exchange.getRequestBody()));
				n = mPages.size();
			}
			answer(exchange, 200, (url() + "pages/" + n + ".html").getBytes("UTF-8"), "text/plain");
		});
		mServer.createContext("/pages/", exchange -> {
			String name = new File(exchange.getRequestURI().getPath()).getName();
			byte[] page = null;
			synchronized (mPages) {
				int n = name.matches("\\d+\\.html") ? Integer.parseInt(name.replace(".html", "")) : 0;
				if (n > 0 && n <= mPages.size())
					page = mPages.get(n - 1);
			}
			if (page == null)
				answer(exchange, 404, new byte[0], "text/plain");
			else
				answer(exchange, 200, page, "text/html; charset=utf-8");
		});
		mServer.createContext("/Books/", exchange -> {
			File file = new File(mBooks, new File(exchange.getRequestURI().getPath()).getName());
			if (!file.isFile()) {
				answer(exchange, 404, new byte[0], "text/plain");
				return;
			}
			InputStream in = new FileInputStream(file);
			try {
				answer(exchange, 200, read(in), "application/octet-stream");
			} finally {
				in.close();
			}
		});
		mServer.start();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		int len;
		while ((len = in.read(buffer)) > 0)
			out.write(buffer, 0, len);
		return out.toByteArray();
	}

	private static void answer(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The server's address, ending in "/". */
	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		AppWebServer server = new AppWebServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "."));
		System.out.println("Serving on " + server.url() + ": start the app with -Dmoc.translate.url="
				+ server.url() + "translate -Dmoc.books.url=" + server.url() + "Books/");
	}
}
