"""Stand-in for the video catalogue site and its mirrors, for tests and the start command; serves pages generated from data.json on 127.0.0.1.

Usage: python3 stubs/site/site.py [--port N] [--tls CERT.pem KEY.pem]   (port 0 = any free port; --tls serves HTTPS)

Prints one line "PORT <n>" once listening; exits when stdin reaches EOF.
Also title, translator and person pages, POST /ajax/get_cdn_series/ (episodes, and a film's or episode's
streams) and /ajax/get_comments/ (JSON), and the streams' video (media/clip.mp4, a 60 s solid-colour clip
made once with ffmpeg) and WebVTT subtitles.
Test control: /__stub/botcheck?count=N, /__stub/reset, /__stub/hits, /__stub/addepisode?id=N (a series' last season gains an episode),
/__stub/failmedia?match=a,b (video paths holding a or b answer 404), /__stub/mediahits (the video paths asked for, in order),
/__stub/status?code=N&count=K (the next K pages answer status N), /__stub/slow?seconds=S&count=K (the next K pages wait S seconds).
"""
import argparse
import html
import json
import os
import re
import ssl
import struct
import sys
import threading
import time
import zlib
from urllib.parse import parse_qs, urlsplit

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
from serve import StubHandler, serve  # noqa: E402 (stubs/serve.py)

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))
GENRES = DATA["genres"]
ITEMS = DATA["items"]
COLLECTIONS = DATA["collections"]
BY_ID = {it["id"]: it for it in ITEMS}
PERSONS = {p["id"]: p for p in DATA["persons"]}
COMMENTS = DATA["comments"]
TYPES = ("films", "series", "cartoons", "animation")
PAGE_SIZE, COLL_PAGE_SIZE, COMMENT_PAGE_SIZE = 32, 10, 5
NOT_FOUND_TEXT = "Ничего не можем найти"
SEARCH_EMPTY_TEXT = "Ничего не можем найти по данному запросу"
CAREERS = (("people", "Актёр"), ("directors", "Режиссёр"))
CAREER_WORDS = {"actor": "Актёр", "director": "Режиссёр"}
JSON_TYPE = "application/json; charset=utf-8"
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
CLIP = open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "media", "clip.mp4"), "rb").read()
QUALITIES = ("720p", "480p", "360p")
E = html.escape


class State:
    lock = threading.Lock()
    botcheck = 0
    hits = 0
    extra_episodes = {}  # item id -> episodes added to its last season
    fail_media = []  # video paths holding one of these answer 404
    media_hits = []  # video paths asked for, in order
    status = [0, 0]  # [status code, how many pages more answer it]
    slow = [0.0, 0]  # [seconds, how many pages more wait them]


def page_html(title, inner):
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head><body>'
            '<div class="b-content__main">%s</div></body></html>' % (E(title), inner))


NOT_FOUND = page_html("Ошибка 404", '<div class="b-info__message">%s</div>' % NOT_FOUND_TEXT)


def item_url(base, it, tr=None):
    url = "%s/%s/%s/%d-%s" % (base, it["type"], it["genres"][0], it["id"], title_slug(it["title"]))
    return url + ("/%d-%s.html" % (tr["id"], title_slug(tr["name"])) if tr else ".html")


def card(base, it):
    url = item_url(base, it)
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

def info_table(rows):
    return '<table class="b-post__info">%s</table>' % "".join(
        '<tr><td class="l">%s</td><td>%s</td></tr>' % row for row in rows)


def person_links(base, pids):
    return ", ".join('<span class="item"><a href="%s/person/%d-%s/">%s</a></span>'
                     % (E(base), pid, title_slug(PERSONS[pid]["name"]), E(PERSONS[pid]["name"])) for pid in pids)


def episodes_of(it, tr):
    """[(season, episode count)] as a translator has them: all but the first lack the last episode."""
    seasons = [(s["season"], s["episodes"]) for s in it.get("seasons", [])]
    if seasons:
        seasons[-1] = (seasons[-1][0], seasons[-1][1] + State.extra_episodes.get(it["id"], 0))
    if seasons and tr["id"] != it["translators"][0]["id"]:
        seasons[-1] = (seasons[-1][0], seasons[-1][1] - 1)
    return seasons


