package i2m;

/**
 * Testi dell'interfaccia: le chiavi sono i testi italiani stessi, l'unica lingua del programma.
 */
public class Language
{
	public static String string(String chiave)
	{
		return chiave;
	}
}
