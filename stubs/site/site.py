"""Stand-in for the video catalogue site and its mirrors, for tests and the start command; serves pages generated from data.json on 127.0.0.1.

Usage: python3 stubs/site/site.py [--port N]   (default 0 = any free port)

Prints one line "PORT <n>" once listening; exits when stdin reaches EOF.
Test control: /__stub/botcheck?count=N, /__stub/reset, /__stub/hits.
"""
import argparse
import html
import json
import os
import re
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))
GENRES = DATA["genres"]
ITEMS = DATA["items"]
COLLECTIONS = DATA["collections"]
BY_ID = {it["id"]: it for it in ITEMS}
TYPES = ("films", "series", "cartoons", "animation")
PAGE_SIZE, COLL_PAGE_SIZE = 32, 10
NOT_FOUND_TEXT = "Ничего не можем найти"
SEARCH_EMPTY_TEXT = "Ничего не можем найти по данному запросу"
BOTCHECK = ('<html><head><title>Проверка</title></head>'
            '<body><div id="challenge-running">Проверяем, что вы не бот</div></body></html>')

TRANSLIT = dict(zip("абвгдеёжзийклмнопрстуфхцчшщъыьэюя",
                    ["a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p", "r", "s",
                     "t", "u", "f", "h", "ts", "ch", "sh", "sch", "", "y", "", "e", "yu", "ya"]))


def title_slug(title):
    s = "".join(TRANSLIT.get(ch, ch) for ch in title.lower())
    return re.sub(r"[^a-z0-9]+", "-", s).strip("-") or "item"


def png_1x1():
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 1, 1, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"\x00\x80\x80\x80")) + chunk(b"IEND", b""))


PNG = png_1x1()
E = html.escape


class State:
    lock = threading.Lock()
    botcheck = 0
    hits = 0


def page_html(title, inner):
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head><body>'
            '<div class="b-content__main">%s</div></body></html>' % (E(title), inner))


NOT_FOUND = page_html("Ошибка 404", '<div class="b-info__message">%s</div>' % NOT_FOUND_TEXT)


def card(base, it):
    url = "%s/%s/%s/%d-%s.html" % (base, it["type"], it["genres"][0], it["id"], title_slug(it["title"]))
    info = "%d, %s, %s" % (it["year"], ", ".join(it["countries"]), GENRES[it["genres"][0]])
    return ('<div class="b-content__inline_item" data-id="%d" data-url="%s">'
            '<div class="b-content__inline_item-cover"><a href="%s"><img src="%s/posters/%d.png" alt="%s"></a>'
            '<span class="b-category-bestrating">%s</span></div>'
            '<div class="b-content__inline_item-link"><a href="%s">%s</a><div>%s</div></div></div>'
            % (it["id"], E(url), E(url), E(base), it["id"], E(it["title"]), E(it["rating"]), E(url), E(it["title"]), E(info)))


def cards(base, items):
    return '<div class="b-content__inline_items">%s</div>' % "".join(card(base, it) for it in items)


def paginate(seq, page, size):
    """Slice of one page, or None when the page does not exist (page 1 always exists)."""
    chunk = seq[(page - 1) * size: page * size]
    return chunk if chunk or page == 1 else None


def sort_items(items, section):
    if section == "popular":
        return sorted(items, key=lambda it: (-it["views"], it["id"]))
    if section == "watching":
        return sorted(items, key=lambda it: (-float(it["rating"]), -it["added"], it["id"]))
    return sorted(items, key=lambda it: (-it["added"], it["id"]))


def split_page(segs):
    """Strip a trailing ['page', N]; return (segs, page) or (None, None) if malformed."""
    if len(segs) >= 2 and segs[-2] == "page":
        if not segs[-1].isdigit() or int(segs[-1]) < 1:
            return None, None
        return segs[:-2], int(segs[-1])
    return segs, 1


def catalogue(base, type_seg, genre, page, query):
    of_type = [it for it in ITEMS if it["type"] == type_seg]
    if genre is not None and genre not in GENRES:
        return 404, NOT_FOUND
    section = query.get("filter", ["last"])[0]
    year, country = query.get("year", [None])[0], query.get("country", [None])[0]
    found = [it for it in of_type if (genre is None or genre in it["genres"])
             and (not year or str(it["year"]) == year) and (not country or country in it["countries"])]
    chunk = paginate(sort_items(found, section), page, PAGE_SIZE)
    if chunk is None:
        return 404, NOT_FOUND
    slugs = sorted({g for it in of_type for g in it["genres"]}, key=lambda g: GENRES[g])
    genre_ul = "".join('<li><a data-genre="%s" href="/%s/%s/">%s</a></li>' % (g, type_seg, g, E(GENRES[g])) for g in slugs)
    years = sorted({it["year"] for it in of_type}, reverse=True)
    year_ul = "".join('<li data-year="%d">%d</li>' % (y, y) for y in years)
    inner = ('<ul class="b-content__filter_genres">%s</ul><ul class="b-content__filter_years">%s</ul>%s'
             % (genre_ul, year_ul, cards(base, chunk)))
    return 200, page_html("Каталог: %s" % type_seg, inner)


