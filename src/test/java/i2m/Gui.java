package i2m;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Aiuti dei test: la libreria, trovare componenti e finestre, premere bottoni, chiudere i messaggi. */
public class Gui {

	public static final File LIBRERIA = new File("defaultCircuits.cir");

	public static void scriviLibreria(String... righe) throws IOException {
		Files.write(LIBRERIA.toPath(), Arrays.asList(righe));
	}

	public static List<String> leggiLibreria() throws IOException {
		return Files.readAllLines(LIBRERIA.toPath());
	}

	/** n circuiti validi, lontani l'uno dall'altro (un grado di latitudine). */
	public static String[] libreria(int n) {
		String[] righe = new String[n];
		for (int i = 0; i < n; i++)
			righe[i] = String.format("t,%02d,C%02d,%04d.0000,N,00900.0000,E,090,1,0,60,", i + 1, i, 1000 + 100 * i);
		return righe;
	}

	public static List<Component> tutti(Container c, Class<?> tipo) {
		List<Component> trovati = new ArrayList<>();
		for (Component figlio : c.getComponents()) {
			if (tipo.isInstance(figlio))
				trovati.add(figlio);
			if (figlio instanceof Container)
				trovati.addAll(tutti((Container) figlio, tipo));
		}
		return trovati;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Component> T trova(Container c, Class<T> tipo, int indice) {
		return (T) tutti(c, tipo).get(indice);
	}

	/** Il bottone con quel testo, o con quel nome d'azione quando il testo e' nascosto. */
	public static AbstractButton bottone(Container c, String testo) {
		for (Component b : tutti(c, AbstractButton.class)) {
			Action a = ((AbstractButton) b).getAction();
			if (testo.equals(((AbstractButton) b).getText()) || a != null && testo.equals(a.getValue(Action.NAME)))
				return (AbstractButton) b;
		}
		throw new AssertionError("bottone " + testo);
	}

	/** Preme il bottone senza attendere: puo' aprire una finestra modale. */
	public static void premi(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	public static void attendi(BooleanSupplier condizione) throws Exception {
		for (int i = 0; i < 400 && !condizione.getAsBoolean(); i++)
			Thread.sleep(50);
		if (!condizione.getAsBoolean())
			throw new AssertionError("tempo scaduto");
	}

	/** La finestra di dialogo visibile che e', o contiene, un componente di quel tipo. */
	public static JDialog finestra(Class<?> tipo) throws Exception {
		JDialog[] trovata = new JDialog[1];
		attendi(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && (tipo.isInstance(w) || !tutti((JDialog) w, tipo).isEmpty()))
					trovata[0] = (JDialog) w;
			return trovata[0] != null;
		});
		return trovata[0];
	}

	/** Attende un messaggio di JOptionPane, lo chiude e ne restituisce il testo. */
	public static String chiudiMessaggio() throws Exception {
		JDialog d = finestra(JOptionPane.class);
		String testo = String.valueOf(trova(d, JOptionPane.class, 0).getMessage());
		edt(d::dispose);
		return testo;
	}
}
