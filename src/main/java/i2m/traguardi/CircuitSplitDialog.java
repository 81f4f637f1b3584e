/*
 * Loads the library file ./defaultCircuits.cir into an in-memory list of circuits in file order.
 * It writes the whole list back after each addition or replacement. The dialog is modal but adds
 * no components; callers use it for the list and the two update methods.
 */
package i2m.traguardi;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JDialog;

/**
 * La libreria ./defaultCircuits.cir nell'ordine del file: aggiunge o sostituisce un circuito e
 * riscrive il file.
 */
public class CircuitSplitDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	Vector<Circuit> elencoCircuiti = new Vector<Circuit>();

	public CircuitSplitDialog(Frame owner)
	{
		super(owner, true);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream("./defaultCircuits.cir")))) {
			String line;
			// A T line starts a new circuit, and each S line after it adds a split to the circuit
			// read last. Lines with other prefixes are ignored, and a missing or unreadable file
			// leaves the list with whatever was read so far.
			while ((line = in.readLine()) != null) {
				if (line.startsWith("T,") || line.startsWith("t,")) {
					elencoCircuiti.addElement(new Circuit(line));
				}
				if (line.startsWith("S,") || line.startsWith("s,")) {
					elencoCircuiti.lastElement().aggiungiSplit(line);
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public void aggiungiCircuito(Circuit c)
	{
		elencoCircuiti.addElement(c);
		salvaSuFile();
	}

	public void sostituisciCircuito(Circuit c, int indice)
	{
		elencoCircuiti.set(indice, c);
		salvaSuFile();
	}

	private void salvaSuFile()
	{
		try {
			// The file is rewritten from scratch, one line per crossing of each circuit, with the
			// circuit's position in the list passed along with the crossing index.
			PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream("./defaultCircuits.cir")));
			for (int i = 0; i < elencoCircuiti.size(); i++) {
				Circuit c = elencoCircuiti.get(i);
				for (int j = 0; j < c.numeroAttraversamenti(); j++) {
					out.println(c.getMinilapString(i, j));
				}
			}
			out.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
