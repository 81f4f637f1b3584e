/*
 * Main window that shows the circuit map and routes each entry of the Circuiti menu to its action.
 * Every menu item shares this frame as its listener, and actionPerformed tells them apart by event
 * source. Four entries build or reuse a dialog, which is centred on the frame and shown. The
 * Google Maps entry runs the Chromium install on a worker thread. The WiFi dialog is created once
 * and kept, so its listening socket and connection outlive each showing, and other code can query
 * it through getWifiDialog and isWifiOpen.
 */
package i2m;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.mappa.Mappa2D;
import i2m.mappa.PlaywrightChromiumInstaller;
import i2m.onLine.ChromeCircuitDialogUsb;
import i2m.onLine.SerialConnection;
import i2m.traguardi.SalvaCircuitoDialog;
import i2m.traguardi.SceltaCircuitoDialog;
import i2m.wifi.WifiDialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Finestra principale: la mappa 2D al centro e il menu dei circuiti.
 */
public class MainFrame extends JFrame implements ActionListener
{
	private static final long serialVersionUID = 1L;

	private Mappa2D mappa;
	private WifiDialog wifiDialog;
	private JMenuItem sceltaMI, salvaMI, chromeMI, wifiMI, googleMapsMI;

	public MainFrame()
	{
		super(Language.string("Gestione circuiti"));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		mappa = new Mappa2D();
		getContentPane().add(mappa, BorderLayout.CENTER);

		JMenu menu = new JMenu(Language.string("Circuiti"));
		sceltaMI = voce(menu, "Scegli circuito...");
		salvaMI = voce(menu, "Salva circuito...");
		chromeMI = voce(menu, "Circuiti Chrome...");
		wifiMI = voce(menu, "Download WiFi...");
		googleMapsMI = voce(menu, "Installa Google Maps");
		JMenuBar barra = new JMenuBar();
		barra.add(menu);
		setJMenuBar(barra);
		setSize(800, 600);
	}

	/**
	 * Builds one menu item with the localised text, registers the frame as its listener and
	 * appends it to menu, so the order of calls in the constructor is the menu order.
	 */
	private JMenuItem voce(JMenu menu, String testo)
	{
		JMenuItem mi = new JMenuItem(Language.string(testo));
		mi.addActionListener(this);
		menu.add(mi);
		return mi;
	}

	public WifiDialog getWifiDialog()
	{
		if ( wifiDialog == null )
			wifiDialog = new WifiDialog(this);
		return wifiDialog;
	}

	/**
	 * Returns false before the dialog has ever been created, so this check never forces its
	 * creation.
	 */
	public boolean isWifiOpen()
	{
		return wifiDialog != null && wifiDialog.isShowing();
	}

	public void actionPerformed(ActionEvent e)
	{
		JDialog d = null;
		if ( e.getSource() == sceltaMI )
			d = new SceltaCircuitoDialog(this, mappa);
		if ( e.getSource() == salvaMI )
			d = new SalvaCircuitoDialog(this, mappa.getCircuito());
		// The port list is read at click time, so ports plugged in later appear the next time the
		// entry is chosen.
		if ( e.getSource() == chromeMI )
			d = new ChromeCircuitDialogUsb(this, SerialConnection.getAvailablePorts().toArray(new String[0]));
		if ( e.getSource() == wifiMI )
			d = getWifiDialog();
		if ( d != null )
		{
			d.setLocationRelativeTo(this);
			d.setVisible(true);
		}
		if ( e.getSource() == googleMapsMI )
		{
			// l'installazione non puo' girare sull'EDT
			new Thread(() -> {
				try {
					PlaywrightChromiumInstaller.install(this);
				} catch (Exception ex) {
					// Back on the EDT to build the error dialog; the message sits in a read-only
					// 12 by 60 text area inside a scroll pane, so long installer output stays
					// readable.
					SwingUtilities.invokeLater(() -> {
						JTextArea messaggio = new JTextArea(ex.getMessage(), 12, 60);
						messaggio.setEditable(false);
						JOptionPane.showMessageDialog(this, new JScrollPane(messaggio),
								Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
					});
				}
			}).start();
		}
	}

	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(() -> {
			// Taking the frame from the shared singleton, rather than constructing it here, keeps
			// it the same instance other code reaches through getMainFrame.
			MainFrame f = DanasDataStructure.getInstance().getMainFrame();
			f.setLocationRelativeTo(null);
			f.setVisible(true);
		});
	}
}
