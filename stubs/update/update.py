"""Stand-in for the app's update server, for tests and the start command; serves a version record and a file on 127.0.0.1.

Usage: python3 stubs/update/update.py [--port N]   (default 0 = any free port)

Prints one line "PORT <n>" once listening; exits when stdin reaches EOF.
GET /version.json -> {"versionCode", "versionName", "url"}; GET /app.apk -> the update's file (bytes made here, not an app).
Test control: /__stub/version?code=N&name=S (the version offered), /__stub/apk?status=N (the file's HTTP status).
"""
import json
import os
import sys
import threading
from urllib.parse import parse_qs, urlsplit

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
from serve import StubHandler, main  # noqa: E402 (stubs/serve.py)


class State:
    lock = threading.Lock()
    code, name, apk_status = 2, "0.2.0", 200


APK = b"PK\x03\x04" + bytes(range(256)) * 16


class Handler(StubHandler):
    def do_GET(self):
        parts = urlsplit(self.path)
        query = parse_qs(parts.query)
        base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
        with State.lock:
            if parts.path == "/__stub/version":
                State.code, State.name = int(query.get("code", ["2"])[0]), query.get("name", ["0.2.0"])[0]
                return self.reply(200, "ok", "text/plain")
            if parts.path == "/__stub/apk":
                State.apk_status = int(query.get("status", ["200"])[0])
                return self.reply(200, "ok", "text/plain")
            record = {"versionCode": State.code, "versionName": State.name, "url": base + "/app.apk"}
            apk_status = State.apk_status
        if parts.path == "/version.json":
            return self.reply(200, json.dumps(record), "application/json")
        if parts.path == "/app.apk":
            return self.reply(apk_status, APK if apk_status == 200 else b"", "application/vnd.android.package-archive")
        self.reply(404, "not found", "text/plain")


if __name__ == "__main__":
    main(Handler, "Stand-in update server.")