def seasons_html(seasons):
    tabs = "".join('<li class="b-simple_season__item" data-tab_id="%d">Сезон %d</li>' % (s, s) for s, _ in seasons)
    lists = "".join('<ul class="b-simple_episodes__list" data-season_id="%d">%s</ul>' % (s, "".join(
        '<li class="b-simple_episode__item" data-season_id="%d" data-episode_id="%d">Серия %d</li>' % (s, e, e)
        for e in range(1, n + 1))) for s, n in seasons)
    return '<ul id="simple-seasons-tabs">%s</ul>' % tabs, '<div id="simple-episodes-tabs">%s</div>' % lists


def title_page(base, item_id, tr_id):
    it = BY_ID.get(item_id)
    trs = it.get("translators", []) if it else []
    tr = next((t for t in trs if tr_id is None or t["id"] == int(tr_id)), None)
    if it is None or (tr_id is not None and tr is None):
        return 404, NOT_FOUND
    inner = ('<div class="b-post__title"><h1>%s</h1></div><div class="b-sidecover"><img src="%s/posters/%d.png"></div>'
             % (E(it["title"]), E(base), it["id"]))
    inner += info_table((
        ("Рейтинг:", '<span class="b-post__info_rates">%s</span>' % E(it["rating"])), ("Год:", it["year"]),
        ("Страна:", E(", ".join(it["countries"]))), ("Жанр:", E(", ".join(GENRES[g] for g in it["genres"]))),
        ("Режиссёр:", person_links(base, it.get("directors", []))), ("В ролях:", person_links(base, it["people"]))))
    inner += '<div class="b-post__description_text">%s</div>' % E(it["description"])
    if it.get("trailer"):
        inner += '<div class="b-post__trailer" data-youtube="%s"></div>' % E(it["trailer"])
    if it.get("released") is False:
        inner += '<div class="b-post__status">Скоро на сайте</div>'
    if trs:
        inner += '<ul id="translators-list">%s</ul>' % "".join(
            '<li class="b-translator__item%s" data-translator_id="%d" data-url="%s">%s</li>'
            % (" active" if t is tr else "", t["id"], E(item_url(base, it, t)), E(t["name"])) for t in trs)
    if tr and it.get("seasons") and it["type"] != "films":
        inner += "".join(seasons_html(episodes_of(it, tr)))
    if tr and tr.get("premium"):
        inner += '<div class="b-post__prem_content">Доступно с подпиской</div>'
    return 200, page_html(it["title"], '<div class="b-post" data-id="%d">%s</div>' % (it["id"], inner))


def streams(base, it, tr, form):
    """A film's (get_movie) or an episode's (get_stream) video: each quality with its MP4 file and a backup copy."""
    action = form.get("action", [""])[0]
    season, episode = form.get("season", ["0"])[0], form.get("episode", ["0"])[0]
    known = {(str(s), str(e)) for s, n in episodes_of(it, tr) for e in range(1, n + 1)}
    if tr.get("premium") or not ((action == "get_movie" and it["type"] == "films") or (action == "get_stream" and (season, episode) in known)):
        return 200, json.dumps({"success": False, "message": "Нет данных"}, ensure_ascii=False), JSON_TYPE
    key = "%d-%d-%s-%s" % (it["id"], tr["id"], season, episode)
    reply = {"success": True,
             "streams": [{"quality": q, "url": "%s/media/%s/%s.mp4" % (base, key, q), "mp4": "%s/media/%s/%s-direct.mp4" % (base, key, q),
                          "backups": ["%s/media-backup/%s/%s.mp4" % (base, key, q)]} for q in QUALITIES],
             "subtitles": [{"lang": "ru", "label": "Русские", "url": "%s/media/%s/ru.vtt" % (base, key)}]}
    return 200, json.dumps(reply, ensure_ascii=False), JSON_TYPE


