"""Stand-in for the app's account and sync service, for tests and the start command; accounts live in memory on 127.0.0.1.

Usage: python3 stubs/sync/sync.py [--port N]   (default 0 = any free port)

Prints one line "PORT <n>" once listening; exits when stdin reaches EOF.
JSON over HTTP; a refusal is {"error": "<message>"} with a 4xx status.
  POST /register {"name", "password", "avatar"}  -> {"token", "name", "avatar"}; a taken name is refused
  POST /login {"name", "password"}               -> {"token", "name", "avatar"}; an unknown name or wrong password is refused
  GET /data                                      -> the account's data: {"avatar", "favorites": {id: row}, "history": {id: row},
                                                    "subscriptions": {id: row}, "settings": {key: value}}
  PUT /data/<kind>/<id> <row>, DELETE /data/<kind>/<id>   (kind: favorites, history, subscriptions)
  PUT /data/settings {key: value}, PUT /data/avatar "<avatar>"
Requests to /data carry "Authorization: Bearer <token>".
Test control: /__stub/account?name=N (that account's data), /__stub/reset (no accounts).
"""
import json
import os
import secrets
import sys
import threading
from urllib.parse import parse_qs, unquote, urlsplit

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
from serve import StubHandler, main  # noqa: E402 (stubs/serve.py)

KINDS = ("favorites", "history", "subscriptions")


class State:
    lock = threading.Lock()
    accounts = {}   # name -> {"password", "data"}
    tokens = {}     # token -> name


def new_data(avatar):
    return {"avatar": avatar, "favorites": {}, "history": {}, "subscriptions": {}, "settings": {}}


def signed_in(name):
    token = secrets.token_hex(16)
    State.tokens[token] = name
    return 200, {"token": token, "name": name, "avatar": State.accounts[name]["data"]["avatar"]}


def register(body):
    name, password = str(body.get("name", "")).strip(), str(body.get("password", ""))
    if not name or not password:
        return 400, {"error": "Введите имя и пароль"}
    if name in State.accounts:
        return 409, {"error": "Имя уже занято"}
    State.accounts[name] = {"password": password, "data": new_data(str(body.get("avatar", "")))}
    return signed_in(name)


def login(body):
    account = State.accounts.get(str(body.get("name", "")).strip())
    if account is None:
        return 404, {"error": "Пользователь не найден"}
    if account["password"] != str(body.get("password", "")):
        return 401, {"error": "Неверный пароль"}
    return signed_in(str(body["name"]).strip())


def data_request(method, segs, data, body):
    """segs: the path after /data; data: the account's data."""
    if method == "GET" and not segs:
        return 200, data
    if method == "PUT" and segs == ["settings"] and isinstance(body, dict):
        data["settings"].update(body)
        return 200, {}
    if method == "PUT" and segs == ["avatar"] and isinstance(body, str):
        data["avatar"] = body
        return 200, {}
    if len(segs) == 2 and segs[0] in KINDS:
        if method == "PUT" and isinstance(body, dict):
            data[segs[0]][segs[1]] = body
            return 200, {}
        if method == "DELETE":
            data[segs[0]].pop(segs[1], None)
            return 200, {}
    return 404, {"error": "Нет такого запроса"}


class Handler(StubHandler):
    def send(self, status, obj):
        self.reply(status, json.dumps(obj, ensure_ascii=False), "application/json; charset=utf-8")

    def handle_any(self):
        parts = urlsplit(self.path)
        segs = [unquote(s) for s in parts.path.split("/") if s]
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length).decode("utf-8")) if length else None
        except ValueError:
            return self.send(400, {"error": "Неверный запрос"})
        with State.lock:
            if segs[:1] == ["__stub"]:
                return self.control(segs[1:], parse_qs(parts.query))
            if self.command == "POST" and segs in (["register"], ["login"]) and isinstance(body, dict):
                return self.send(*(register(body) if segs == ["register"] else login(body)))
            if segs[:1] == ["data"]:
                name = State.tokens.get(self.headers.get("Authorization", "").removeprefix("Bearer ").strip())
                if name is None:
                    return self.send(401, {"error": "Войдите в аккаунт"})
                return self.send(*data_request(self.command, segs[1:], State.accounts[name]["data"], body))
        self.send(404, {"error": "Нет такого запроса"})

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

    def control(self, segs, query):
        if segs == ["reset"]:
            State.accounts.clear()
            State.tokens.clear()
            return self.send(200, {})
        if segs == ["account"]:
            account = State.accounts.get(query.get("name", [""])[0])
            return self.send(200, account["data"]) if account else self.send(404, {"error": "Пользователь не найден"})
        self.send(404, {"error": "unknown control"})


if __name__ == "__main__":
    main(Handler, "Stand-in account and sync service.")
