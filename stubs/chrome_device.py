#!/usr/bin/env python3
"""Stand-in for the Chrome lap timer (the device can't be had here).

Answers the Chrome's line protocol (lines ended by \\r) on a pseudo-terminal linked at a
/dev/tty... path, and over WiFi by connecting to the program's WiFi window (TCP):
  Ready            -> Ready
  $Traguardi       -> one T,NN,... line per circuit, its S,NN,... split lines, then $FineTraguardi
  $CircuitiInizio, $Circuito:<Chrome string>..., $CircuitiFine -> replaces the circuits it holds

  python3 stubs/chrome_device.py defaultCircuits.cir --tty /dev/ttyCHROME0 [--wifi 127.0.0.1:5050]
"""
import argparse, atexit, os, signal, socket, sys, threading, time, tty

circuiti = []          # each circuit: list of crossings [name, lat, H, lon, V, ddd]
blocco = threading.Lock()


def carica(percorso):
    with open(percorso) as f:
        for riga in f:
            campi = riga.strip().split(",")
            if riga[:2] in ("t,", "T,"):
                circuiti.append([campi[2:8]])
            elif riga[:2] in ("s,", "S,") and circuiti:
                circuiti[-1].append(campi[2:8])


def da_chrome(stringa):
    """Reads the fixed layout: name; finish; split 1; split 2; nine times; split 3; two times."""
    c = stringa.split(";")
    circuito = []
    for n, inizio in enumerate((1, 4, 7, 19)):
        lat, lon = c[inizio].split(","), c[inizio + 1].split(",")
        if float(lat[0]) == 0 and float(lon[0]) == 0:
            continue
        circuito.append([c[0] if n == 0 else "SPLIT%d" % n, lat[0], lat[1], lon[0], lon[1], c[inizio + 2]])
    return circuito


class Sessione:
    def __init__(self, scrivi):
        self.scrivi = scrivi
        self.ricevuti = None

    def riga(self, r):
        if r.startswith("Ready"):
            self.scrivi("Ready\r")
        elif r.startswith("$Traguardi"):
            with blocco:
                risposta = ""
                for i, c in enumerate(circuiti):
                    risposta += "T,%02d,%s,1,0\r" % (i + 1, ",".join(c[0]))
                    for j, s in enumerate(c[1:]):
                        risposta += "S,%02d,%s,1,0\r" % (j + 1, ",".join(s))
            self.scrivi(risposta + "$FineTraguardi\r")
        elif r.startswith("$CircuitiInizio"):
            self.ricevuti = []
        elif r.startswith("$Circuito:") and self.ricevuti is not None:
            self.ricevuti.append(da_chrome(r[len("$Circuito:"):]))
        elif r.startswith("$CircuitiFine") and self.ricevuti is not None:
            with blocco:
                circuiti[:] = self.ricevuti
            self.ricevuti = None

    def servi(self, leggi):
        buffer = b""
        while True:
            dati = leggi()
            if not dati:
                return
            buffer += dati
            *righe, buffer = buffer.replace(b"\n", b"\r").split(b"\r")
            for r in righe:
                if r:
                    self.riga(r.decode(errors="replace"))


def usb(percorso):
    master, slave = os.openpty()
    tty.setraw(slave)  # kept open, so that the program can close and reopen the port
    if os.path.lexists(percorso):
        os.remove(percorso)
    os.symlink(os.ttyname(slave), percorso)
    atexit.register(os.remove, percorso)
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("USB:", percorso, "->", os.ttyname(slave), flush=True)
    Sessione(lambda s: os.write(master, s.encode())).servi(lambda: os.read(master, 4096))


def wifi(host, porta):
    while True:
        try:
            with socket.create_connection((host, porta)) as s:
                print("WiFi: connesso a %s:%d" % (host, porta), flush=True)
                Sessione(lambda t: s.sendall(t.encode())).servi(lambda: s.recv(4096))
        except OSError:
            pass
        time.sleep(0.5)


if __name__ == "__main__":
    a = argparse.ArgumentParser()
    a.add_argument("cir")
    a.add_argument("--tty")
    a.add_argument("--wifi")
    a = a.parse_args()
    carica(a.cir)
    if a.wifi:
        h, p = a.wifi.rsplit(":", 1)
        threading.Thread(target=wifi, args=(h, int(p)), daemon=True).start()
    if a.tty:
        usb(a.tty)
    else:
        threading.Event().wait()
