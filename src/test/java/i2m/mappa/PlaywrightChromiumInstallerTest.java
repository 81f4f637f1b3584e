/*
 * Checks the Chromium install twice. First no download host is running, so the test expects exit
 * code 1 with the captured output in the message. Then the host script is started, and the test
 * expects exactly one installed chromium folder with its completion marker.
 */
package i2m.mappa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Comparator;

import org.junit.jupiter.api.Test;

/** Job 8: Chromium installato dalla CLI di Playwright, contro il server di download sostituto in stubs/. */
class PlaywrightChromiumInstallerTest {

	@Test
	void installaChromiumEFallisceSenzaServer() throws Exception {
		File browsers = new File(System.getenv("PLAYWRIGHT_BROWSERS_PATH"));
		if (browsers.exists())
			Files.walk(browsers.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
		int porta = URI.create(System.getenv("PLAYWRIGHT_DOWNLOAD_HOST")).getPort();

		IOException errore = assertThrows(IOException.class, () -> PlaywrightChromiumInstaller.install(null));
		assertTrue(errore.getMessage().startsWith("Installazione Chromium fallita. Exit code: 1"), errore.getMessage());
		assertTrue(errore.getMessage().contains("Output Playwright:\nDownloading Chrome for Testing"), errore.getMessage());

		Process host = new ProcessBuilder("python3", System.getProperty("basedir") + "/stubs/playwright_host.py", "" + porta)
				.inheritIO().start();
		try {
			// Polls up to 100 times at 100 ms intervals for the host to accept connections before
			// installing.
			for (int i = 0; i < 100; i++) {
				try (Socket s = new Socket("127.0.0.1", porta)) {
					break;
				} catch (IOException e) {
					Thread.sleep(100);
				}
			}
			PlaywrightChromiumInstaller.install(null);
			File[] chromium = browsers.listFiles((cartella, nome) -> nome.startsWith("chromium-"));
			assertEquals(1, chromium.length);
			assertTrue(new File(chromium[0], "INSTALLATION_COMPLETE").exists());
		} finally {
			host.destroy();
		}
	}
}
