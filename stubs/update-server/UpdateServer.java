// Stand-in for the studio's update server, which this machine cannot reach: a small HTTP server on this machine
// that serves what core.Engine.checkForUpdates reads. The service data (user and password, no login needed) is at
// /update_dat/update; version.txt, updater_md5.txt and updater.jar are behind those credentials (HTTP basic auth).
//   java UpdateServer.java <port> <user> <password> <version.txt line> <updater.jar>
// e.g. java UpdateServer.java 8088 player secret "1.02 1.01" updater.jar   (newest version, then the versions it patches)
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

public final class UpdateServer {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		final String user = args[1];
		final String password = args[2];
		String versionLine = args[3];
		byte[] updater = Files.readAllBytes(Path.of(args[4]));
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(updater)) {
			md5.append(String.format("%02x", b));
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		String serviceData = "<BoltObject>\nname update\ndata un " + user + "\ndata pw " + password + "\n</BoltObject>\n";
		server.createContext("/update_dat/update", exchange -> send(exchange, serviceData.getBytes(StandardCharsets.UTF_8)));
		BasicAuthenticator login = new BasicAuthenticator("update") {
			@Override
			public boolean checkCredentials(String givenUser, String givenPassword) {
				return user.equals(givenUser) && password.equals(givenPassword);
			}
		};
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("/version.txt")) {
				send(exchange, (versionLine + "\n").getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("/updater_md5.txt")) {
				send(exchange, (md5 + "\n").getBytes(StandardCharsets.UTF_8));
			} else if (path.endsWith("/updater.jar")) {
				send(exchange, updater);
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		}).setAuthenticator(login);
		server.start();
		System.out.println("update server on http://127.0.0.1:" + port + "/ serving version " + versionLine);
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
