/*
 * Keeps an ordered list of Attraversamento entries in a DefaultListModel: index 0 is the circuit's
 * own line and supplies its name, and later entries are splits named SPLIT plus their position.
 * Entries come from constructor arguments or from comma-separated text lines that estraiInfo
 * parses into the scalar fields, which serve as a scratch area shared by the line constructor,
 * aggiungiSplit(String) and versoValido. Circuits are compared entry by entry, sorted by
 * first-entry name ignoring case, and written out by getChromeString and getMinilapString.
 */
package i2m.traguardi;

import java.util.StringTokenizer;

import javax.swing.DefaultListModel;

public class Circuit implements Comparable<Circuit>
{
    /**
     * These fields hold the values from the most recent line parsed by estraiInfo; isCircuitValid
     * reads the two coordinates.
     */
    private			String                   nome;
    private			float                    latitudine;
    private			float                    longitudine;
    private			String                 	 emisfero;
    private			String                 	 verso;
    private			int 				   	 direzione;
    private			int						 usaDirezione;
    private			DefaultListModel         attraversamentiLM;   // la lista delle linee di traguardi
    private			int                      sensibilita;
    /**
     * Set only from "t," lines, by setTempoMinimo or by copiaCircuito, and written with no
     * decimals by getMinilapString.
     */
    private			double                   tempoMinimo = 0.0;

    /**
     * Creates a circuit with a single entry; it passes 0 where the line constructor passes the
     * parsed sensibilita, and it leaves the scratch fields unset.
     */
    public Circuit(	String					nomeCircuito,
    				float					latitudineTraguardo,
					String					emisferoTraguardo,
					float					longitudineTraguardo,
					String					versoTraguardo,
					int 					direzioneTraguardo,
                    int 					direzioneValida)
    {
        Attraversamento att = new Attraversamento(nomeCircuito,
                                                  latitudineTraguardo,emisferoTraguardo,
                                                  longitudineTraguardo,versoTraguardo,
                                                  direzioneTraguardo,
                                                  direzioneValida, 0);
        attraversamentiLM = new DefaultListModel();
        attraversamentiLM.addElement(att);
    }

    public Circuit(String line)
    {
        estraiInfo(line);
        Attraversamento att = new Attraversamento(nome, latitudine, emisfero,
                                                  longitudine, verso, direzione,
                                                  usaDirezione, sensibilita);
        attraversamentiLM = new DefaultListModel();
        attraversamentiLM.addElement(att);
    }

    /**
     * Replaces every entry with a new Attraversamento filled through copia, so this circuit holds
     * its own entry objects rather than sharing origine's; tempoMinimo is the only other value
     * copied.
     */
    public void copiaCircuito( Circuit origine)
    {
        Attraversamento at;

        attraversamentiLM.clear();

        for ( int i = 0; i< origine.numeroAttraversamenti(); i++ )
        {
            at = new Attraversamento();
            at.copia(origine.getAttraversamento(i));
            attraversamentiLM.addElement(at);
        }
        tempoMinimo = origine.getTempoMinimo();
    }

    public double getTempoMinimo()
    {
        return tempoMinimo;
    }

    public void setTempoMinimo(double t)
    {
        tempoMinimo = t;
    }

    public boolean isCircuitValid()
    {
        // Only the pair 0,0 counts as invalid; because estraiInfo stores 0 for a coordinate that
        // does not parse, a line with both coordinates unreadable gives false.
        if (latitudine == 0.0f && longitudine == 0.0f)
        {
            return false;
        }
        return true;
    }

