#!/usr/bin/env python3
"""Stand-in for the servers the app posts to, which can't be had here: the crash
report server, the plugin update and authorisation server and the feedback server.

    python3 stubs/server.py PORT [CATALOGUE]

The app's JVM uses it as its HTTP proxy (http.proxyHost=127.0.0.1,
http.proxyPort=PORT), so each request arrives with the code's whole URL and is
answered by its path, in one line. CATALOGUE (default: catalogue.json beside
this file) lists the plugins that the update and auth answers come from.
"""
import base64
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse


def crash_log(report):
    """The CrashLog section of a report, decoded: '*' back to '/', then Base64."""
    match = re.search(r"CrashLog:([^,}]*)", report)
    if not match or not match.group(1):
        return None
    return base64.b64decode(match.group(1).replace("*", "/")).decode("utf-8", "replace").strip()


def package_names(text):
    """The names in "packages": a JSON array of strings, or the bare form [a.b,c.d]."""
    return [name.strip().strip('"') for name in text.strip().strip("[]").split(",") if name.strip()]


class Handler(BaseHTTPRequestHandler):
    catalogue = []

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8", "replace")
        path = urlparse(self.path).path
        if path.endswith("/devlog"):
            answer = self.report(body)
        elif path.endswith("/update"):
            answer = self.update(parse_qs(body))
        elif path.endswith("/auth"):
            answer = self.auth(parse_qs(body))
        elif path.endswith("/feedback"):
            form = parse_qs(body)
            print("feedback: age=%r sex=%r content=%r" % tuple(
                form.get(key, [""])[0] for key in ("age", "sex", "content")), flush=True)
            answer = "OK"
        else:
            self.send_error(404)
            return
        data = answer.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def report(self, body):
        if not body.startswith("DeviceLog="):
            print("report refused: %r" % body[:80], flush=True)
            return "result: ERROR"
        print("report: %s" % body, flush=True)
        print("crash log: %s" % crash_log(body), flush=True)
        return "result: OK"

    def update(self, form):
        installed = json.loads(form.get("avp", ["[]"])[0])
        print("update query: %s" % installed, flush=True)
        newer = [entry for entry in self.catalogue for plugin in installed
                 if entry["packageName"] == plugin.get("packageName")
                 and entry["version"] > int(plugin.get("version", 0))]
        return json.dumps(newer, ensure_ascii=False)

    def auth(self, form):
        names = package_names(form.get("packages", [""])[0])
        print("auth query: %s" % names, flush=True)
        return json.dumps([entry for entry in self.catalogue if entry["packageName"] in names],
                          ensure_ascii=False)


def main():
    port = int(sys.argv[1])
    path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "catalogue.json")
    with open(path, encoding="utf-8") as f:
        Handler.catalogue = json.load(f)
    print("serving on 127.0.0.1:%d with %d plugins" % (port, len(Handler.catalogue)), flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()


if __name__ == "__main__":
    main()
