#!/usr/bin/env python3
"""Stand-in for Playwright's download host (it can't be reached here; a browser is not rebuilt).

Serves on 127.0.0.1 the archives that Playwright's CLI `install chromium` asks for (see
`install --dry-run chromium`): Chrome for Testing, Chrome Headless Shell and FFmpeg, for x86
and Arm Linux. Each zip holds, at the executable path Playwright expects, a stand-in script.

  python3 stubs/playwright_host.py 8765
  PLAYWRIGHT_DOWNLOAD_HOST=http://127.0.0.1:8765 ...
"""
import http.server, io, sys, zipfile

SCRIPT = "#!/bin/sh\necho \"stand-in for $0: not a browser\" >&2\nexit 1\n"


def eseguibile(archivio):
    """Executable path inside the archive: chrome-linux64.zip -> chrome-linux64/chrome, ..."""
    nome = archivio[:-len(".zip")]
    if nome.startswith("ffmpeg-linux"):
        return "ffmpeg-linux"
    if nome.startswith("chrome-headless-shell-linux"):
        return nome + "/chrome-headless-shell"
    if nome.startswith("chrome-linux"):
        return nome + "/chrome"
    return None


class Host(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        percorso = eseguibile(self.path.split("?")[0].rsplit("/", 1)[-1]) if self.path.endswith(".zip") else None
        if percorso is None:
            self.send_error(404)
            return
        dati = io.BytesIO()
        with zipfile.ZipFile(dati, "w") as z:
            voce = zipfile.ZipInfo(percorso)
            voce.external_attr = 0o755 << 16
            z.writestr(voce, SCRIPT)
        self.send_response(200)
        self.send_header("Content-Type", "application/zip")
        self.send_header("Content-Length", str(len(dati.getvalue())))
        self.end_headers()
        self.wfile.write(dati.getvalue())


if __name__ == "__main__":
    http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Host).serve_forever()
