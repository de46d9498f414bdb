package com.dranotec.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.channels.Channels;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.dranotec.princess.PrincessApp;

/** The title scenes' update check, through Engine.checkForUpdates, against the stand-in update server in stubs/. */
class UpdateCheckTest {

	private Process server;

	@BeforeAll
	static void startGdx() {
		new HeadlessApplication(new ApplicationAdapter() {});
		Asset.init();
		Event.init();
	}

	@AfterEach
	void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	private int startServer(String versionLine) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = new ProcessBuilder("bash", new File(System.getProperty("basedir"), "stubs/update-server/start.sh").getPath(), versionLine, String.valueOf(port))
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("update server on")) {
		}
		return port;
	}

	private void checkAgainst(int port) {
		Engine.settings = new BoltObject("settings");
		Engine.settings.setAttribute("update_service_url", "http://127.0.0.1:" + port + "/update_dat/update");
		Engine.updatesEnabled = true;
		Engine.updateDeferred = false;
		Engine.deferUpdate = true;
		PrincessApp game = new PrincessApp();
		DataFiles.objectCache = game;
		game.init();
		Component.serverUrl = "http://127.0.0.1:" + port + "/";
		Engine.checkForUpdates();
	}

	@Test
	void newerVersionOnTheServerIsAnUpdate() throws Exception {
		checkAgainst(startServer("1.02 1.01"));
		assertTrue(Engine.updateAvailable);
	}

	@Test
	void sameVersionIsNoUpdate() throws Exception {
		checkAgainst(startServer("1.01"));
		assertFalse(Engine.updateAvailable);
	}

	@Test
	void serverDownIsNoUpdate() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		checkAgainst(port);
		assertFalse(Engine.updateAvailable);
	}

	@Test
	void downloadCutShortEndsWithWhatCame() throws Exception {
		File file = File.createTempFile("updater", ".jar");
		file.deleteOnExit();
		DownloadThread download = new DownloadThread(DownloadMode.SYNCHRONOUS, 10, file,
				Channels.newChannel(new ByteArrayInputStream(new byte[4])), new FileOutputStream(file));
		assertTimeoutPreemptively(Duration.ofSeconds(10), download::run, "a body shorter than its length ends the download");
		assertEquals(4, file.length());
		assertNull(download.getFile(), "a download cut short hands on no file");
	}
}
