"""Stand-in for a DNS-over-HTTPS resolver (JSON form), for the app's DNS test; answers from its own table on 127.0.0.1.

Usage: python3 stubs/doh/doh.py [--port N]   (default 0 = any free port)

Prints one line "PORT <n>" once listening; exits when stdin reaches EOF.
GET /dns-query?name=<host>&type=A -> {"Status": 0, "Answer": [{"name", "type": 1, "TTL", "data": "<IPv4>"}]}
(Status 3 and no Answer for a name the table lacks). The addresses are documentation ones: nothing connects to them.
Test control: /__stub/answer?name=<host>&ip=<IPv4> sets a name's address.
"""
import json
import os
import sys
import threading
from urllib.parse import parse_qs, urlsplit

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
from serve import StubHandler, main  # noqa: E402 (stubs/serve.py)

TABLE = {"mirror.example": "192.0.2.10", "mirror2.example": "192.0.2.11", "example.org": "198.51.100.7"}
LOCK = threading.Lock()


class Handler(StubHandler):
    def send(self, status, obj):
        self.reply(status, json.dumps(obj), "application/dns-json")

    def do_GET(self):
        parts = urlsplit(self.path)
        query = parse_qs(parts.query)
        name = query.get("name", [""])[0].rstrip(".").lower()
        with LOCK:
            if parts.path == "/__stub/answer":
                TABLE[name] = query.get("ip", [""])[0]
                return self.send(200, {})
            ip = TABLE.get(name)
        if parts.path != "/dns-query" or not name:
            return self.send(400, {"Status": 1})
        answer = [{"name": name + ".", "type": 1, "TTL": 300, "data": ip}] if ip else []
        self.send(200, {"Status": 0 if ip else 3, "Question": [{"name": name + ".", "type": 1}], "Answer": answer})


if __name__ == "__main__":
    main(Handler, "Stand-in DNS-over-HTTPS resolver.")
