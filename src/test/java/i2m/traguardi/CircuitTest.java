/*
 * Checks Circuit, which is built from one comma-separated track row and then grown with split
 * rows. The tests cover parsing, the semicolon-separated Chrome string, the round trip of minilap
 * rows, removing and renumbering splits, copying and comparisons. The helper conSplit builds most
 * fixtures from the MONZA row, so the coordinates and directions expected in later tests follow
 * from its format pattern.
 */
package i2m.traguardi;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Job 9: il modello del circuito. */
class CircuitTest {

	static final String MONZA = "t,01,MONZA,4536.9360,N,00916.8660,E,090,1,0,80,";

	static Circuit conSplit(int n) {
		Circuit c = new Circuit(MONZA);
		for (int j = 1; j <= n; j++)
			c.aggiungiSplit(String.format("s,%02d,SPLIT%d,45%02d.0000,N,00916.0000,W,%03d,1,2", j, j, 37 + j, 90 * j));
		return c;
	}

	@Test
	void leggeLeRigheConCampiMancantiOErrati() {
		Circuit c = new Circuit(MONZA);
		assertEquals("MONZA", c.getNome());
		assertEquals(80.0, c.getTempoMinimo());
		assertTrue(c.isCircuitValid());
		assertEquals("MONZA,4536.9360,N,00916.8660,E,090,1,0", c.getAttraversamento(0).getMinilapString());
		// flag mancante: vale 1; direzione errata: flag 0
		assertTrue(c.versoValido("t,01,X,4500.0000,N,00900.0000,E,090"));
		assertFalse(c.versoValido("t,01,X,4500.0000,N,00900.0000,E,abc,1"));
		assertFalse(c.versoValido("s,01,X,4500.0000,N,00900.0000,E,090,0"));
		// coordinate illeggibili valgono 0, e 0,0 non e' valido; il tempo minimo e' intero
		Circuit zero = new Circuit("t,01,X,abc,N,xyz,E,090,1,0,12.5,");
		assertFalse(zero.isCircuitValid());
		assertEquals(0.0, zero.getTempoMinimo());
		assertEquals("X,0000.0000,N,00000.0000,E,090,1,0", zero.getAttraversamento(0).getMinilapString());
		// Only the latitude is unreadable here, so the longitude stays nonzero and the circuit is
		// still valid.
		assertTrue(new Circuit("t,01,X,abc,N,00900.0000,E,090,1").isCircuitValid());
		// Three fields are too few to build a circuit, and the constructor throws.
		assertThrows(RuntimeException.class, () -> new Circuit("t,01,X"));
	}

	@Test
	void stringaChromeAPosizioniFisse() {
		String nullo = "0000.0000,S;00000.0000,E;000;";
		for (int n = 0; n <= 3; n++) {
			// The limit -1 keeps trailing empty fields, so the count of 25 holds whatever the
			// number of splits.
			String[] campi = conSplit(n).getChromeString().split(";", -1);
			assertEquals(25, campi.length);
			assertEquals("MONZA", campi[0]);
			assertEquals("4536.9360,N;00916.8660,E;090;", campi[1] + ";" + campi[2] + ";" + campi[3] + ";");
			// split 1 e 2 dopo il traguardo, split 3 dopo i nove tempi
			int[] posizioni = { 4, 7, 19 };
			for (int j = 1; j <= 3; j++) {
				int p = posizioni[j - 1];
				String split = campi[p] + ";" + campi[p + 1] + ";" + campi[p + 2] + ";";
				// Each split beyond n fills its three fields with the zero placeholder, so later
				// fields never shift position.
				assertEquals(j <= n ? String.format("45%02d.0000,N;00916.0000,W;%03d;", 37 + j, 90 * j) : nullo, split);
			}
			assertEquals("59:59.000", campi[10]);
			assertEquals("0", campi[12]);
		}
		// A fourth split does not fit the fixed layout and yields an empty string.
		assertEquals("", conSplit(4).getChromeString());
	}

