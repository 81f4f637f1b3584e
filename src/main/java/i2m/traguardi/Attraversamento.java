/*
 * One crossing point of a circuit. It holds a position in degrees-and-minutes form with hemisphere
 * letters, plus a direction and two further integer settings. It turns that position into the line
 * formats used for the device and the library file, and into signed decimal units used for
 * drawing. copia and uguale work on the fields directly, and uguale ignores the name and the last
 * two settings.
 */
package i2m.traguardi;

import java.util.Locale;

/**
 * Un attraversamento (traguardo o split). Latitudine DDMM.MMMM con emisfero N/S, longitudine
 * DDDMM.MMMM con verso E/W, direzione in gradi.
 */
public class Attraversamento
{
	private			String		nome;
	private			float		latitudine;
	private			String		emisfero;
	private			float		longitudine;
	private			String		verso;
	private			int			direzione;
	private			int			direzioneValida;
	private			int			sensibilita;

	public Attraversamento(	String	nome,
							float	latitudine,
							String	emisfero,
							float	longitudine,
							String	verso,
							int		direzione,
							int		direzioneValida,
							int		sensibilita)
	{
		this.nome = nome;
		this.latitudine = latitudine;
		this.emisfero = emisfero;
		this.longitudine = longitudine;
		this.verso = verso;
		this.direzione = direzione;
		this.direzioneValida = direzioneValida;
		this.sensibilita = sensibilita;
	}

	/**
	 * Empty name at 0 N, 0 E, with every integer at zero.
	 */
	public Attraversamento()
	{
		this("", 0.0f, "N", 0.0f, "E", 0, 0, 0);
	}

	public void copia(Attraversamento a)
	{
		nome = a.nome;
		latitudine = a.latitudine;
		emisfero = a.emisfero;
		longitudine = a.longitudine;
		verso = a.verso;
		direzione = a.direzione;
		direzioneValida = a.direzioneValida;
		sensibilita = a.sensibilita;
	}

	public String getNome()
	{
		return nome;
	}

	public void setNome(String s)
	{
		nome = s;
	}

	public String toString()
	{
		return nome;
	}

	public boolean uguale(Attraversamento a)
	{
		if ( a == null )
			return false;
		return latitudine == a.latitudine && emisfero.equals(a.emisfero) &&
				longitudine == a.longitudine && verso.equals(a.verso) && direzione == a.direzione;
	}

	public String getChromeString()
	{
		// Example: latitude 4530.0 N, longitude 900.0 E, direction 90 gives
		// 4530.0000,N;00900.0000,E;090; where zero padding keeps the two positions 9 and 10
		// characters wide.
		return String.format(Locale.ROOT, "%09.4f,%s;%010.4f,%s;%03d;",
				testo(latitudine), emisfero, testo(longitudine), verso, direzione);
	}

	public String getMinilapString()
	{
		return String.format(Locale.ROOT, "%s,%09.4f,%s,%010.4f,%s,%03d,%d,%d",
				nome, testo(latitudine), emisfero, testo(longitudine), verso, direzione, direzioneValida, sensibilita);
	}

	// il valore come scritto nel file, senza le cifre spurie del float
	private static double testo(float f)
	{
		// Float.toString gives the shortest decimal that reads back as the same float, so
		// formatting the double parsed from it prints the digits as written rather than those of
		// the wider binary value.
		return Double.parseDouble(Float.toString(f));
	}

	// gradi decimali * 100000, negativi a sud e a ovest
	public double getLatitudineDecimale()
	{
		return decimale(latitudine, "S".equalsIgnoreCase(emisfero));
	}

	public double getLongitudineDecimale()
	{
		return decimale(longitudine, "W".equalsIgnoreCase(verso));
	}

	private static double decimale(float gradiPrimi, boolean negativo)
	{
		// Example: 4530.0000 N gives gradi 45 and (45 + 30 / 60) * 100000 = 4550000; with S the
		// result is -4550000.
		double gradi = Math.floor(gradiPrimi / 100);
		double valore = (gradi + (gradiPrimi - gradi * 100) / 60) * 100000;
		return negativo ? -valore : valore;
	}
}