def search(base, page, query):
    q = query.get("q", [""])[0].strip().lower()
    found = sort_items([it for it in ITEMS if q and q in it["title"].lower()], "last")
    chunk = paginate(found, page, PAGE_SIZE)
    if chunk is None:
        return 404, NOT_FOUND
    inner = cards(base, chunk)
    if not found:
        inner += '<div class="b-search__empty">%s</div>' % SEARCH_EMPTY_TEXT
    return 200, page_html("Поиск: %s" % q, inner)


def collections_list(base, page):
    chunk = paginate(COLLECTIONS, page, COLL_PAGE_SIZE)
    if chunk is None:
        return 404, NOT_FOUND
    rows = []
    for c in chunk:
        url = "%s/collections/%d-%s/" % (base, c["id"], c["slug"])
        rows.append('<div class="b-content__collections_item" data-url="%s"><img src="%s/posters/c%d.png">'
                    '<a class="title" href="%s">%s</a><div class="num">%d</div></div>'
                    % (E(url), E(base), c["id"], E(url), E(c["title"]), len(c["items"])))
    total = (len(COLLECTIONS) + COLL_PAGE_SIZE - 1) // COLL_PAGE_SIZE
    nav = "".join('<a href="%s/collections/%s">%d</a>' % (E(base), "" if k == 1 else "page/%d/" % k, k)
                  for k in range(1, total + 1))
    inner = ('<div class="b-content__collections_list">%s</div><div class="b-navigation">%s</div>'
             % ("".join(rows), nav))
    return 200, page_html("Подборки", inner)


def collection_items(base, coll_seg, page):
    m = re.fullmatch(r"(\d+)-([a-z0-9-]+)", coll_seg)
    coll = next((c for c in COLLECTIONS if m and c["id"] == int(m.group(1)) and c["slug"] == m.group(2)), None)
    if coll is None:
        return 404, NOT_FOUND
    chunk = paginate([BY_ID[i] for i in coll["items"]], page, PAGE_SIZE)
    if chunk is None:
        return 404, NOT_FOUND
    return 200, page_html(coll["title"], cards(base, chunk))


def route(base, segs, page, query):
    """Returns a callable producing (status, html) for items 1-5 of the contract, else None."""
    if not segs and page == 1:
        return lambda: catalogue(base, "films", None, 1, {"filter": ["last"]})
    if len(segs) in (1, 2) and segs[0] in TYPES:
        return lambda: catalogue(base, segs[0], segs[1] if len(segs) == 2 else None, page, query)
    if segs == ["search"]:
        return lambda: search(base, page, query)
    if segs == ["collections"]:
        return lambda: collections_list(base, page)
    if len(segs) == 2 and segs[0] == "collections":
        return lambda: collection_items(base, segs[1], page)
    return None


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def send(self, status, body, ctype="text/html; charset=utf-8"):
        data = body.encode("utf-8") if isinstance(body, str) else body
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def do_GET(self):
        parts = urlsplit(self.path)
        path, query = parts.path, parse_qs(parts.query)
        base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
        if path.startswith("/__stub/"):
            return self.control(path, query)
        if re.fullmatch(r"/posters/[^/]+\.png", path):
            return self.send(200, PNG, "image/png")
        segs, page = split_page([s for s in path.split("/") if s]) if path.endswith("/") else (None, None)
        handler = route(base, segs, page, query) if segs is not None else None
        if handler is None:
            return self.send(404, NOT_FOUND)
        with State.lock:
            State.hits += 1
            bot = State.botcheck > 0
            if bot:
                State.botcheck -= 1
        if bot:
            return self.send(200, BOTCHECK)
        self.send(*handler())

    do_HEAD = do_GET

    def control(self, path, query):
        with State.lock:
            if path == "/__stub/botcheck":
                try:
                    State.botcheck = max(0, int(query.get("count", ["1"])[0]))
                except ValueError:
                    return self.send(400, "bad count", "text/plain; charset=utf-8")
                reply = "ok"
            elif path == "/__stub/reset":
                State.botcheck, reply = 0, "ok"
            elif path == "/__stub/hits":
                reply = str(State.hits)
            else:
                return self.send(404, "unknown control", "text/plain; charset=utf-8")
        self.send(200, reply, "text/plain; charset=utf-8")


def main():
    parser = argparse.ArgumentParser(description="Stand-in HTTP server for the video catalogue site.")
    parser.add_argument("--port", type=int, default=0)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True

    def watch_stdin():
        try:
            while sys.stdin.buffer.read(4096):
                pass
        except (OSError, ValueError, AttributeError):
            pass
        server.shutdown()

    threading.Thread(target=watch_stdin, daemon=True).start()
    print("PORT %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
