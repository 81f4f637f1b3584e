/*
 * Shows a modal dialog listing the circuits read from ./defaultCircuits.cir, sorted, and on Apri
 * loads the chosen circuit into the Mappa2D and asks DanasDataStructure to recompute lap values.
 * The file is read line by line: a line starting with T, or t, opens a new Circuit, and a line
 * starting with S, or s, adds a split to the circuit read last. The static methods re-read the
 * same file on every call and look for circuits whose first crossing lies within 7000 of a given
 * point in both coordinates.
 */
package i2m.traguardi;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.Language;
import i2m.mappa.Mappa2D;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EtchedBorder;

public class SceltaCircuitoDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	JButton openB, esciB;

	/**
	 * Backs the JList; caricaDaFile appends to it and sort rewrites it in place, so the JList
	 * always shows the current contents.
	 */
	DefaultListModel elencoCircuitiLM;
	JList list;
	/**
	 * Set only when Apri is pressed with a row selected; it stays null if the dialog is closed
	 * with Esci.
	 */
	Circuit circuitoSelezionato;
	Mappa2D mappa;
	
	public SceltaCircuitoDialog(Frame owner, Mappa2D map) {
		// The true argument makes the dialog modal, so the owner frame is blocked until dispose
		// runs.
		super(owner, Language.string("Scelta circuito"), true);
		this.mappa=map;
		this.elencoCircuitiLM = new DefaultListModel();

		JPanel pannelloPrincipale = new JPanel(new BorderLayout());
		setContentPane(pannelloPrincipale);

		openB = new JButton(Language.string("Apri"));
		openB.addActionListener(this);
		esciB = new JButton(Language.string("Esci"));
		esciB.addActionListener(this);
		JPanel pannelloBottoni = new JPanel();
		pannelloBottoni.add(openB);
		pannelloBottoni.add(esciB);
		
		pannelloBottoni.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));

		pannelloPrincipale.add(pannelloBottoni, BorderLayout.SOUTH);


		this.list = new JList(elencoCircuitiLM);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setLayoutOrientation(JList.VERTICAL);

		JScrollPane listScroller = new JScrollPane(list);
		listScroller.setPreferredSize(new Dimension(150, 100));
		listScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		pannelloPrincipale.add(listScroller, BorderLayout.CENTER);

		// Only a NullPointerException raised here produces the error message; an IOException,
		// including a missing file, is caught inside caricaDaFile and just leaves the list empty
		// or partial.
		try {
			File f=new File("./defaultCircuits.cir");
			System.out.println(f.toString());
			caricaDaFile(f);
			sort(elencoCircuitiLM);
		} catch (NullPointerException ex) {
			JOptionPane.showMessageDialog(this, Language.string("File dei circuiti corrotto o inesistente!"), Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
		}

		// Preselecting row 0 lets Apri work without a click, and an empty list disables Apri so
		// actionPerformed never opens from an empty model.
		if (elencoCircuitiLM.size() > 0) {
			list.setSelectedIndex(0);
		} else {
			openB.setEnabled(false);
		}

		this.pack();
		this.setResizable(false);
		// This fixed 230x230 size, set after pack, replaces the size that pack computed.
		this.setSize(new Dimension(230,230));
	}

	public void ricaricaCircuiti()
	{
			// The model is cleared first because caricaDaFile only appends; without this a reload
			// would list every circuit twice.
			this.elencoCircuitiLM.clear();
			try {
			File f=new File("./defaultCircuits.cir");
			System.out.println(f.toString());
			caricaDaFile(f);
			sort(elencoCircuitiLM);
		} catch (NullPointerException ex) {
			JOptionPane.showMessageDialog(this, Language.string("File dei circuiti corrotto o inesistente!"), Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
		}
	if (elencoCircuitiLM.size() > 0) {
			list.setSelectedIndex(0);
			// Re-enabled here because an earlier empty load may have disabled the button.
			openB.setEnabled(true);
		} else {
			openB.setEnabled(false);
		}
	}
	
	/**
	 * Appends to the model without clearing it. Every S line must come after some T line, because
	 * it is attached to the last element; an S line before any T line indexes position -1.
	 */
	public void caricaDaFile(File f) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
			String line;
			// le righe "T," aprono un nuovo circuito, le righe "S," aggiungono uno split all'ultimo letto
			while ((line = in.readLine()) != null) {
				if (line.startsWith("T,") || line.startsWith("t,")) {
					Circuit c = new Circuit(line);
					elencoCircuitiLM.addElement(c);
				}
				if (line.startsWith("S,") || line.startsWith("s,")) {
					((Circuit)elencoCircuitiLM.elementAt(elencoCircuitiLM.size() - 1)).aggiungiSplit(line);
				}
			}

		} catch (IOException ex) {
			// On a read error the circuits parsed before the failure stay in the model.
			ex.printStackTrace();
		}
	}
	/*
	 * Legge il file cir alla ricerca di un circuito con il traguardo vicino al punto passato
	 */
	public static Circuit trovaCircuito(double latitudine, double longitudine)
	{
		Vector<Circuit> elencoCircuiti=new Vector<Circuit>();
		File f = new File("./defaultCircuits.cir");
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("T,") || line.startsWith("t,")) {
					Circuit c = new Circuit(line);
					elencoCircuiti.addElement(c);
				}
				if (line.startsWith("S,") || line.startsWith("s,")) {
					elencoCircuiti.elementAt(elencoCircuiti.size() - 1).aggiungiSplit(line);
				}
			}

		} catch (IOException ex) {
			System.out.println("Errore nel caricamento dei circuiti");
			ex.printStackTrace();
			return null;
		}

		// The crossing at index 0 of each circuit is the reference point, so every circuit needs
		// at least one crossing. Each coordinate is compared on its own, which makes the test a
		// square box rather than a distance: for a point (100, 200) and a reference point (5000,
		// 9000), the latitude difference is 4900 < 7000 but the longitude difference is 8800, so
		// the circuit does not match.
		double latitudineTraguardo=0;
		double longitudineTraguardo=0;
		for(int i=0; i<elencoCircuiti.size();i++)
		{
			latitudineTraguardo=elencoCircuiti.get(i).getAttraversamento(0).getLatitudineDecimale();
			longitudineTraguardo=elencoCircuiti.get(i).getAttraversamento(0).getLongitudineDecimale();
			// controllo che il punto sia vicino al traguardo (entro 7000 in latitudine e longitudine)
			if(Math.abs(latitudine-latitudineTraguardo)<7000 && Math.abs(longitudine-longitudineTraguardo)<7000)
			{
				return elencoCircuiti.get(i); // torna il primo circuito che trova
			}
		}
	
		return null;
	}

	/**
	 * Uses the same parsing and box test as trovaCircuito but collects every match, in file order.
	 * It returns null when the file cannot be read and an empty Vector when nothing matches.
	 */
	public static Vector<Circuit> trovaElencoCircuiti(double latitudine, double longitudine)
	{
		Vector<Circuit> elencoCircuiti=new Vector<Circuit>();
		Vector<Circuit> elencoCircuitiTrovati=new Vector<Circuit>();
		File f = new File("./defaultCircuits.cir");
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("T,") || line.startsWith("t,")) {
					Circuit c = new Circuit(line);
					elencoCircuiti.addElement(c);
				}
				if (line.startsWith("S,") || line.startsWith("s,")) {
					elencoCircuiti.elementAt(elencoCircuiti.size() - 1).aggiungiSplit(line);
				}
			}

		} catch (IOException ex) {
			System.out.println("Errore nel caricamento dei circuiti");
			ex.printStackTrace();
			return null;
		}
		
		double latitudineTraguardo=0;
		double longitudineTraguardo=0;
		for(int i=0; i<elencoCircuiti.size();i++)
		{
			latitudineTraguardo=elencoCircuiti.get(i).getAttraversamento(0).getLatitudineDecimale();
			longitudineTraguardo=elencoCircuiti.get(i).getAttraversamento(0).getLongitudineDecimale();
			// controllo che il punto sia vicino al traguardo (entro 7000 in latitudine e longitudine)
			if(Math.abs(latitudine-latitudineTraguardo)<7000 && Math.abs(longitudine-longitudineTraguardo)<7000)
			{
				// metto il circuito all'interno dell'elenco
				elencoCircuitiTrovati.addElement(elencoCircuiti.get(i));
			}
		}
	
		return elencoCircuitiTrovati;
	
	}
	/**
	 * Counts the circuits that pass the box test; a read error also returns 0, so a caller cannot
	 * tell it apart from having no nearby circuit.
	 */
	public static int numeroCircuitiVicini(double latitudine, double longitudine)
	{
		int numeroCircuiti=0;
		Vector<Circuit> elencoCircuiti=new Vector<Circuit>();
		File f = new File("./defaultCircuits.cir");
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
			String line;
			
			while ((line = in.readLine()) != null) {
				if (line.startsWith("T,") || line.startsWith("t,")) {
					Circuit c = new Circuit(line);
					elencoCircuiti.addElement(c);
				}
				if (line.startsWith("S,") || line.startsWith("s,")) {
					elencoCircuiti.elementAt(elencoCircuiti.size() - 1).aggiungiSplit(line);
				}
			}

		} catch (IOException ex) {
			System.out.println("Errore nel caricamento dei circuiti");
			ex.printStackTrace();
			return 0;
		}
		
		double latitudineTraguardo=0;
		double longitudineTraguardo=0;
		for(int i=0; i<elencoCircuiti.size();i++)
		{
			latitudineTraguardo=elencoCircuiti.get(i).getAttraversamento(0).getLatitudineDecimale();
			longitudineTraguardo=elencoCircuiti.get(i).getAttraversamento(0).getLongitudineDecimale();
			// controllo che il punto sia vicino al traguardo (entro 7000 in latitudine e longitudine)
			if(Math.abs(latitudine-latitudineTraguardo)<7000 && Math.abs(longitudine-longitudineTraguardo)<7000)
			{
				numeroCircuiti++;
			}
		}
	
		return numeroCircuiti;
	}
	/**
	 * Returns the position of the first match in file order, not in the sorted order the dialog
	 * shows, so the index is only valid against a list parsed the same way. It returns -1 both on
	 * no match and on a read error.
	 */
	public static int numeroPrimoCircuitoVicino(double latitudine, double longitudine)
	{
		int numeroCircuito=-1;
		Vector<Circuit> elencoCircuiti=new Vector<Circuit>();
		File f = new File("./defaultCircuits.cir");
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
			String line;
			
			while ((line = in.readLine()) != null) {
				if (line.startsWith("T,") || line.startsWith("t,")) {
					Circuit c = new Circuit(line);
					elencoCircuiti.addElement(c);
				}
				if (line.startsWith("S,") || line.startsWith("s,")) {
					elencoCircuiti.elementAt(elencoCircuiti.size() - 1).aggiungiSplit(line);
				}
			}

		} catch (IOException ex) {
			System.out.println("Errore nel caricamento dei circuiti");
			ex.printStackTrace();
			return -1;
		}
		
		double latitudineTraguardo=0;
		double longitudineTraguardo=0;
		for(int i=0; i<elencoCircuiti.size();i++)
		{
			latitudineTraguardo=elencoCircuiti.get(i).getAttraversamento(0).getLatitudineDecimale();
			longitudineTraguardo=elencoCircuiti.get(i).getAttraversamento(0).getLongitudineDecimale();
			// controllo che il punto sia vicino al traguardo (entro 7000 in latitudine e longitudine)
			if(Math.abs(latitudine-latitudineTraguardo)<7000 && Math.abs(longitudine-longitudineTraguardo)<7000)
			{
				return i;
			}
		}
	
		return -1;
	}
	
	/**
	 * Arrays.sort on Object[] uses the elements' natural ordering, so Circuit must be Comparable.
	 * The sorted copy is then written back into the same model.
	 */
	@SuppressWarnings("unchecked")
	void sort(DefaultListModel dlm) {
		Object[] dlma = dlm.toArray();
		Arrays.sort(dlma);
		dlm.clear();
		for (Object x : dlma) {
			dlm.addElement(x);
		}
	}

	public void actionPerformed(ActionEvent e) {
		// The cast assumes only the two buttons register this listener.
		JButton source = (JButton) e.getSource();
		if (source.equals(esciB)) {
			this.dispose();
		}
		if (source.equals(openB)) {
			
			// openB is enabled only when the list has entries, and the first entry is preselected;
			// a selection cleared with ctrl-click opens nothing.
			circuitoSelezionato = (Circuit) list.getSelectedValue();
			if (circuitoSelezionato == null) {
				return;
			}
			// The circuit is imported into the map before the recalculation, so the lap values are
			// computed against the newly set crossings.
			mappa.importaTraguardi(circuitoSelezionato);
		     DanasDataStructure.getInstance().ricalcolaValoriGiri();
	 System.out.println("DEBUG: tempo minimo scelta circuito:"+circuitoSelezionato.getTempoMinimo());
		 dispose();
		}
	}
}
