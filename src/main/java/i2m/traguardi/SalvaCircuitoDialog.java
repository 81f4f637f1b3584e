/*
 * Modal dialog that asks for a name and passes the given circuit to CircuitSplitDialog, either to
 * add it as a new circuit or to replace one chosen in ModificaCircuito. All the work is in the
 * button handler: it renames circuitoIN in place, hands it over, closes itself and gives focus
 * back to the main frame obtained from DanasDataStructure.
 */
package i2m.traguardi;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.Language;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

public class SalvaCircuitoDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * All three buttons use this dialog as their listener, and actionPerformed tells them apart by
	 * comparing the event source.
	 */
	JButton        	nuovoB;
    JButton        	esciB;
    JButton         modificaB;
    
    	
    JTextField		nomeTF;
    /**
     * This is the caller's own object, renamed in place before it is handed over, so the caller
     * also sees the new name.
     */
    Circuit			circuitoIN;

    public SalvaCircuitoDialog(Frame frame, Circuit circuitoAttuale )
    {
        // The true argument makes the dialog modal, so setVisible blocks the caller until dispose
        // runs.
        super(frame,Language.string("Inserisci nome.."),true);
		circuitoIN = circuitoAttuale;
		JPanel pannelloPrincipale = new JPanel(new BorderLayout());
		setContentPane( pannelloPrincipale );
		// aggiungi la sezione dei pulsanti....(in basso)
		nuovoB = new JButton(Language.string("Nuovo"));
		nuovoB.addActionListener(this);
		esciB = new JButton(Language.string("Esci"));
		esciB.addActionListener(this);
        modificaB = new JButton(Language.string("Modifica esistente"));
        modificaB.addActionListener(this);
		JPanel pannelloBottoni = new JPanel();

        pannelloBottoni.add(nuovoB);
        pannelloBottoni.add(esciB);
        pannelloBottoni.add(modificaB);

		pannelloBottoni.setBorder( BorderFactory.createEtchedBorder(EtchedBorder.RAISED) );
		pannelloPrincipale.add( pannelloBottoni,BorderLayout.SOUTH);

        // richiedi nome....
        nomeTF = new JTextField("NUOVO",20);
        nomeTF.setHorizontalAlignment(JTextField.TRAILING);
        // The maximum size keeps the field from stretching across the horizontal BoxLayout.
        nomeTF.setMaximumSize(new Dimension(200,20));
        JLabel nomeLabel = new JLabel("    Nome :  ");
        nomeLabel.setLabelFor(nomeTF);
        JPanel panel =new JPanel();
		panel.setLayout( new BoxLayout(panel,BoxLayout.X_AXIS));
		panel.add(nomeLabel);
		panel.add(nomeTF);
		panel.add(new JLabel(" "));

		pannelloPrincipale.add(panel,BorderLayout.CENTER);

		pack();
		setResizable(false);

    }

    public void actionPerformed( ActionEvent e )
    {
        JButton source = (JButton) e.getSource();

        if ( source.equals(esciB) )
        {
            this.dispose();
        }
        if ( source.equals(nuovoB) )
        {
            // attiva una split circuit dialog....
			if ( nomeTF.getText().length() > 8 )
			{
				nomeTF.setText(nomeTF.getText().substring(0,8));
				JOptionPane.showMessageDialog(
				this,Language.string("Nome troppo lungo: massimo 8 caratteri!"),Language.string("ATTENZIONE"),
				JOptionPane.ERROR_MESSAGE);
			}
			circuitoIN.setNome(nomeTF.getText());
        	CircuitSplitDialog d = new CircuitSplitDialog(null);
        	d.aggiungiCircuito(circuitoIN);
            this.dispose();
			DanasDataStructure.getInstance().getMainFrame().requestFocusInWindow();
        }
        if ( source.equals(modificaB))
        {
            ModificaCircuito d = new ModificaCircuito(this);
            d.setLocationRelativeTo(null);
            d.setVisible(true);
            // The selection is read after setVisible returns; -1 leaves this dialog open and
            // changes nothing.
            int indice = d.getSelectedCircuit();
            if ( indice != -1 )
            {
                // The circuit takes the existing name at indice, so the replaced circuit keeps its
                // name and the text field is ignored.
                circuitoIN.setNome(d.getNomeCircuito(indice));
                CircuitSplitDialog dd = new CircuitSplitDialog(null);
                dd.sostituisciCircuito(circuitoIN, indice);
                this.dispose();
                DanasDataStructure.getInstance().getMainFrame().requestFocusInWindow();
            }
        }
    }
}
