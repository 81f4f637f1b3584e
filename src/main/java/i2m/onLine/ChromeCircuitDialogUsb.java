/*
 * Lets the user build an ordered list of circuits for a Chrome/Datalog device, and move that list
 * between files, a serial USB port and the main frame's WiFi dialog. The left list is filled by
 * parsing circuit files line by line: T lines start a circuit and S lines add splits to the most
 * recent one. The right list is edited by hand with add, remove, up and down (doAdd caps it at
 * 20), or it is replaced by a download from the device. Export by file, USB or WiFi writes each
 * chosen circuit's Chrome string, and after a successful USB or WiFi send the list is downloaded
 * again. The connect, disconnect and USB methods share conn and the connected flag, and the export
 * buttons follow whether the chosen list holds 20 entries.
 */
package i2m.onLine;

import i2m.DataStructure.danasDataStructure.DanasDataStructure;
import i2m.Language;
import i2m.traguardi.Circuit;
import i2m.wifi.WifiDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ChromeCircuitDialogUsb extends JDialog implements ActionListener, ListSelectionListener, WindowListener {
  private static final long serialVersionUID = 1L;
  private JFileChooser fileChooser;

  /**
   * Toolbar actions for the middle column between the two lists; receiveWifi and sendWifi are
   * declared alongside them.
   */
  private MyAction addA, removeA, upA, downA, receiveWifi, sendWifi;
  private JList availableCircJL, chosenCircJL;
  private DefaultListModel availableCircLM, chosenCircLM;
  private JButton connettiB, importaB, esportaB, trasmettiWifiB, riceviWifiB, importaUsbB, esportaUsbB;
  private JComboBox sceltaCOM;
  private JLabel comLabel;
  /**
   * Serial link to the device, created by connetti and closed by disconnetti; it is meaningful
   * only while connected is true.
   */
  private SerialConnection conn;

  /**
   * Port names passed to the constructor; the combo box lists them in the same order, so connetti
   * can use the selected index directly into this array.
   */
  private String[] elencoCom = null;
  /**
   * True between a successful Ready handshake in connetti and the next disconnetti; the USB
   * buttons and the USB branch of actionPerformed check it.
   */
  boolean connected = false;

  /**
   * Builds the actions, the two panels and the grid layout, then loads the default library into
   * the left list. The dialog is created non-modal.
   */
  public ChromeCircuitDialogUsb(Frame owner,String[] lista) {
    super(owner, Language.string("Configurazione circuiti Chrome"), false);
    this.elencoCom = lista;
    addWindowListener(this);

    this.fileChooser = new JFileChooser();

    // creo le azioni
    this.addA = new MyAction(Language.string("Aggiungi"), Language.string("Aggiungi tra i circuiti selezionati"), "/pix/add.png") {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        doAdd();
      }
    };

    this.addA.setEnabled(true);

    this.removeA = new MyAction(Language.string("Elimina"), Language.string("Elimina dai circuiti selezionati"), "/pix/sub.png") {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        doRemove();
      }
    };
    this.removeA.setEnabled(true);

    this.upA = new MyAction(Language.string("Su"), Language.string("Sposta in su il circuito selezionato"), "/pix/su.png") {
      private static final long serialVersionUID = 1L;


      @Override
      public void actionPerformed(ActionEvent e) {
        doUp();
      }
    };
    this.upA.setEnabled(true);
    this.downA = new MyAction(Language.string("Giu'"), Language.string("Sposta in giu' il circuito selezionato"), "/pix/giu.png") {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e) {
        doDown();
      }
    };
    this.downA.setEnabled(true);



    // The two panel builders must run before aggiornaPorteCom and abilitaUsb, because they create
    // sceltaCOM and the USB buttons that those two methods use.
    JPanel pannelloComandi = new JPanel(new BorderLayout());
    pannelloComandi.add(costruisciPannelloCom(), BorderLayout.NORTH);
    pannelloComandi.add(costruisciPannelloBottoni(), BorderLayout.SOUTH);

    aggiornaPorteCom();
    abilitaUsb(false);


    // creo la lista dei circuiti
    this.availableCircLM = new DefaultListModel();
    this.chosenCircLM = new DefaultListModel();
    this.availableCircJL = new JList(this.availableCircLM);

    this.chosenCircJL = new JList(this.chosenCircLM);

    // The dialog listens to both lists so valueChanged can keep a selection in only one of them at
    // a time.
    this.availableCircJL.addListSelectionListener(this);
    this.chosenCircJL.addListSelectionListener(this);


    getContentPane().setLayout(new GridBagLayout());
    // Grid plan: row 0 holds the command panel across 3 columns, row 1 holds the titles, and rows
    // 2 to 5 hold the two lists (each spanning 4 rows) in columns 0 and 2, with one action button
    // per row in column 1.
    GridBagConstraints cc = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0);

    cc.anchor = GridBagConstraints.LINE_START;
    cc.gridwidth = 3;
    cc.fill = GridBagConstraints.HORIZONTAL;
    cc.weightx = 1;
    getContentPane().add(pannelloComandi, cc);

    cc.gridx = 0;
    cc.gridy = 1;
    cc.anchor = GridBagConstraints.CENTER;

    cc.gridwidth = 1;
    cc.fill = GridBagConstraints.NONE;
    cc.weightx = 0;
    cc.ipady = 10;

    getContentPane().add(new JLabel(Language.string("Circuiti disponibili")), cc);
    cc.gridx = 2;
    getContentPane().add(new JLabel(Language.string("Circuiti Chrome")), cc);
    cc.ipady = 0;

    cc.gridx = 0;
    cc.gridy = 2;
    cc.gridheight = 4;
    cc.fill = GridBagConstraints.BOTH;
    // Equal horizontal and vertical weights make the two lists share the extra space evenly when
    // the dialog is resized.
    cc.weightx = 1.0 / 2;
    cc.weighty = 1.0 / 2;
    JScrollPane pannSx = new JScrollPane(this.availableCircJL, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    getContentPane().add(pannSx, cc);

    cc.gridx = 2;

    cc.weightx = 1.0 / 2;
    JScrollPane pannelloDx = new JScrollPane(this.chosenCircJL, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    pannelloDx.setPreferredSize(new Dimension(100, 200));
    getContentPane().add(pannelloDx, cc);


    cc.gridx = 1;
    cc.gridheight = 1;
    cc.fill = GridBagConstraints.HORIZONTAL;
    cc.weightx = 0;
    cc.weighty = 0.5;
    cc.ipadx = 40;

    // Anchors alternate between PAGE_END and PAGE_START, so add and remove sit next to each other
    // at the boundary of rows 2 and 3, and up and down at the boundary of rows 4 and 5.
    cc.anchor = GridBagConstraints.PAGE_END;

    JButton b = new JButton(this.addA);
    b.setHideActionText(true);
    getContentPane().add(b, cc);

    cc.gridy = 3;
    cc.anchor = GridBagConstraints.PAGE_START;
    b = new JButton(this.removeA);
    b.setHideActionText(true);
    getContentPane().add(b, cc);

    cc.gridy = 4;
    cc.anchor = GridBagConstraints.PAGE_END;
    b = new JButton(this.upA);
    b.setHideActionText(true);
    getContentPane().add(b, cc);

    cc.gridy = 5;
    cc.anchor = GridBagConstraints.PAGE_START;
    b = new JButton(this.downA);
    b.setHideActionText(true);
    getContentPane().add(b, cc);

    pack();

    // Runs after pack and after the models exist. The path is relative to the working directory;
    // if the file cannot be opened, the IOException is only printed and the left list stays empty.
    apriLibreria(new File("./defaultCircuits.cir"));
  }

  /**
   * Builds the port row: the port combo box, the connect/disconnect button and a white label on a
   * gray background. It assigns the sceltaCOM, connettiB and comLabel fields.
   */
  public JPanel costruisciPannelloCom() {
    this.sceltaCOM = new JComboBox();
    this.sceltaCOM.setFocusable(false);
    this.connettiB = new JButton(Language.string("Connetti"));
    this.connettiB.addActionListener(this);

    // The combo box is pinned to 120x25 by setting the same minimum, preferred and maximum size.
    this.sceltaCOM.setMinimumSize(new Dimension(120, 25));
    this.sceltaCOM.setPreferredSize(new Dimension(120, 25));
    this.sceltaCOM.setMaximumSize(new Dimension(120, 25));

    this.connettiB.setMinimumSize(new Dimension(80, 25));
    this.connettiB.setMaximumSize(new Dimension(80, 25));
    this.connettiB.setFocusable(false);

    this.comLabel = new JLabel(Language.string("Scegli la porta su cui \u00e8 connesso il Chrome/Datalog:"));
    this.comLabel.setForeground(Color.white);

    JPanel pannelloConnessione = new JPanel();

    pannelloConnessione.add(this.comLabel);
    pannelloConnessione.add(Box.createRigidArea(new Dimension(10, 30)));
    pannelloConnessione.add(this.sceltaCOM);
    pannelloConnessione.add(Box.createRigidArea(new Dimension(10, 30)));
    pannelloConnessione.add(this.connettiB);
    pannelloConnessione.setBackground(Color.gray);

    this.comLabel.setEnabled(true);
    this.connettiB.setEnabled(true);
    this.sceltaCOM.setEnabled(true);
    return pannelloConnessione;
  }

  /**
   * Builds the file, WiFi and USB button row and assigns those button fields. Esporta File and
   * Invia WiFi start disabled until the chosen list is complete or has been received.
   */
  public JPanel costruisciPannelloBottoni() {

    this.importaB = new JButton(Language.string("Importa File"));
    this.importaB.addActionListener(this);

    this.esportaB = new JButton(Language.string("Esporta File"));
    this.esportaB.addActionListener(this);
    this.esportaB.setEnabled(false);

    this.trasmettiWifiB = new JButton(Language.string("Invia WiFi"));
    this.trasmettiWifiB.addActionListener(this);
    this.trasmettiWifiB.setEnabled(false);

    this.riceviWifiB = new JButton(Language.string("Ricevi WiFi"));
    this.riceviWifiB.addActionListener(this);

    this.importaUsbB = new JButton(Language.string("Ricevi Usb"));
    this.importaUsbB.addActionListener(this);
    this.esportaUsbB = new JButton(Language.string("Invia Usb"));
    this.esportaUsbB.addActionListener(this);

    JPanel pannelloBottoni = new JPanel();
    pannelloBottoni.add(this.importaB);

    pannelloBottoni.add(this.esportaB);
    pannelloBottoni.add(Box.createRigidArea(new Dimension(10, 30)));

    pannelloBottoni.add(this.riceviWifiB);
    pannelloBottoni.add(this.trasmettiWifiB);
    pannelloBottoni.add(Box.createRigidArea(new Dimension(10, 30)));
    pannelloBottoni.add(this.importaUsbB);
    pannelloBottoni.add(this.esportaUsbB);
    pannelloBottoni.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
    return pannelloBottoni;
  }

  /**
   * Appends every entry of elencoCom to the combo box without clearing it first. It selects the
   * first entry so that connetti has a port to use; with a null or empty array the selection stays
   * -1 and connetti shows a warning.
   */
  public void aggiornaPorteCom() {
      if(elencoCom!=null) {
        for(int i=0;i<elencoCom.length;i++) {
            this.sceltaCOM.addItem(elencoCom[i]);
        }
        if(elencoCom.length>0) {
          this.sceltaCOM.setSelectedIndex(0);
        }
      }
  }

  /**
   * Opens the selected port and checks it with a handshake: it writes "Ready\r" and requires the
   * first line read back to start with "Ready". Any failure closes the port, restores the combo
   * box and clears connected.
   */
  public void connetti() {
    // A second click while connected does nothing here, since actionPerformed routes that case to
    // disconnetti.
    if(this.connected) {
        return;
    }
    if(this.sceltaCOM.getSelectedIndex() == -1) {
        JOptionPane.showMessageDialog(null, Language.string("Selezionare una porta"), Language.string("Attenzione"), JOptionPane.WARNING_MESSAGE);
        return;
    }
    // The combo box stays locked while a port is open, so the chosen port cannot change under
    // conn.
    this.sceltaCOM.setEnabled(false);
    try {
      this.conn = new SerialConnection(this.elencoCom[this.sceltaCOM.getSelectedIndex()]);
      this.conn.open(1);

      this.conn.clear();
      this.conn.setTimeOut(1000);
      // connected is set before the handshake, and both failure paths below reset it to false.
      this.connected=true;
      // provo a mandare il ready
      this.conn.write("Ready\r");
      System.out.println("SCritto ready");
      // readLine returning null is treated the same as a wrong reply, which covers a device that
      // does not answer within the timeout set above.
      String end = conn.readLine();
      if(end == null || !end.startsWith("Ready")) {
        try {
          this.conn.close();
        } catch(Exception e) {
        }
        this.sceltaCOM.setEnabled(true);
        this.connected=false;
        JOptionPane.showMessageDialog(null, Language.string("Impossibile connettersi"), Language.string("Attenzione"), JOptionPane.WARNING_MESSAGE);
        return;
      }
      this.connettiB.setText(Language.string("Disconnetti"));
      // abilitaUsb enables both USB buttons, and Invia Usb is then switched off again unless at
      // least 20 circuits are already chosen.
      abilitaUsb(true);
      if(this.chosenCircLM.getSize() < 20) {
	      this.esportaUsbB.setEnabled(false);
      }
    } catch(Exception e) {
      e.printStackTrace();
      this.sceltaCOM.setEnabled(true);
      this.connected=false;
      if(this.conn != null) {
        try {
          this.conn.close();
        } catch(IOException e1) {
          e1.printStackTrace();
        }
      }
      JOptionPane.showMessageDialog(null, Language.string("Impossibile connettersi"), Language.string("Attenzione"), JOptionPane.WARNING_MESSAGE);
    }
  }

  /**
   * connected is cleared first, so a repeated call returns at once. Pending input is drained until
   * readLine returns null before the port is closed. The port is closed, and the combo box, button
   * label and USB buttons are reset, even if draining throws.
   */
  public void disconnetti() {

    if(!this.connected) {
      return;
    }
    try {
      this.connected=false;
      this.conn.clear(1000);
      while(conn.readLine() != null);
    } catch(Exception e) {
      e.printStackTrace();
    }
    try {
      this.conn.close();
    } catch(Exception e) {
    }
    // riabilito la combo box con le porte
    this.sceltaCOM.setEnabled(true);
    System.out.println("DEBUG: Chiusa connessione USB");

    this.connettiB.setText(Language.string("Connetti"));
    abilitaUsb(false);

  }

  /**
   * Sets both USB transfer buttons at once; the connect and disconnect paths call it to follow the
   * link state.
   */
  public void abilitaUsb(boolean abilita) {
    this.importaUsbB.setEnabled(abilita);
    this.esportaUsbB.setEnabled(abilita);
  }

  /**
   * Replaces the left list with the circuits of a file the user picks. Unlike apriLibreria, it
   * adds every T line and every S line without checking versoValido and without a limit on splits.
   */
  public void doOpen() {
    this.availableCircJL.removeAll();
    // l'esportazione lascia il selettore in modalita' solo cartelle
    this.fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    int res = this.fileChooser.showOpenDialog(this);
    if(res == JFileChooser.APPROVE_OPTION) {
      File f = this.fileChooser.getSelectedFile();
      try {
        f.setReadable(true);
      } catch(Exception e) {
      };
      try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
        availableCircJL.clearSelection();
        chosenCircJL.clearSelection();
        // The model is cleared only once the file has opened; if the dialog is cancelled or the
        // open fails, the previous contents stay.
        this.availableCircLM.clear();

        String line;
        // ultimoCircuito starts as a circuit built from a fixed line and is never added to the
        // list, so S lines that appear before the first T line attach to it and are dropped.
        Circuit ultimoCircuito = new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,1,,,,");
        while((line = in.readLine()) != null) {
          if(line.startsWith("T,") || line.startsWith("t,")) {
            ultimoCircuito = new Circuit(line);
            this.availableCircLM.addElement(ultimoCircuito);
          }
          if(line.startsWith("S,") || line.startsWith("s,")) {
            ultimoCircuito.aggiungiSplit(line);
          }
        }
      } catch(IOException ex) {
        ex.printStackTrace();
      }
    }

  }

  /**
   * Reads the file and returns false if any T line, or any of the first three S lines after each T
   * line, fails versoValido. If the file cannot be read, it returns true and only prints the
   * error.
   */
  public boolean verificaCircuiti(File f) {
    boolean valido=true;
    int numeroSplit = 0;
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
        String line;
        Circuit ultimoCircuito = new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,1,,,,");
        while((line = in.readLine()) != null) {
          if(line.startsWith("T,") || line.startsWith("t,")) {
            // The split counter restarts at each T line, so the limit of three applies to each
            // circuit. Example: a T line followed by four S lines gives counts 1, 2, 3 and 4, and
            // the fourth S line is not checked.
            numeroSplit=0;
            if(!ultimoCircuito.versoValido(line)) {
                valido=false;
            }
          }
          if(line.startsWith("S,") || line.startsWith("s,")) {
                numeroSplit++;
                if(numeroSplit<4 && !ultimoCircuito.versoValido(line)) {
                    valido=false;
                }
          }
        }
        return valido;
      } catch(IOException ex) {
        ex.printStackTrace();
      }
    return valido;
  }

  /**
   * Loads a library into the left list and skips circuits that fail versoValido. verificaCircuiti
   * runs first and only decides whether to warn; the filtering itself happens again in the loop
   * below.
   */
  public void apriLibreria(File f) {
    int numeroSplit = 0;
    Circuit c = new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,1,,,,");
    if(!verificaCircuiti(f)) {
        JOptionPane.showMessageDialog( DanasDataStructure.getInstance().getMainFrame(),
                Language.string("Alcuni traguardi non hanno il verso di attraversamento impostato: NON verranno quindi caricati."),
                Language.string("ATTENZIONE"),
                JOptionPane.ERROR_MESSAGE);
    }
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
      this.availableCircJL.clearSelection();
      this.chosenCircJL.clearSelection();
      this.availableCircLM.clear();

      String line;
      Circuit ultimoCircuito = new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,1,,,,");
      while((line = in.readLine()) != null) {
        if(line.startsWith("T,") || line.startsWith("t,")) {
            numeroSplit=0;
            // A T line that fails the check sets ultimoCircuito to null, so all of its S lines are
            // ignored until the next T line.
            if(c.versoValido(line)) {
                ultimoCircuito = new Circuit(line);
                this.availableCircLM.addElement(ultimoCircuito);
            } else {
                ultimoCircuito = null;
            }
        }
        if(line.startsWith("S,") || line.startsWith("s,")) {
            numeroSplit++;
            if(ultimoCircuito != null) {
                // Only the first three splits of each circuit are kept. A split that fails the
                // check removes the whole circuit, including splits already added, from the list.
                if(numeroSplit<4) {
                    if(c.versoValido(line)) {
                        ultimoCircuito.aggiungiSplit(line);
                    } else {
                        this.availableCircLM.removeElement(ultimoCircuito);
                        ultimoCircuito=null;
                    }
                }
            }
        }
      }

    } catch(IOException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Writes the chosen list, one Chrome string per line, to a file named circuitiInOut.ccr inside a
   * folder the user picks. Existing files need confirmation, and missing or unwritable targets are
   * rejected.
   */
  public void doSaveas() {
    // The chooser is switched to folders only here, and doOpen switches it back to files before
    // showing it.
    this.fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    int res = this.fileChooser.showSaveDialog(this);

    if(res == JFileChooser.APPROVE_OPTION) {
      File f = new File(this.fileChooser.getSelectedFile().toString(), "circuitiInOut.ccr");
      if(!f.isAbsolute()) {
        f = new File(f.getAbsolutePath());
      }
      // An existing writable file asks for confirmation. The else branch rejects an existing file
      // that cannot be written, and a parent that is missing, is not a folder or cannot be
      // written.
      if(f.exists() && f.canWrite()) {
        // chiedo sia sicuro
        int resultSovrascrivo = JOptionPane.showConfirmDialog(this, Language.string("Sovrascrivere il file esistente?"), Language.string("ATTENZIONE"),
                JOptionPane.YES_NO_OPTION);

        if(resultSovrascrivo == JOptionPane.CLOSED_OPTION || resultSovrascrivo == JOptionPane.NO_OPTION) {
          // se dice di NO o chiude la finestra ritorno senza fare nulla
          return;
        }

      } else if(f.exists() || !f.getParentFile().exists() || !f.getParentFile().isDirectory() || !f.getParentFile().canWrite()) {
        JOptionPane.showMessageDialog(this, Language.string("Nome del file o percorso non valido"), Language.string("ATTENZIONE"),
                JOptionPane.ERROR_MESSAGE);
        return;
      }

      try {
        // Only opening the FileOutputStream can throw into the catch below, because PrintWriter
        // does not throw on println or close.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f)));
        this.availableCircJL.clearSelection();
        this.chosenCircJL.clearSelection();

        for(int i = 0; i < this.chosenCircLM.size(); i++) {
          Circuit c = (Circuit) this.chosenCircLM.elementAt(i);
          out.println(c.getChromeString());
        }

        out.close();
        JOptionPane.showMessageDialog(this, Language.string("Libreria circuitiInOut creata correttamente."), Language.string("INFO"), JOptionPane.INFORMATION_MESSAGE);
      } catch(IOException ex) {
        JOptionPane.showMessageDialog(this, Language.string("Percorso non valido"), Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
        ex.printStackTrace();
      }
    }

  }

  /**
   * Runs the WiFi download on a new thread so the event thread is not held during the transfer;
   * receiveCircuits then updates the Swing models from that thread.
   */
  public void doReceive() {
      new Thread() {
        @Override
        public void run() {
          receiveCircuits();
        }
      }.start();
  }

  /**
   * Runs the WiFi upload on a new thread, for the same reason as doReceive.
   */
  public void doSend() {
      new Thread() {
        @Override
        public void run() {
          sendCircuits();
        }
      }.start();
  }

  /**
   * Sends the chosen list's Chrome strings through the main frame's WiFi dialog. On success it
   * downloads the list again with receiveCircuits, so the right list shows what the device holds.
   */
  private void sendCircuits() {
      Vector<String> elenco = new Vector<String>();
      this.availableCircJL.clearSelection();
      this.chosenCircJL.clearSelection();

      for(int i = 0; i < this.chosenCircLM.size(); i++) {
        Circuit c = (Circuit) this.chosenCircLM.elementAt(i);
        elenco.add(c.getChromeString());
        System.out.println("invia:Circuito:"+c.getChromeString());
      }

      WifiDialog wifi=DanasDataStructure.getInstance().getMainFrame().getWifiDialog();
      boolean res=wifi.inviacircuiti(elenco);

      if(!res) {
        JOptionPane.showMessageDialog(null,Language.string("Invio non riuscito"), Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
        return;
      } else {
        //SOLO SE LA CONNESSIONE WiFi va a buon fine AGGIORNO LA FINESTRA CON LA LISTA RICEVUTA
        receiveCircuits();
      }
  }

  /**
   * USB upload framing: it writes "$CircuitiInizio\r", then one "$Circuito:" line per entry, then
   * "$CircuitiFine\r". An empty vector sends only the two markers. Any exception disconnects and
   * returns false.
   */
  public boolean inviacircuitiUsb(Vector<String> elenco) {
      try {
        this.conn.write("$CircuitiInizio\r");
        for(int i=0;i<elenco.size();i++) {
            // Only the per-circuit lines use writeVeloce; the two markers use write.
            this.conn.writeVeloce("$Circuito:"+elenco.get(i)+"\r");
            System.out.println("circuito out:"+elenco.get(i));
        }
        this.conn.write("$CircuitiFine\r");
      } catch(Exception e1) {
        disconnetti();
        return false;
      }
      return true;
  }

  /**
   * USB counterpart of sendCircuits. It runs on the calling thread, which is the event thread when
   * started from the Invia Usb button, and on success it reloads the list with riceviUsb.
   */
  public void trasmettiUsb() {
      Vector<String> elenco = new Vector<String>();
      this.availableCircJL.clearSelection();
      this.chosenCircJL.clearSelection();

      for(int i = 0; i < this.chosenCircLM.size(); i++) {
        Circuit c = (Circuit) this.chosenCircLM.elementAt(i);
        elenco.add(c.getChromeString());
        System.out.println("invia:Circuito:"+c.getChromeString());
      }

      boolean res=inviacircuitiUsb(elenco);

      if(!res) {
        JOptionPane.showMessageDialog(null,Language.string("Invio non riuscito"), Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
        return;
      } else {
        //SOLO SE LA CONNESSIONE USB va a buon fine AGGIORNO LA FINESTRA CON LA LISTA RICEVUTA
        riceviUsb();
      }

  }

  /**
   * Asks the device for its circuits with "$Traguardi\r" and collects every line until one that
   * starts with "$FineTraguardi", which is not included. If the reply ends without that marker, or
   * reading throws, it disconnects, shows a message and returns the lines read so far.
   */
  public Vector<String> scaricaCircuitiUsb() {
      Vector<String> circuitiRicevuti=new Vector<String>();
      try {
        conn.write("$Traguardi\r");
        System.out.println("Scritto: $Traguardi");
        String line;
        while((line = conn.readLine()) != null) {
            if(line.startsWith("$FineTraguardi")) {
                break;
            }
            circuitiRicevuti.add(line);
            System.out.println("linea file:"+line);
        }
        // line is null here only when readLine ran out before the end marker; the break leaves it
        // non-null.
        if(line == null) {
          disconnetti();
          JOptionPane.showMessageDialog(this, Language.string("Impossibile ricevere i dati. Problemi di connessione"));
          return circuitiRicevuti;
        }
        return circuitiRicevuti;
      } catch(IOException e1) {
        disconnetti();
        JOptionPane.showMessageDialog(this, Language.string("Impossibile ricevere i dati. Problemi di connessione"));
        return circuitiRicevuti;
      }
  }

  /**
   * Replaces the right list with the circuits downloaded over USB. The dialog is disabled during
   * the transfer and re-enabled in finally, even when the download fails.
   */
  public void riceviUsb() {
    this.availableCircJL.clearSelection();
    this.chosenCircJL.clearSelection();

    // The list is cleared before the download, so a failed or partial transfer leaves it empty or
    // incomplete rather than restoring the old contents.
    this.chosenCircLM.clear();

    this.setEnabled(false);
    this.setFocusableWindowState(true);

    try {
      Thread.sleep(200);

      // As in doOpen, S lines that come before the first T line attach to this unlisted circuit
      // and are discarded.
      Circuit ultimoCircuito = new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,1,,,,");
      Vector<String> circuitiRicevuti= scaricaCircuitiUsb();
      System.out.println("Numero circuiti ricevuti:"+circuitiRicevuti.size()+" dimensione lista:"+this.chosenCircLM.size());
      for(int i=0;i<circuitiRicevuti.size();i++) {
        String line=circuitiRicevuti.get(i);
        if(line.startsWith("T,") || line.startsWith("t,")) {
            ultimoCircuito = new Circuit(line);
            this.chosenCircLM.addElement(ultimoCircuito);
            Thread.sleep(20);
        }
        if(line.startsWith("S,") || line.startsWith("s,")) {
          ultimoCircuito.aggiungiSplit(line);
        }
      }

      // With fewer than 20 circuits, Invia Usb stays off, and Esporta File keeps whatever state it
      // had. With 20 or more, file and USB export are enabled. Invia WiFi is enabled whatever the
      // count.
      if(this.chosenCircLM.size() < 20) {
        this.esportaUsbB.setEnabled(false);
      } else {
        this.esportaB.setEnabled(true);
        this.esportaUsbB.setEnabled(true);
      }
      this.trasmettiWifiB.setEnabled(true);

      System.out.println("Dimensione lista caricata:" + this.chosenCircLM.size());

    } catch(Exception ex) {
        JOptionPane.showMessageDialog(this, Language.string("Impossibile ricevere i dati. Problemi di connessione"));
    } finally {
      this.setEnabled(true);
      this.setFocusableWindowState(true);
      this.requestFocus();
    }


  }

  /**
   * WiFi counterpart of riceviUsb; it runs on the thread started by doReceive or sendCircuits.
   * Unlike riceviUsb, it enables file and WiFi export whatever the number of circuits received.
   */
  private void receiveCircuits() {
    this.availableCircJL.clearSelection();
    this.chosenCircJL.clearSelection();

    this.chosenCircLM.clear();

    this.setEnabled(false);
    this.setFocusableWindowState(true);

    try {
      Thread.sleep(200);

      Circuit ultimoCircuito = new Circuit("t,01,LIBERO  ,0000.0001,N,00000.0001,E,000,1,,,,");
      WifiDialog wifi=DanasDataStructure.getInstance().getMainFrame().getWifiDialog();
      Vector<String> circuitiRicevuti=wifi.scaricaCircuiti();
      System.out.println("Numero circuiti ricevuti:"+circuitiRicevuti.size()+" dimensione lista:"+this.chosenCircLM.size());
      for(int i=0;i<circuitiRicevuti.size();i++) {
        String line=circuitiRicevuti.get(i);
        if(line.startsWith("T,") || line.startsWith("t,")) {
            ultimoCircuito = new Circuit(line);
            this.chosenCircLM.addElement(ultimoCircuito);
            Thread.sleep(20);
        }
        if(line.startsWith("S,") || line.startsWith("s,")) {
          ultimoCircuito.aggiungiSplit(line);
        }
      }

      this.esportaB.setEnabled(true);
      this.trasmettiWifiB.setEnabled(true);
      if(this.connected) {
        this.esportaUsbB.setEnabled(true);
      }
      System.out.println("Dimensione lista caricata:" + this.chosenCircLM.size());
    } catch(Exception ex) {
      JOptionPane.showMessageDialog(this, Language.string("Impossibile ricevere i dati. Problemi di connessione"));
    } finally {
      this.setEnabled(true);
      this.setFocusableWindowState(true);
      this.requestFocus();
    }


  }

  /**
   * Copies the selected left-list circuits to the end of the right list, skips any already there
   * and stops adding at 20. Example: with 18 chosen and 3 selected, the first two are added, addA
   * is disabled at 20, and the third is skipped.
   */
  public void doAdd() {
    boolean salta = false;
    Object[] circs = this.availableCircJL.getSelectedValues();
    for(int i = 0; i < circs.length; i++) {
      salta = false;
      for(int j = 0; j < this.chosenCircLM.size(); j++)
        if(this.chosenCircLM.get(j) == circs[i]) {
          salta = true;
        }

        if(this.chosenCircLM.size()<20){
          if(!salta) {
              this.chosenCircLM.addElement(circs[i]);
          }
          if(this.chosenCircLM.size() >= 20) {
            this.addA.setEnabled(false);
          }
        }
    }
    this.availableCircJL.clearSelection();
    // Export is enabled only when the count is exactly 20 after adding. Invia Usb also requires a
    // live USB connection.
    if(this.chosenCircLM.getSize() == 20) {
      this.esportaB.setEnabled(true);
      this.trasmettiWifiB.setEnabled(true);
      if(this.connected) {
        this.esportaUsbB.setEnabled(true);
      }
    }

  }

  /**
   * Removes the selected right-list entries, then sets the export buttons and addA from the new
   * size.
   */
  public void doRemove() {
    int[] selIndexes = this.chosenCircJL.getSelectedIndices();
    // Indices are removed from highest to lowest so earlier removals do not shift later ones.
    // Example: with [1, 3] selected, removing 1 first would move the intended entry 3 to index 2.
    for(int i = selIndexes.length - 1; i >= 0; i--) {
      this.chosenCircLM.remove(selIndexes[i]);

    }
    this.chosenCircJL.clearSelection();
    if(this.chosenCircLM.getSize() < 20) {
      // meno di 20 circuiti: rendo non attivi i tasti per esportare
      this.esportaB.setEnabled(false);
      this.trasmettiWifiB.setEnabled(false);
      this.esportaUsbB.setEnabled(false);
    } else {
      this.esportaB.setEnabled(true);
      this.trasmettiWifiB.setEnabled(true);
      if(this.connected) {
        this.esportaUsbB.setEnabled(true);
      }
    }
    if(this.chosenCircLM.size() < 20) {
      this.addA.setEnabled(true);
    }

  }

  /**
   * Moves the single selected right-list entry one place up by removing and reinserting it. It
   * then reselects it so repeated clicks keep moving the same circuit. It does nothing with zero
   * or several selections or at the top.
   */
  public void doUp() {
    int[] selIndexes = this.chosenCircJL.getSelectedIndices();
    if(selIndexes.length != 1) {
      return;
    }
    int selIndex = selIndexes[0];

    if(selIndex == 0) {
      return;
    }
    Object selValue = this.chosenCircLM.remove(selIndex);
    this.chosenCircLM.add(selIndex - 1, selValue);
    this.chosenCircJL.setSelectedIndex(selIndex - 1);
  }

  /**
   * Mirror of doUp: it moves the single selected entry one place down and does nothing at the last
   * index.
   */
  public void doDown() {
    int[] selIndexes = this.chosenCircJL.getSelectedIndices();
    if(selIndexes.length != 1) {
      return;
    }
    int selIndex = selIndexes[0];

    if(selIndex == this.chosenCircLM.getSize() - 1) {
      return;
    }
    Object selValue = this.chosenCircLM.remove(selIndex);
    this.chosenCircLM.add(selIndex + 1, selValue);
    this.chosenCircJL.setSelectedIndex(selIndex + 1);
  }

  /**
   * Action with a name, a tooltip and an icon loaded from a classpath resource path; subclasses
   * supply actionPerformed.
   */
  abstract class MyAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    MyAction(String name, String shortDesc, String imgFileName) {
      setName(name);
      setDescription(shortDesc);
      setImage(imgFileName);
    }

    void setName(String name) {
      putValue(javax.swing.Action.NAME, name);
    }

    void setDescription(String shortDesc) {
      putValue(javax.swing.Action.SHORT_DESCRIPTION, shortDesc);
    }

    void setImage(String imgFileName) {
      if(imgFileName != null) {
        // The leading slash makes the resource path absolute, so the lookup does not depend on the
        // package of the anonymous subclass.
        putValue(javax.swing.Action.SMALL_ICON, new ImageIcon(getClass().getResource(imgFileName)));
      }
    }
  } // MyAction

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Intermediate events during a drag selection are ignored; only the final selection clears the
    // other list.
    if(e.getValueIsAdjusting()) {
      return;
    }

    // The check for index -1 stops the clearSelection calls from bouncing back and forth, because
    // clearing one list fires an event on it with no selection.
    if(e.getSource() == this.chosenCircJL && this.chosenCircJL.getSelectedIndex() != -1) {
      this.availableCircJL.clearSelection();
    } else if(e.getSource() == this.availableCircJL && this.availableCircJL.getSelectedIndex() != -1) {
      this.chosenCircJL.clearSelection();
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if(e.getSource().equals(this.connettiB)) {
        if(this.connected) {
          disconnetti();
        } else {
          connetti();
        }
    }
    if(e.getSource().equals(this.importaB)) {
      doOpen();
    }
    if(e.getSource().equals(this.esportaB)) {
      doSaveas();
    }
    if(e.getSource().equals(this.trasmettiWifiB)) {
      // Both WiFi actions require the main frame's WiFi window to be open and a device connected
      // there before starting their thread.
      if(!DanasDataStructure.getInstance().getMainFrame().isWifiOpen()) {
          JOptionPane.showMessageDialog(null,Language.string("Impossibile trasmettere: finestra download wifi chiusa"), Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
          return;
      }
      if(!DanasDataStructure.getInstance().getMainFrame().getWifiDialog().isConnesso()) {
          JOptionPane.showMessageDialog(null,Language.string("Impossibile trasmettere: nessun Chrome attualmente connesso"), Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
          return;
      }
      doSend();
    }
    if(e.getSource().equals(this.riceviWifiB)) {
      if(!DanasDataStructure.getInstance().getMainFrame().isWifiOpen()) {
          JOptionPane.showMessageDialog(null,Language.string("Impossibile ricevere: finestra download wifi chiusa"), Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
          return;
      }
      if(!DanasDataStructure.getInstance().getMainFrame().getWifiDialog().isConnesso()) {
          JOptionPane.showMessageDialog(null,Language.string("Impossibile ricevere: nessun Chrome attualmente connesso"), Language.string("ATTENZIONE"), JOptionPane.ERROR_MESSAGE);
          return;
      }
      doReceive();
    }
    // The USB actions silently do nothing without a connection, even though abilitaUsb already
    // keeps their buttons disabled in that state.
    if(e.getSource().equals(this.importaUsbB)) {
      if(!this.connected) {
          return;
      }
      riceviUsb();
    }

    if(e.getSource().equals(this.esportaUsbB)) {
      if(!this.connected) {
          return;
      }
      trasmettiUsb();
    }
  }


  @Override
  public void windowClosing(WindowEvent e) {
      if(this.connected) { disconnetti(); };
      dispose();
  }
  @Override
  public void windowOpened(WindowEvent e) {}
  @Override
  public void windowClosed(WindowEvent e) {}
  @Override
  public void windowIconified(WindowEvent e) {}
  @Override
  public void windowDeiconified(WindowEvent e) {}
  @Override
  public void windowActivated(WindowEvent e) {}
  @Override
  public void windowDeactivated(WindowEvent e) {}


/**
 * Standalone start: it uses the Metal look and feel, lists the serial ports available through
 * SerialConnection and shows the dialog centred on screen with no owner frame.
 */
public static void main(String[] args) {
  try {
      UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
  } catch(Exception e) {
  }
  String[] portNames=SerialConnection.getAvailablePorts().toArray(new String[0]);
  System.out.println("Numero porte="+portNames.length);
  ChromeCircuitDialogUsb test=new ChromeCircuitDialogUsb(null,portNames);
  test.setLocationRelativeTo(null);
  test.setVisible(true);
}
}
