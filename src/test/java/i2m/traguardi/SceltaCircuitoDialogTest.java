/*
 * Tests SceltaCircuitoDialog both through the main window's menu and through its static lookups by
 * position. The library holds three tracks, and the two split rows of ALFA follow its track row.
 * The dialog lists the names sorted, and opening one loads it, splits included, into the Mappa2D
 * of the main window. Without a library file the list is empty and Apri stays disabled until
 * ricaricaCircuiti reads a new file.
 */
package i2m.traguardi;

import static i2m.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.MainFrame;
import i2m.mappa.Mappa2D;

import javax.swing.JList;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

/** Job 1, scelta di un circuito sulla mappa, e job 4, circuiti vicini a un punto. */
class SceltaCircuitoDialogTest {

	/**
	 * BETA comes before ALFA in the file so that the sorted order of the list is really checked;
	 * JEREZ lies in the western hemisphere.
	 */
	static final String[] CIRCUITI = {
		"t,01,BETA,4400.0000,N,01100.0000,E,090,1,0,70,",
		"t,02,ALFA,4536.9360,N,00916.8660,E,090,1,0,80,",
		"s,01,SPLIT1,4537.0000,N,00917.0000,E,180,1,0",
		"s,02,SPLIT2,4537.2000,N,00917.2000,E,270,1,0",
		"t,03,JEREZ,3642.4980,N,00602.0520,W,090,1,0,100,",
	};

	static SceltaCircuitoDialog apri(MainFrame f) throws Exception {
		// The first entry of the first menu must be the circuit chooser.
		JMenuItem voce = f.getJMenuBar().getMenu(0).getItem(0);
		assertEquals("Scegli circuito...", voce.getText());
		premi(voce);
		return (SceltaCircuitoDialog) finestra(SceltaCircuitoDialog.class);
	}

	@Test
	void apreIlCircuitoSceltoSullaMappa() throws Exception {
		scriviLibreria(CIRCUITI);
		MainFrame f = DanasDataStructure.getInstance().getMainFrame();
		SceltaCircuitoDialog d = apri(f);
		JList<?> lista = trova(d, JList.class, 0);
		assertEquals("[ALFA, BETA, JEREZ]", String.valueOf(java.util.Arrays.asList(((javax.swing.DefaultListModel<?>) lista.getModel()).toArray())));
		// No selection is made, so the first listed name, ALFA, is the one opened.
		premi(bottone(d, "Apri"));
		attendi(() -> !d.isShowing());
		Circuit mappa = trova(f.getContentPane(), Mappa2D.class, 0).getCircuito();
		assertEquals("ALFA", mappa.getNome());
		assertEquals(3, mappa.numeroAttraversamenti());
		assertEquals(80.0, mappa.getTempoMinimo());
		// Dropping the leading s,02, leaves the minilap form of SPLIT2, the third crossing.
		assertEquals(CIRCUITI[3].substring(5), mappa.getAttraversamento(2).getMinilapString());
	}

	@Test
	void senzaLibreriaApriEDisabilitato() throws Exception {
		LIBRERIA.delete();
		SceltaCircuitoDialog d = apri(DanasDataStructure.getInstance().getMainFrame());
		assertEquals(0, trova(d, JList.class, 0).getModel().getSize());
		assertFalse(bottone(d, "Apri").isEnabled());
		// ricaricando una libreria non vuota "Apri" torna attivo
		scriviLibreria(CIRCUITI);
		// Reloading runs on the event thread, as Swing requires.
		edt(d::ricaricaCircuiti);
		assertEquals(3, trova(d, JList.class, 0).getModel().getSize());
		assertTrue(bottone(d, "Apri").isEnabled());
		premi(bottone(d, "Esci"));
		attendi(() -> !d.isShowing());
	}

	@Test
	void trovaICircuitiViciniAlPunto() throws Exception {
		scriviLibreria(CIRCUITI);
		// 45.61 N 9.28 E, a pochi chilometri da ALFA; 36.70 N 6.03 W a Jerez
		assertEquals("ALFA", SceltaCircuitoDialog.trovaCircuito(4561000, 928000).getNome());
		assertEquals(1, SceltaCircuitoDialog.trovaElencoCircuiti(4561000, 928000).size());
		assertEquals(1, SceltaCircuitoDialog.numeroCircuitiVicini(4561000, 928000));
		// The result 1 for ALFA matches its place as the second entry of the file, counting from
		// zero.
		assertEquals(1, SceltaCircuitoDialog.numeroPrimoCircuitoVicino(4561000, 928000));
		// Western longitudes are negative: -603000 finds JEREZ, while the same value taken as east
		// finds nothing.
		assertEquals("JEREZ", SceltaCircuitoDialog.trovaCircuito(3670000, -603000).getNome());
		assertNull(SceltaCircuitoDialog.trovaCircuito(3670000, 603000));
		// Far from every circuit the list is empty rather than null, the count is 0 and the first
		// index is -1.
		assertEquals(0, SceltaCircuitoDialog.trovaElencoCircuiti(4000000, 1000000).size());
		assertEquals(0, SceltaCircuitoDialog.numeroCircuitiVicini(4000000, 1000000));
		assertEquals(-1, SceltaCircuitoDialog.numeroPrimoCircuitoVicino(4000000, 1000000));

		LIBRERIA.delete();
		assertNull(SceltaCircuitoDialog.trovaCircuito(4561000, 928000));
		// Without a library file the list comes back null instead of empty, while the count and
		// the index stay 0 and -1.
		assertNull(SceltaCircuitoDialog.trovaElencoCircuiti(4561000, 928000));
		assertEquals(0, SceltaCircuitoDialog.numeroCircuitiVicini(4561000, 928000));
		assertEquals(-1, SceltaCircuitoDialog.numeroPrimoCircuitoVicino(4561000, 928000));
	}
}