def cdn_series(base, form):
    item_id, tr_id = form.get("id", [""])[0], form.get("translator_id", [""])[0]
    it = BY_ID.get(int(item_id)) if item_id.isdigit() else None
    tr = next((t for t in it["translators"] if str(t["id"]) == tr_id), None) if it else None
    if tr is not None and form.get("action", [""])[0] in ("get_movie", "get_stream"):
        return streams(base, it, tr, form)
    if tr is None or not it.get("seasons") or form.get("action", [""])[0] != "get_episodes":
        return 200, json.dumps({"success": False, "message": "Нет данных"}, ensure_ascii=False), JSON_TYPE
    seasons, episodes = seasons_html(episodes_of(it, tr))
    return 200, json.dumps({"success": True, "seasons": seasons, "episodes": episodes}, ensure_ascii=False), JSON_TYPE


def comment_tree(comments, parent=0, indent=0):
    """[(comment, indent)]: each comment followed by its replies, depth first."""
    out = []
    for c in comments:
        if c["parent"] == parent:
            out += [(c, indent)] + comment_tree(comments, c["id"], indent + 1)
    return out


def comments_page(query):
    flat = comment_tree(COMMENTS.get(query.get("news_id", [""])[0], []))
    cstart = query.get("cstart", ["1"])[0]
    page = int(cstart) if cstart.isdigit() and int(cstart) > 0 else 1
    chunk = flat[(page - 1) * COMMENT_PAGE_SIZE: page * COMMENT_PAGE_SIZE]
    comments = '<ol class="comments-tree-list">%s</ol>' % "".join(
        '<li class="comments-tree-item" data-id="%d" data-indent="%d"><div class="b-comment"><span class="name">%s</span>'
        '<span class="date">%s</span><div class="text">%s</div></div></li>'
        % (c["id"], indent, E(c["author"]), E(c["date"]), E(c["text"])) for c, indent in chunk) if chunk else ""
    pages = (len(flat) + COMMENT_PAGE_SIZE - 1) // COMMENT_PAGE_SIZE
    nav = '<div class="b-navigation" data-total="%d">%s</div>' % (len(flat), "".join(
        '<span class="current">%d</span>' % p if p == page else '<a class="b-navigation__page" data-page="%d">%d</a>' % (p, p)
        for p in range(1, pages + 1))) if pages > 1 else ""
    return 200, json.dumps({"comments": comments, "navigation": nav}, ensure_ascii=False), JSON_TYPE


def person_page(base, person_seg):
    m = re.fullmatch(r"(\d+)-[^/]*", person_seg)
    p = PERSONS.get(int(m.group(1))) if m else None
    if p is None:
        return 404, NOT_FOUND
    sections = [(label, [it for it in ITEMS if p["id"] in it.get(key, [])]) for key, label in CAREERS]
    sections = [(label, its) for label, its in sections if its]
    words = dict.fromkeys([CAREER_WORDS.get(p["career"], p["career"])] + [label for label, _ in sections])
    inner = ('<div class="b-post__title"><h1><span class="t1">%s</span> <span class="t2">%s</span></h1></div>'
             '<div class="b-sidecover"><img src="%s/posters/p%d.png"></div>'
             % (E(p["name"]), E(p.get("name_en", "")), E(base), p["id"]))
    inner += info_table((("Карьера:", E(", ".join(words))), ("Дата рождения:", E(p.get("born", "")))))
    inner += "".join('<div class="b-person__career"><h2>%s</h2><div class="b-person__career_stats">%d работ</div>%s</div>'
                     % (label, len(its), "".join(card(base, it) for it in its)) for label, its in sections)
    return 200, page_html(p["name"], inner)


def route(base, segs, page, query):
    """Returns a callable producing (status, body[, content type]) for a path ending in "/", else None."""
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
    if len(segs) == 2 and segs[0] == "person" and page == 1:
        return lambda: person_page(base, segs[1])
    if segs == ["ajax", "get_comments"]:
        return lambda: comments_page(query)
    return None


def title_route(base, path):
    """Title page /{type}/{genre}/{id}-{slug}.html or its translator page .../{id}-{slug}/{tid}-{tslug}.html."""
    m = re.fullmatch(r"/(?:%s)/[^/]+/(\d+)-[^/]*?(?:/(\d+)-[^/]*)?\.html" % "|".join(TYPES), path)
    return (lambda: title_page(base, int(m.group(1)), m.group(2))) if m else None


