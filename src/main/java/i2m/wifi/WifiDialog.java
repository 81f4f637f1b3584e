/*
 * Non-modal window that, while shown, runs a TCP server on PORTA and keeps at most one device
 * connection for downloading and uploading circuits. Showing it opens the server socket and starts
 * an accept thread. Hiding it closes the server, which ends that thread, and drops the connection.
 * The accept thread and the callers of scaricaCircuiti and inviacircuiti share the connection
 * fields. Every method touching them synchronises on the dialog, and label changes are posted to
 * the EDT.
 */
package i2m.wifi;

import i2m.Language;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Finestra download wifi: mentre e' aperta ascolta sulla porta PORTA e accetta la connessione del
 * Chrome.
 */
public class WifiDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
	public static final int PORTA = 5050;

	private JLabel statoLabel;
	private ServerSocket server;
	private Socket chrome;
	private BufferedReader in;
	private PrintWriter out;

	public WifiDialog(Frame owner)
	{
		super(owner, Language.string("Download WiFi"), false);
		getContentPane().add(new JLabel(Language.string("In ascolto sulla porta ") + PORTA), BorderLayout.NORTH);
		statoLabel = new JLabel(Language.string("Nessun Chrome connesso"));
		getContentPane().add(statoLabel, BorderLayout.CENTER);
		setSize(350, 100);
	}

	@Override
	public void setVisible(boolean b)
	{
		super.setVisible(b);
		// The null check means a second show while already listening opens nothing; if binding
		// fails server stays null, so a later show tries again.
		if (b && server == null) {
			try {
				server = new ServerSocket(PORTA);
				new Thread(this::accetta).start();
			} catch (IOException e) {
				statoLabel.setText(Language.string("Porta non disponibile: ") + PORTA);
			}
		}
		if (!b && server != null) {
			try {
				server.close();
			} catch (IOException e) {
			}
			// Clearing the field lets the next show bind a new server.
			server = null;
			chiudi();
		}
	}

	private void accetta()
	{
		// A local copy, because hiding the window nulls the field while this thread still waits in
		// accept; closing the socket makes accept throw and ends the loop.
		ServerSocket s = server;
		try {
			while (true) {
				Socket nuovo = s.accept();
				synchronized (this) {
					// A new connection replaces the previous one, which is closed first. The 5000
					// ms read timeout ends a download from a silent device with an exception
					// instead of blocking forever while the dialog's lock is held.
					chiudi();
					nuovo.setSoTimeout(5000);
					chrome = nuovo;
					in = new BufferedReader(new InputStreamReader(nuovo.getInputStream()));
					out = new PrintWriter(nuovo.getOutputStream(), true);
				}
				String testo = Language.string("Chrome connesso da ") + nuovo.getInetAddress().getHostAddress();
				SwingUtilities.invokeLater(() -> statoLabel.setText(testo));
			}
		} catch (IOException e) {
			// server chiuso con la finestra
		}
	}

	private synchronized void chiudi()
	{
		if (chrome != null) {
			try {
				chrome.close();
			} catch (IOException e) {
			}
			chrome = null;
			SwingUtilities.invokeLater(() -> statoLabel.setText(Language.string("Nessun Chrome connesso")));
		}
	}

	public synchronized boolean isConnesso()
	{
		return chrome != null;
	}

	public synchronized Vector<String> scaricaCircuiti()
	{
		Vector<String> circuitiRicevuti = new Vector<String>();
		try {
			out.print("$Traguardi\r");
			out.flush();
			String line;
			// Lines are collected until one starting with $FineTraguardi, which is not included.
			// End of stream closes the connection, while a read timeout, or a call made before any
			// connection, ends in the catch. In every case the lines gathered so far are returned.
			while ((line = leggiRiga()) != null && !line.startsWith("$FineTraguardi")) {
				circuitiRicevuti.add(line);
			}
			if (line == null) {
				chiudi();
			}
		} catch (Exception e) {
			chiudi();
		}
		return circuitiRicevuti;
	}

	public synchronized boolean inviacircuiti(Vector<String> elenco)
	{
		try {
			out.print("$CircuitiInizio\r");
			for (int i = 0; i < elenco.size(); i++) {
				out.print("$Circuito:" + elenco.get(i) + "\r");
			}
			out.print("$CircuitiFine\r");
			out.flush();
			// PrintWriter hides write errors, so checkError after the flush is the only failure
			// signal; it becomes an exception to share the close-and-return-false path.
			if (out.checkError()) {
				throw new IOException();
			}
			return true;
		} catch (Exception e) {
			chiudi();
			return false;
		}
	}

	// righe terminate da \r o \n, le righe vuote sono saltate
	private String leggiRiga() throws IOException
	{
		// Blank lines are skipped because a terminator returns only when text is pending; text
		// left when the stream ends is dropped and null returned.
		StringBuilder riga = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c != '\r' && c != '\n') {
				riga.append((char) c);
			} else if (riga.length() > 0) {
				return riga.toString();
			}
		}
		return null;
	}
}
