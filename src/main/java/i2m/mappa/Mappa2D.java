/*
 * Panel that draws every crossing of the current circuit as a dot with its name, fitted inside the
 * panel at one scale shared by both axes.
 */
package i2m.mappa;

import i2m.traguardi.Attraversamento;
import i2m.traguardi.Circuit;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * Mappa 2D del circuito attuale: ogni attraversamento e' un punto con il suo nome, in scala sul
 * pannello.
 */
public class Mappa2D extends JPanel
{
	private static final long serialVersionUID = 1L;
	private static final int MARGINE = 40;

	private Circuit circuito = new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,1,,,,");

	public Mappa2D()
	{
		setBackground(Color.white);
	}

	/**
	 * The field keeps the same Circuit object and only c's content goes through copiaCircuito, so
	 * a reference obtained earlier from getCircuito still points at what is drawn.
	 */
	public void importaTraguardi(Circuit c)
	{
		circuito.copiaCircuito(c);
		repaint();
	}

	public Circuit getCircuito()
	{
		return circuito;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// With no crossings both loops are skipped and only the background is painted.
		int n = circuito.numeroAttraversamenti();
		double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
		double minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
		for ( int i = 0; i < n; i++ )
		{
			Attraversamento a = circuito.getAttraversamento(i);
			minLat = Math.min(minLat, a.getLatitudineDecimale());
			maxLat = Math.max(maxLat, a.getLatitudineDecimale());
			minLon = Math.min(minLon, a.getLongitudineDecimale());
			maxLon = Math.max(maxLon, a.getLongitudineDecimale());
		}
		// stessa scala sui due assi; un solo punto va al centro
		double ampiezza = Math.max(Math.max(maxLat - minLat, maxLon - minLon), 1);
		// Example: on an 800 by 600 panel scala is 600 - 80 = 520; if the longitudes span 2000
		// units, a point 1000 east of the box centre lands at x = 400 + 1000 * 520 / 2000 = 660.
		double scala = Math.min(getWidth(), getHeight()) - 2 * MARGINE;
		for ( int i = 0; i < n; i++ )
		{
			Attraversamento a = circuito.getAttraversamento(i);
			int x = (int) (getWidth() / 2 + (a.getLongitudineDecimale() - (minLon + maxLon) / 2) * scala / ampiezza);
			// Screen y grows downward, so the latitude offset is subtracted to put north at the
			// top.
			int y = (int) (getHeight() / 2 - (a.getLatitudineDecimale() - (minLat + maxLat) / 2) * scala / ampiezza);
			g.setColor(i == 0 ? Color.red : Color.blue);
			g.fillOval(x - 4, y - 4, 8, 8);
			g.drawString(a.getNome(), x + 6, y - 6);
		}
	}
}
