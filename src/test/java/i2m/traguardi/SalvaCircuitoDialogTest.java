/*
 * Drives SalvaCircuitoDialog against a library file written before each test, then reads the file
 * back to check what was saved. A new circuit is appended after the existing rows with its name
 * cut to eight characters. Replacing goes through the ModificaCircuito chooser: leaving it writes
 * nothing, while Sostituisci swaps the chosen entry for the map circuit.
 */
package i2m.traguardi;

import static i2m.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Jobs 2 e 3: salvare il circuito della mappa come nuovo o al posto di uno esistente. */
class SalvaCircuitoDialogTest {

	static Circuit circuitoMappa() {
		Circuit c = new Circuit("t,01,MAPPA,4100.5000,N,01200.2500,E,045,1,0,66,");
		c.aggiungiSplit("s,01,SPLIT1,4100.6000,N,01200.3500,E,135,1,0");
		return c;
	}

	static SalvaCircuitoDialog apri(Circuit c) throws Exception {
		// The dialog is built and shown on the event thread, and the test then picks it up as an
		// open window.
		javax.swing.SwingUtilities.invokeLater(() -> new SalvaCircuitoDialog(null, c).setVisible(true));
		return (SalvaCircuitoDialog) finestra(SalvaCircuitoDialog.class);
	}

	@Test
	void nuovoAggiungeInFondoConNomeTagliato() throws Exception {
		scriviLibreria(libreria(2));
		Circuit c = circuitoMappa();
		SalvaCircuitoDialog d = apri(c);
		edt(() -> trova(d, JTextField.class, 0).setText("LUNGHISSIMO"));
		premi(bottone(d, "Nuovo"));
		// LUNGHISSIMO has 11 characters, so after this warning it is saved as LUNGHISS.
		assertEquals("Nome troppo lungo: massimo 8 caratteri!", chiudiMessaggio());
		attendi(() -> !d.isShowing());

		List<String> righe = leggiLibreria();
		assertEquals(List.of(libreria(2)), righe.subList(0, 2));
		assertEquals("t,03,LUNGHISS,4100.5000,N,01200.2500,E,045,1,0,66,", righe.get(2));
		// The arguments are degrees times 100000: 4100.5000 is 41 degrees 0.5 minutes, or
		// 41.00833, and 01200.2500 is 12.004166, truncated to 1200416.
		Circuit letto = SceltaCircuitoDialog.trovaCircuito(4100833, 1200416);
		assertEquals("LUNGHISS", letto.getNome());
		assertTrue(letto.ugualeChrome(c));
		assertEquals(66.0, letto.getTempoMinimo());
	}

	@Test
	void modificaSostituisceIlCircuitoSceltoEUscireNonScrive() throws Exception {
		scriviLibreria(libreria(3));
		SalvaCircuitoDialog d = apri(circuitoMappa());
		AbstractButton modifica = bottone(d, "Modifica esistente");
		// The button must lie wholly inside the content pane, that is, not be clipped by the
		// dialog's size.
		edt(() -> assertTrue(new Rectangle(d.getContentPane().getSize()).contains(
				SwingUtilities.convertRectangle(modifica.getParent(), modifica.getBounds(), d.getContentPane()))));
		premi(modifica);
		ModificaCircuito m = (ModificaCircuito) finestra(ModificaCircuito.class);
		premi(bottone(m, "Esci"));
		attendi(() -> !m.isShowing());
		// The pause leaves time for any late write before the file is compared as unchanged, and
		// the save dialog must still be open.
		Thread.sleep(300);
		assertTrue(d.isShowing());
		assertEquals(List.of(libreria(3)), leggiLibreria());

		premi(bottone(d, "Modifica esistente"));
		ModificaCircuito scelta = (ModificaCircuito) finestra(ModificaCircuito.class);
		edt(() -> trova(scelta, JList.class, 0).setSelectedIndex(1));
		premi(bottone(scelta, "Sostituisci"));
		attendi(() -> !d.isShowing());
		// Only the second entry changes: its row keeps number 02 and name C01 but takes the map's
		// coordinates and minimum time, followed by the map's split row.
		assertEquals(List.of(libreria(3)[0], "t,02,C01,4100.5000,N,01200.2500,E,045,1,0,66,",
				"s,01,SPLIT1,4100.6000,N,01200.3500,E,135,1,0", libreria(3)[2]), leggiLibreria());
	}
}
