package i2m.DataStructure.danasDataStructure;

import i2m.MainFrame;

/**
 * Dati condivisi del programma: la finestra principale, creata alla prima richiesta.
 */
public class DanasDataStructure
{
	private static DanasDataStructure istanza;
	private MainFrame mainFrame;

	public static synchronized DanasDataStructure getInstance()
	{
		if ( istanza == null )
			istanza = new DanasDataStructure();
		return istanza;
	}

	public synchronized MainFrame getMainFrame()
	{
		if ( mainFrame == null )
			mainFrame = new MainFrame();
		return mainFrame;
	}

	// questa parte del programma non ha giri registrati: si aggiorna la finestra con il nuovo traguardo
	public void ricalcolaValoriGiri()
	{
		getMainFrame().repaint();
	}
}
