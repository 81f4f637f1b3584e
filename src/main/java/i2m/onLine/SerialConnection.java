/*
 * Wraps a jSerialComm port for line-oriented exchange with the device. open applies the line
 * settings, write paces commands one byte at a time, and readLine rebuilds lines byte by byte in a
 * buffer kept across calls. readLine signals no data by returning null when a read brings back
 * zero bytes. Under the semi-blocking mode set by setTimeOut, a zero read means the timeout
 * elapsed.
 */
package i2m.onLine;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * Collegamento seriale con il Chrome: 115200 8N1, righe terminate da \r o \n.
 */
public class SerialConnection
{
	private SerialPort porta;
	/**
	 * Partial line carried between readLine calls; clear empties it together with the port's
	 * pending input.
	 */
	private StringBuilder riga = new StringBuilder();

	public SerialConnection(String nomePorta)
	{
		porta = SerialPort.getCommPort(nomePorta);
	}

	public static List<String> getAvailablePorts()
	{
		List<String> elenco = new Vector<String>();
		for (SerialPort p : SerialPort.getCommPorts()) {
			elenco.add(p.getSystemPortPath());
		}
		return elenco;
	}

	public void open(int attesa) throws IOException
	{
		// Parameters are applied before openPort, and a false result from it becomes an
		// IOException naming the port path.
		porta.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
		if (!porta.openPort(attesa)) {
			throw new IOException("Impossibile aprire la porta " + porta.getSystemPortPath());
		}
	}

	public void setTimeOut(int ms)
	{
		porta.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, ms, 0);
	}

	public void clear()
	{
		byte[] buffer = new byte[256];
		while (porta.bytesAvailable() > 0 && porta.readBytes(buffer, buffer.length) > 0);
		riga.setLength(0);
	}

	public void clear(int ms)
	{
		setTimeOut(ms);
		clear();
	}

	// i comandi del Chrome vanno inviati un carattere alla volta
	public void write(String s) throws IOException
	{
		// getBytes uses the platform default charset. After an interrupt the flag is restored, so
		// later sleeps return at once and the remaining bytes go out without pauses.
		for (byte b : s.getBytes()) {
			scrivi(new byte[] { b });
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void writeVeloce(String s) throws IOException
	{
		scrivi(s.getBytes());
	}

	private void scrivi(byte[] dati) throws IOException
	{
		// Any count other than the full length, including a negative error result, is treated as a
		// failed write.
		if (porta.writeBytes(dati, dati.length) != dati.length) {
			throw new IOException("Errore di scrittura sulla porta " + porta.getSystemPortPath());
		}
	}

	public String readLine() throws IOException
	{
		byte[] c = new byte[1];
		while (true) {
			int letti = porta.readBytes(c, 1);
			if (letti < 0) {
				throw new IOException("Errore di lettura sulla porta " + porta.getSystemPortPath());
			}
			// Timeout: returns null while keeping any partial text in riga, so the next call
			// continues the same line.
			if (letti == 0) {
				return null;
			}
			// A terminator returns only when the buffer holds text, so no empty line is produced.
			// Example: bytes OK\r\n return OK, and the \n is skipped at the start of the next
			// call.
			if (c[0] == '\r' || c[0] == '\n') {
				if (riga.length() > 0) {
					String s = riga.toString();
					riga.setLength(0);
					return s;
				}
			} else {
				riga.append((char) c[0]);
			}
		}
	}

	public void close() throws IOException
	{
		if (!porta.closePort()) {
			throw new IOException("Impossibile chiudere la porta " + porta.getSystemPortPath());
		}
	}
}