    private void estraiInfo(String line)
    {
		boolean eccezione = false;
        // Expected order: two skipped tokens, then nome, latitudine, emisfero, longitudine, verso,
        // direzione, usaDirezione, sensibilita and, for "t," lines, tempoMinimo. StringTokenizer
        // drops empty fields, so "a,,b" yields two tokens and every later value moves one position
        // earlier.
        StringTokenizer st = new StringTokenizer(line,",");
        st.nextElement();
        st.nextElement();
        nome = st.nextToken();

		// A numeric field that does not parse becomes 0 instead of stopping the parse; text fields
		// are stored as they are.
		try
		{
			latitudine = Float.valueOf(st.nextToken()).floatValue();
		}
		catch( Exception e)
		{
			latitudine = 0.0f;
		}

        emisfero = st.nextToken();

		try
		{
			longitudine = Float.valueOf(st.nextToken()).floatValue();
		}
		catch( Exception e)
		{
			longitudine = 0.0f;
		}

        verso = st.nextToken();

        try
        {
            direzione = Integer.parseInt(st.nextToken());
        }
		catch( Exception e)
		{
			direzione = 0;
			eccezione = true;
		}

        try
        {
            usaDirezione = Integer.parseInt(st.nextToken());
        }
        catch( Exception e)
        {
            usaDirezione = 1;
        }
		// When direzione fails to parse, usaDirezione is forced to 0 even if its own token was 1;
		// when only usaDirezione is missing or bad, it defaults to 1.
		if ( eccezione )
			usaDirezione = 0;

		try
		{
			sensibilita = Integer.parseInt(st.nextToken());
		}
		catch( Exception e)
		{
			sensibilita = 0;
		}

        // Only lines starting with "t," may carry tempoMinimo, parsed as an integer: "60" gives
        // 60.0 and "60.5" gives 0.0; otherwise the previous value stays.
        if (line.startsWith("t,"))
        {
            // c'è anche il tempo minimo
            if (st.hasMoreTokens())
            {
                try
                {
                    tempoMinimo = Integer.parseInt(st.nextToken());
                }
                catch (Exception e)
                {
                    tempoMinimo = 0.0;
                }
            }
        }
    }

    /**
     * Appends at the end of the list whatever numero is, naming the entry "SPLIT" plus numero, so
     * 2 gives "SPLIT2".
     */
    public void aggiungiSplit(	int		numero,
                                float	latitudineTraguardo,
                              	String	emisferoTraguardo,
                              	float	longitudineTraguardo,
                              	String 	versoTraguardo,
                              	int		direzioneTraguardo,
                            	int 	direzioneValida,
                      			int     sensibilita)
    {
        String nomeSplit = "SPLIT"+numero;
        Attraversamento att = new Attraversamento(nomeSplit,
                                                  latitudineTraguardo,emisferoTraguardo,
                                                  longitudineTraguardo,versoTraguardo,
                                                  direzioneTraguardo,
                                                  direzioneValida,sensibilita);

        attraversamentiLM.addElement(att);
    }
    public void aggiungiSplit(String line)
    {
        // Overwrites the scratch fields, and possibly tempoMinimo, before appending the parsed
        // entry at the end.
        estraiInfo(line);
        Attraversamento att = new Attraversamento(nome, latitudine, emisfero,
                                                  longitudine, verso, direzione,
                                                  usaDirezione, sensibilita);
        attraversamentiLM.addElement(att);
    }
	/**
	 * Parses the line only to read usaDirezione and returns true only when it is exactly 1; the
	 * fields are overwritten as a side effect.
	 */
	public boolean versoValido(String line)
	{
		estraiInfo(line);
        if ( usaDirezione == 1 )
			return true;
		return false;
	}
	public Attraversamento getAttraversamento( int index )
	{
		// An index past the end returns null; a negative index reaches elementAt, which throws.
		if ( index >= attraversamentiLM.size())
			return null;
		return (Attraversamento) attraversamentiLM.elementAt(index);
	}
    /**
     * Index 0, the circuit's own line, is never removed and out-of-range indices are ignored; the
     * remaining splits keep their names until riordinaNomiSplit runs.
     */
    public void rimuoviSplit( int numero )
    {
    	if ( numero != 0 )
    		if ( numero < attraversamentiLM.size())
    			attraversamentiLM.remove(numero);
    }

