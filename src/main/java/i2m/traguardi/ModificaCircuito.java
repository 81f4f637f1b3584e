/*
 * Modal list of the library's circuits, from which the user picks one to replace. It reads the
 * library through a fresh CircuitSplitDialog, so positions follow that class's list order. After
 * the dialog closes, the caller reads the chosen position and can look up its name.
 */
package i2m.traguardi;

import i2m.Language;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Scelta del circuito della libreria da sostituire, nell'ordine del file.
 */
public class ModificaCircuito extends JDialog implements ActionListener
{
	private static final long serialVersionUID = 1L;

	JButton okB, esciB;
	JList list;
	Circuit[] circuiti;
	/**
	 * Stays -1 unless Sostituisci is pressed with a row selected; Esci or closing the window
	 * leaves it at -1.
	 */
	int selezionato = -1;

	public ModificaCircuito(Dialog owner)
	{
		super(owner, Language.string("Scegli il circuito da sostituire"), true);
		circuiti = new CircuitSplitDialog(null).elencoCircuiti.toArray(new Circuit[0]);
		list = new JList(circuiti);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane listScroller = new JScrollPane(list);
		listScroller.setPreferredSize(new Dimension(150, 150));

		okB = new JButton(Language.string("Sostituisci"));
		okB.addActionListener(this);
		esciB = new JButton(Language.string("Esci"));
		esciB.addActionListener(this);
		JPanel pannelloBottoni = new JPanel();
		pannelloBottoni.add(okB);
		pannelloBottoni.add(esciB);

		getContentPane().add(listScroller, BorderLayout.CENTER);
		getContentPane().add(pannelloBottoni, BorderLayout.SOUTH);
		pack();
	}

	public void actionPerformed(ActionEvent e)
	{
		// Either button closes the dialog; getSelectedIndex also gives -1 when Sostituisci is
		// pressed with nothing selected.
		if (e.getSource() == okB) {
			selezionato = list.getSelectedIndex();
		}
		dispose();
	}

	public int getSelectedCircuit()
	{
		return selezionato;
	}

	public String getNomeCircuito(int indice)
	{
		return circuiti[indice].getNome();
	}
}
