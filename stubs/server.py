"""Stand-in for the KeyDB catalog server, which can't be reached from here.

Serves the app's two calls from catalog.json beside this file:
  GET /keydb/api.php?request=get_full_db        the whole catalog as a JSON array
  GET /keydb/webview.php?lang=ru|en&id=N        the model's page, HTML in Russian or English
Anything else answers 404. Usage: python3 server.py PORT (listens on 127.0.0.1 only).
"""
import html
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalog.json"), encoding="utf-8") as f:
    CATALOG = json.load(f)

LABELS = {
    "ru": ("Марка", "Модель", "Поколение", "Годы выпуска"),
    "en": ("Brand", "Model", "Generation", "Years"),
}


def page(row, lang):
    labels = LABELS["ru" if lang == "ru" else "en"]
    values = (row["brand"], row["model"], row["modgroup"], "%d–%d" % (row["startyear"], row["endyear"]))
    items = "".join("<p>%s: %s</p>" % (label, html.escape(str(value))) for label, value in zip(labels, values))
    return "<html><head><meta charset=\"utf-8\"><title>%s %s</title></head><body>%s</body></html>" % (
        html.escape(row["brand"]), html.escape(row["modgroup"]), items)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {key: values[0] for key, values in parse_qs(url.query).items()}
        if url.path == "/keydb/api.php" and query.get("request") == "get_full_db":
            return self.answer("application/json", json.dumps(CATALOG, ensure_ascii=False))
        if url.path == "/keydb/webview.php":
            row = next((r for r in CATALOG if str(r["id"]) == query.get("id")), None)
            if row is not None:
                return self.answer("text/html", page(row, query.get("lang")))
        self.send_error(404)

    def answer(self, content_type, text):
        body = text.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", content_type + "; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