	@Test
	void righeMinilapSiRileggonoUguali() {
		Circuit c = conSplit(2);
		// Index 0 gives the track row with its minimum time and index 2 the second split row;
		// reading these rows back must rebuild an equal circuit.
		assertEquals("t,03,MONZA,4536.9360,N,00916.8660,E,090,1,0,80,", c.getMinilapString(2, 0));
		assertEquals("s,02,SPLIT2,4539.0000,N,00916.0000,W,180,1,2", c.getMinilapString(2, 2));
		Circuit letto = new Circuit(c.getMinilapString(2, 0));
		letto.aggiungiSplit(c.getMinilapString(2, 1));
		letto.aggiungiSplit(c.getMinilapString(2, 2));
		assertTrue(letto.ugualeChrome(c));
		assertEquals(c.getChromeString(), letto.getChromeString());
		assertEquals(c.getMinilapString(0, 2), letto.getMinilapString(0, 2));
		assertEquals(80.0, letto.getTempoMinimo());
	}

	@Test
	void rimuoveERinumeraGliSplit() {
		Circuit c = conSplit(3);
		// Index 0 is the finish line and 4 is past the last of four crossings; neither call
		// removes anything, as the count shows.
		c.rimuoviSplit(0);
		c.rimuoviSplit(4);
		assertEquals(4, c.numeroAttraversamenti());
		// Removing the first split shifts SPLIT2 down to index 1.
		c.rimuoviSplit(1);
		assertEquals("SPLIT2", c.getAttraversamento(1).getNome());
		// Renaming follows position only: the coordinates at index 1 are still those of the former
		// SPLIT2, 4539.0000.
		c.riordinaNomiSplit();
		assertEquals("SPLIT1", c.getAttraversamento(1).getNome());
		assertEquals("SPLIT2", c.getAttraversamento(2).getNome());
		assertEquals("4539.0000", c.getMinilapString(0, 1).split(",")[3]);
		assertNull(c.getAttraversamento(3));
	}

	@Test
	void copiaEConfronti() {
		Circuit c = conSplit(2);
		Circuit copia = new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,1,,,,");
		// The copy takes over the name, crossings and minimum time; renaming it afterwards leaves
		// the source untouched.
		copia.copiaCircuito(c);
		copia.setNome("ALTRO");
		assertEquals("MONZA", c.getNome());
		assertEquals(80.0, copia.getTempoMinimo());
		assertTrue(c.ugualeChrome(copia));
		assertTrue(c.ugualeMini(copia, true));

		Circuit diverso = conSplit(1);
		// This second split differs only in direction, 181 against 180, so ugualeMini reports
		// equal with false and unequal with true.
		diverso.aggiungiSplit("s,02,SPLIT2,4539.0000,N,00916.0000,W,181,1,2");
		assertTrue(c.ugualeMini(diverso, false));
		assertFalse(c.ugualeMini(diverso, true));
		assertFalse(c.ugualeChrome(diverso));
		// ugualeMini non guarda il numero di attraversamenti, ugualeChrome si'
		Circuit corto = conSplit(2);
		Circuit lungo = conSplit(3);
		assertTrue(corto.ugualeMini(lungo, true));
		assertFalse(corto.ugualeChrome(lungo));
		// Hemisphere S instead of N is enough to make the circuits differ.
		assertFalse(new Circuit("t,01,MONZA,4536.9360,S,00916.8660,E,090,1,0,80,").ugualeMini(c, false));
		assertFalse(c.getAttraversamento(0).uguale(null));
		// compareTo orders by name ignoring case: monza ties with MONZA, and MONZA sorts before Z.
		assertTrue(lungo.compareTo(new Circuit("t,01,monza,0,N,0,E,0")) == 0 && lungo.compareTo(new Circuit("t,01,Z,0,N,0,E,0")) < 0);
	}
}
