/*
 * Drives the Chrome circuit dialog through its buttons on the EDT. It covers loading and filtering
 * the library, choosing, reordering, exporting and importing, then USB and WiFi transfers against
 * a device script run as a separate process. In the helpers, list 0 holds the available circuits
 * and list 1 the chosen ones, and circuits are compared by their Chrome strings. The AfterEach
 * method ends any device process and hides the dialogs a test leaves open.
 */
package i2m.onLine;

import static i2m.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.MainFrame;
import i2m.traguardi.Circuit;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 5, 6 e 7: la finestra dei circuiti Chrome con i file, l'USB e il WiFi. */
class ChromeCircuitDialogUsbTest {

	static final String PORTA = "/dev/ttyCHROMETEST";
	ChromeCircuitDialogUsb d;
	Process dispositivo;

	@AfterEach
	void chiudi() throws Exception {
		if (dispositivo != null)
			dispositivo.destroy();
		// chiude anche i messaggi lasciati aperti da un test fallito
		edt(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof javax.swing.JDialog)
					w.setVisible(false);
		});
	}

	static ChromeCircuitDialogUsb apri(String... porte) throws Exception {
		// Shown from the EDT without waiting and then found by polling, so the test thread does
		// not block if showing the dialog waits.
		SwingUtilities.invokeLater(() -> new ChromeCircuitDialogUsb(null, porte).setVisible(true));
		return (ChromeCircuitDialogUsb) finestra(ChromeCircuitDialogUsb.class);
	}

	DefaultListModel<?> lista(int i) {
		return (DefaultListModel<?>) trova(d, JList.class, i).getModel();
	}

	List<String> stringheChrome(int i) {
		List<String> s = new ArrayList<>();
		for (Object c : lista(i).toArray())
			s.add(((Circuit) c).getChromeString());
		return s;
	}

	/** Sceglie i primi n circuiti disponibili al posto di quelli scelti. */
	void scegli(int n) throws Exception {
		// Selecting the whole chosen list and removing it first makes the result exactly the first
		// n available circuits.
		edt(() -> trova(d, JList.class, 1).setSelectionInterval(0, lista(1).size() - 1));
		edt(() -> bottone(d, "Elimina").doClick());
		edt(() -> trova(d, JList.class, 0).setSelectionInterval(0, n - 1));
		edt(() -> bottone(d, "Aggiungi").doClick());
	}

	/** Dopo un invio la lista scelta viene riletta dal Chrome: circuiti nuovi, non quelli disponibili. */
	void attendiRilettura(List<String> inviati) throws Exception {
		// Waits until the chosen list has as many entries as were sent and its first entry is a
		// different object from the first available one, then compares content through the Chrome
		// strings.
		attendi(() -> lista(1).size() == inviati.size() && lista(1).get(0) != lista(0).get(0));
		assertEquals(inviati, stringheChrome(1));
	}

	void avviaDispositivo(String... argomenti) throws Exception {
		// The device file holds DEV with one split, hence two crossings, and DEV2, which later
		// assertions look for.
		Files.write(new File("dispositivo.cir").toPath(), Arrays.asList("t,01,DEV,4500.0000,N,00700.0000,W,045,1,0,50,",
				"s,01,SPLIT1,4500.1000,N,00700.1000,W,135,1,0", "t,02,DEV2,4400.0000,N,00700.0000,E,010,1,0,50,"));
		List<String> comando = new ArrayList<>(List.of("python3", System.getProperty("basedir") + "/stubs/chrome_device.py", "dispositivo.cir"));
		comando.addAll(Arrays.asList(argomenti));
		// Extra arguments pick the link: --tty with a port path, or --wifi with host:port.
		dispositivo = new ProcessBuilder(comando).inheritIO().start();
	}

	@Test
	void fileLibreriaSceltaEdEsportazione() throws Exception {
		List<String> righe = new ArrayList<>(Arrays.asList(libreria(21)));
		// SENZAVER has 0 in its ninth field, SPLITKO has a split whose direction is xyz, and
		// QUATTRO gets four splits, the last with 0 in the ninth field.
		righe.addAll(List.of("t,22,SENZAVER,4000.0000,N,00900.0000,E,090,0,0,60,",
				"t,23,SPLITKO,4100.0000,N,00900.0000,E,090,1,0,60,", "s,01,SPLIT1,4100.1000,N,00900.0000,E,090,1,0",
				"s,02,SPLIT2,4100.2000,N,00900.0000,E,xyz,1,0", "t,24,QUATTRO,4200.0000,N,00900.0000,E,090,1,0,60,"));
		for (int j = 1; j <= 4; j++)
			righe.add("s,0" + j + ",SPLIT" + j + ",4200.1000,N,00900.0000,E,090," + (j < 4 ? 1 : 0) + ",0");
		Files.write(LIBRERIA.toPath(), righe);

		SwingUtilities.invokeLater(() -> new ChromeCircuitDialogUsb(null, null).setVisible(true));
		// Loading that library first shows a warning, which is closed here before the dialog
		// itself is looked up.
		assertTrue(chiudiMessaggio().startsWith("Alcuni traguardi non hanno il verso"));
		d = (ChromeCircuitDialogUsb) finestra(ChromeCircuitDialogUsb.class);
		// Of 24 circuits, 22 remain: the 21 generated ones at indices 0 to 20 and QUATTRO at 21,
		// expected with 4 crossings.
		assertEquals(22, lista(0).size());
		assertEquals("QUATTRO", lista(0).get(21).toString());
		assertEquals(4, ((Circuit) lista(0).get(21)).numeroAttraversamenti());

		// aggiungi fino a 20, poi elimina, su e giu'
		edt(() -> trova(d, JList.class, 0).setSelectionInterval(0, 21));
		edt(() -> bottone(d, "Aggiungi").doClick());
		// All 22 are selected but only 20 added; at 20 chosen, Aggiungi is disabled and export
		// becomes possible, and removing one disables export again.
		assertEquals(20, lista(1).size());
		assertFalse(bottone(d, "Aggiungi").isEnabled());
		assertTrue(bottone(d, "Esporta File").isEnabled());
		edt(() -> trova(d, JList.class, 1).setSelectedIndex(0));
		edt(() -> bottone(d, "Elimina").doClick());
		assertEquals("C01", lista(1).get(0).toString());
		assertFalse(bottone(d, "Esporta File").isEnabled());
		edt(() -> trova(d, JList.class, 0).setSelectedIndex(0));
		edt(() -> bottone(d, "Aggiungi").doClick());
		// C00 was added back at position 19; Su moves it to 18, and two Giu' clicks leave it at
		// 19, the second having no effect at the end.
		edt(() -> trova(d, JList.class, 1).setSelectedIndex(19));
		edt(() -> bottone(d, "Su").doClick());
		assertEquals("C00", lista(1).get(18).toString());
		edt(() -> bottone(d, "Giu'").doClick());
		edt(() -> bottone(d, "Giu'").doClick());
		assertEquals("C00", lista(1).get(19).toString());

		File cartella = new File("esporta");
		cartella.mkdir();
		new File(cartella, "circuitiInOut.ccr").delete();
		premi(bottone(d, "Esporta File"));
		JFileChooser fc = trova(finestra(JFileChooser.class), JFileChooser.class, 0);
		// The chooser is given the folder, and the export writes circuitiInOut.ccr inside it with
		// one Chrome string per chosen circuit, in list order.
		edt(() -> { fc.setSelectedFile(cartella.getAbsoluteFile()); fc.approveSelection(); });
		assertEquals("Libreria circuitiInOut creata correttamente.", chiudiMessaggio());
		assertEquals(stringheChrome(1), Files.readAllLines(new File(cartella, "circuitiInOut.ccr").toPath()));

		Files.write(new File("altri.cir").toPath(), Arrays.asList(libreria(2)));
		premi(bottone(d, "Importa File"));
		JFileChooser apri = trova(finestra(JFileChooser.class), JFileChooser.class, 0);
		edt(() -> { apri.setSelectedFile(new File("altri.cir").getAbsoluteFile()); apri.approveSelection(); });
		// Importing the two-circuit file replaces the available list, so its size goes from 22 to
		// 2.
		attendi(() -> lista(0).size() == 2);
	}

	@Test
	void usbRiceveEInviaIlChrome() throws Exception {
		scriviLibreria(libreria(20));
		avviaDispositivo("--tty", PORTA);
		// The device script creates the port path; the test waits until jSerialComm lists it
		// before opening the dialog with the current ports.
		attendi(() -> SerialConnection.getAvailablePorts().contains(PORTA));
		d = apri(SerialConnection.getAvailablePorts().toArray(new String[0]));
		JComboBox<?> porte = trova(d, JComboBox.class, 0);
		edt(() -> porte.setSelectedItem(PORTA));
		javax.swing.AbstractButton connetti = bottone(d, "Connetti");
		premi(connetti);
		attendi(() -> connetti.getText().equals("Disconnetti"));
		// While connected, the port box is locked and the connect button reads Disconnetti.
		assertFalse(porte.isEnabled());

		premi(bottone(d, "Ricevi Usb"));
		attendi(() -> lista(1).size() == 2);
		assertEquals("DEV", lista(1).get(0).toString());
		assertEquals(2, ((Circuit) lista(1).get(0)).numeroAttraversamenti());
		// With only 2 circuits chosen the send button stays disabled, as export did below 20.
		assertFalse(bottone(d, "Invia Usb").isEnabled());

		scegli(20);
		List<String> inviati = stringheChrome(1);
		premi(bottone(d, "Invia Usb"));
		attendiRilettura(inviati);

		// Disconnecting unlocks the port box and disables receiving.
		premi(connetti);
		attendi(() -> connetti.getText().equals("Connetti"));
		assertTrue(porte.isEnabled());
		assertFalse(bottone(d, "Ricevi Usb").isEnabled());

		// chiudere la finestra chiude anche la porta
		premi(connetti);
		// The connected field is read directly after reconnecting; closing the window must clear
		// it and dispose the dialog.
		attendi(() -> d.connected);
		edt(() -> d.dispatchEvent(new java.awt.event.WindowEvent(d, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		assertFalse(d.connected);
		assertFalse(d.isDisplayable());
	}

	@Test
	void usbSenzaPortaOPortaNonApribile() throws Exception {
		// With no ports at all, Connetti only reports that a port must be selected.
		d = apri();
		premi(bottone(d, "Connetti"));
		assertEquals("Selezionare una porta", chiudiMessaggio());
		edt(d::dispose);

		d = apri("/dev/ttyNONESISTE");
		premi(bottone(d, "Connetti"));
		// An unopenable port reports the failure and leaves the controls in the disconnected
		// state.
		assertEquals("Impossibile connettersi", chiudiMessaggio());
		assertTrue(trova(d, JComboBox.class, 0).isEnabled());
		assertEquals("Connetti", bottone(d, "Connetti").getText());
	}

	@Test
	void wifiRiceveEInviaTramiteLaFinestraWifi() throws Exception {
		scriviLibreria(libreria(20));
		MainFrame f = DanasDataStructure.getInstance().getMainFrame();
		d = apri();
		scegli(20);
		// Both WiFi buttons are tried first with the WiFi window closed, then with it open but no
		// device connected, and each case has its own message.
		for (String[] b : new String[][] { { "Ricevi WiFi", "ricevere" }, { "Invia WiFi", "trasmettere" } }) {
			premi(bottone(d, b[0]));
			assertEquals("Impossibile " + b[1] + ": finestra download wifi chiusa", chiudiMessaggio());
		}
		edt(() -> f.getWifiDialog().setVisible(true));
		for (String[] b : new String[][] { { "Ricevi WiFi", "ricevere" }, { "Invia WiFi", "trasmettere" } }) {
			premi(bottone(d, b[0]));
			assertEquals("Impossibile " + b[1] + ": nessun Chrome attualmente connesso", chiudiMessaggio());
		}

		// The device connects to the WiFi window's server on the local address, and the test waits
		// for isConnesso before receiving.
		avviaDispositivo("--wifi", "127.0.0.1:" + i2m.wifi.WifiDialog.PORTA);
		attendi(() -> f.getWifiDialog().isConnesso());
		premi(bottone(d, "Ricevi WiFi"));
		attendi(() -> lista(1).size() == 2);
		// The received circuits replace the chosen list, with DEV2 second as in the device file.
		assertEquals("DEV2", lista(1).get(1).toString());

		scegli(20);
		List<String> inviati = stringheChrome(1);
		premi(bottone(d, "Invia WiFi"));
		attendiRilettura(inviati);
	}
}