	/**
	 * Compares entry 0 and, when ancheSplit is true, entries 1 and 2 where this circuit has them;
	 * c's entry at the same index is passed to uguale and is null when c is shorter, and a
	 * difference in entry count alone is not checked.
	 */
	public boolean ugualeMini(Circuit c,boolean ancheSplit)
	{
        if ( numeroAttraversamenti() > 0 )
        {
            if (!getAttraversamento(0).uguale(c.getAttraversamento(0)))
            {
                return false;
            }
        }
        if (!ancheSplit)
        {
            return true;
        }

        if ( numeroAttraversamenti() > 1 )
        {
            if (!getAttraversamento(1).uguale(c.getAttraversamento(1)))
            {
                return false;
            }
        }
        if ( numeroAttraversamenti() > 2 )
        {
            if (!getAttraversamento(2).uguale(c.getAttraversamento(2)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike ugualeMini, this also requires equal entry counts and checks up to index 3.
     */
    public boolean ugualeChrome(Circuit c)
    {
        if ( numeroAttraversamenti() > 0 )
        {
			if (!getAttraversamento(0).uguale(c.getAttraversamento(0)))
			{
                return false;
			}
		}
        if ( numeroAttraversamenti() != c.numeroAttraversamenti() )
        {
			return false;
		}

		if ( numeroAttraversamenti() > 1 )
			if ( !getAttraversamento(1).uguale(c.getAttraversamento(1)))
				return false;
		if ( numeroAttraversamenti() > 2 )
			if ( !getAttraversamento(2).uguale(c.getAttraversamento(2)))
				return false;
        if ( numeroAttraversamenti() > 3 )
            if ( !getAttraversamento(3).uguale(c.getAttraversamento(3)))
                return false;
		return true;
	}
    /**
     * Renames by position: after SPLIT1 is removed from a three-entry circuit, the old SPLIT2
     * becomes SPLIT1.
     */
    public void riordinaNomiSplit()
    {
        int i = numeroAttraversamenti();
        if ( i>1 )
        {
            for ( int j=1; j<i; j++ )
            {
                String nomeSplit = "SPLIT"+j;
                System.out.println("riordina:"+nomeSplit);
                ((Attraversamento) attraversamentiLM.elementAt(j)).setNome(nomeSplit);
            }
        }
    }

	public void setNome(String s)
	{
		((Attraversamento)attraversamentiLM.elementAt(0)).setNome(s);
	}

	public String getNome()
	{
		return ((Attraversamento)attraversamentiLM.elementAt(0)).getNome();
	}
	public int numeroAttraversamenti()
	{
		return attraversamentiLM.size();
	}
    public String toString()
    {
		return  attraversamentiLM.elementAt(0).toString();
	}
    /**
     * Builds a fixed four-slot record from the name and each entry, filling the slots of missing
     * entries with the nullo constant; the fourth entry comes after the tempi block, and a size of
     * 0 or more than 4 returns "".
     */
    public String getChromeString()
    {
		String tempi = "59:59.000;59:59.000;0;59:59.000;59:59.000;59:59.000;59:59.000;59:59.000;59:59.000;";
		String tempi4 = "59:59.000;59:59.000;";
		String nullo = "0000.0000,S;00000.0000,E;000;";
		switch ( attraversamentiLM.size() )
		{
			case 1:
				return getAttraversamento(0).getNome()+";"+getAttraversamento(0).getChromeString()+
						nullo + nullo + tempi + nullo + tempi4;
			case 2:
				return getAttraversamento(0).getNome()+";"+getAttraversamento(0).getChromeString()+
						getAttraversamento(1).getChromeString()+nullo + tempi + nullo + tempi4;
			case 3:
				return getAttraversamento(0).getNome()+";"+getAttraversamento(0).getChromeString()+
					getAttraversamento(1).getChromeString()+getAttraversamento(2).getChromeString()+ tempi + nullo + tempi4;
			case 4:
				return getAttraversamento(0).getNome()+";"+getAttraversamento(0).getChromeString()+
					getAttraversamento(1).getChromeString()+getAttraversamento(2).getChromeString()+ tempi +
                        getAttraversamento(3).getChromeString() + tempi4;
		}
		return "";
	}

    /**
     * With numeroSplit 0, numeroCircuito 4 and tempoMinimo 60, the result is "t,05," then entry
     * 0's string, then ",60,"; with numeroSplit 3 it is "s,03," followed by entry 3's string.
     */
    public String getMinilapString(int numeroCircuito, int numeroSplit)
    {
        if (numeroSplit == 0 )
        {
            // prima di tutto il circuito con il tempo minimo di percorrenza
            return ("t,"+String.format("%02d,",numeroCircuito+1))+
                          ((Attraversamento)attraversamentiLM.elementAt(0)).getMinilapString()+","+
                          String.format("%.0f,",tempoMinimo);
        }
        else
            return ("s,"+String.format("%02d,",numeroSplit))+
                      (((Attraversamento)attraversamentiLM.elementAt(numeroSplit)).getMinilapString());
    }
    /**
     * Orders by entry 0's name ignoring case, so "abc" sorts before "Bcd".
     */
    public int compareTo(Circuit o)
    {
            return getAttraversamento(0).
                    getNome().compareToIgnoreCase(
                    o.getAttraversamento(0).getNome());
    }
}