class Handler(StubHandler):
    def send(self, status, body, ctype="text/html; charset=utf-8"):
        self.reply(status, body, ctype)

    def do_GET(self):
        parts = urlsplit(self.path)
        path, query = parts.path, parse_qs(parts.query)
        base = self.scheme() + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
        if path.startswith("/__stub/"):
            return self.control(path, query)
        if re.fullmatch(r"/posters/[^/]+\.png", path):
            return self.send(200, PNG, "image/png")
        if re.fullmatch(r"/media(-backup)?/[0-9-]+/[^/]+\.(mp4|vtt)", path):
            return self.media(path)
        segs, page = split_page([s for s in path.split("/") if s]) if path.endswith("/") else (None, None)
        handler = route(base, segs, page, query) if segs is not None else title_route(base, path)
        self.serve(handler)

    do_HEAD = do_GET

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        is_cdn = urlsplit(self.path).path == "/ajax/get_cdn_series/"
        base = self.scheme() + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
        self.serve((lambda: cdn_series(base, parse_qs(body))) if is_cdn else None)

    def scheme(self):
        return "https://" if isinstance(self.connection, ssl.SSLSocket) else "http://"

    def media(self, path):
        """The clip for any quality or copy, or a subtitle file; 404 for a path that failmedia names."""
        with State.lock:
            failing = any(m in path for m in State.fail_media)
            if path.endswith(".mp4"):
                State.media_hits.append(path)
        if failing:
            return self.send(404, NOT_FOUND)
        if path.endswith(".vtt"):
            return self.send(200, "WEBVTT\n\n00:00.000 --> 00:03.000\nСубтитры\n", "text/vtt; charset=utf-8")
        self.send(200, CLIP, "video/mp4")

    def serve(self, handler):
        """Counts a hit and answers through handler, or the bot check while one is pending; 404 without handler."""
        if handler is None:
            return self.send(404, NOT_FOUND)
        with State.lock:
            State.hits += 1
            bot = State.botcheck > 0
            if bot:
                State.botcheck -= 1
            code = State.status[0] if State.status[1] > 0 else 0
            State.status[1] -= 1 if code else 0
            wait = State.slow[0] if State.slow[1] > 0 else 0
            State.slow[1] -= 1 if wait else 0
        if wait:
            time.sleep(wait)
        if code:
            return self.send(code, "<html><body>Ошибка %d</body></html>" % code)
        if bot:
            return self.send(200, BOTCHECK)
        self.send(*handler())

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
                State.extra_episodes.clear()
                State.fail_media, State.media_hits = [], []
                State.status, State.slow = [0, 0], [0.0, 0]
            elif path == "/__stub/status":
                State.status = [int(query.get("code", ["0"])[0]), int(query.get("count", ["1"])[0])]
                reply = "ok"
            elif path == "/__stub/slow":
                State.slow = [float(query.get("seconds", ["0"])[0]), int(query.get("count", ["1"])[0])]
                reply = "ok"
            elif path == "/__stub/mediahits":
                reply = "\n".join(State.media_hits)
            elif path == "/__stub/failmedia":
                State.fail_media = [m for m in query.get("match", [""])[0].split(",") if m]
                reply = "ok"
            elif path == "/__stub/addepisode" and query.get("id", [""])[0].isdigit():
                item_id = int(query["id"][0])
                State.extra_episodes[item_id] = State.extra_episodes.get(item_id, 0) + 1
                reply = "ok"
            elif path == "/__stub/hits":
                reply = str(State.hits)
            else:
                return self.send(404, "unknown control", "text/plain; charset=utf-8")
        self.send(200, reply, "text/plain; charset=utf-8")


def main():
    parser = argparse.ArgumentParser(description="Stand-in HTTP server for the video catalogue site.")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--tls", nargs=2, metavar=("CERT", "KEY"))
    args = parser.parse_args()
    context = None
    if args.tls:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(*args.tls)
    serve(Handler, args.port, context)


if __name__ == "__main__":
    main()
