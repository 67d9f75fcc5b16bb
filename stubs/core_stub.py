#!/usr/bin/env python3
"""Stand-in for the local VPN core service: the host program the desktop app drives over HTTP
on loopback with a bearer token (state, connect, settings, /v1/api for billing, transfer and support,
logs, updates, crash reports). It moves no traffic and takes no money. Billing answers unpaid: there
is no subscription, start_trial and payments never grant access, so connect ends in the
`no_subscription` error.

Start:  python3 stubs/core_stub.py [--port N] [--token-file PATH] [--latest-version X]
  port:       --port, else the port of VELTERO_CORE_URL, else 47394 (always binds 127.0.0.1)
  token file: --token-file, else VELTERO_UI_TOKEN, else the app's default path for this OS
  latest:     the client version the update check offers (none: no update)
Payment links lead to this stand-in's own http page; PayWindow opens https pages only, so the app
never runs the `veltero-pay` helper and it has no stand-in. Stdlib only. Stop with Ctrl-C or SIGTERM; the token file is then removed.
"""
import argparse, html, json, os, random, re, secrets, signal, string, sys, tempfile, threading, time
from collections import deque
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

COUNTRIES = ["ee", "fi", "nl", "de", "us", "se", "no", "pl", "lv", "lt", "fr", "gb", "ch", "at", "cz", "tr", "kz"]
SERVICES = [  # id, name, desc, color, glyph, on — the services the core routes in the selective mode
    ("yt", "YouTube", "Видео", "#FF0033", "YT", True), ("ig", "Instagram", "Фото и истории", "#D62976", "IG", True),
    ("tg", "Telegram", "Мессенджер", "#229ED9", "TG", False), ("wa", "WhatsApp", "Мессенджер", "#25D366", "WA", False),
    ("ai", "ChatGPT", "Нейросеть", "#10A37F", "AI", True), ("x", "X", "Соцсеть", "#000000", "X", False),
]
PLANS = [{"code": "m1", "title": "1 месяц", "days": 30, "price_rub": 299},
         {"code": "m3", "title": "3 месяца", "days": 90, "price_rub": 799},
         {"code": "m12", "title": "12 месяцев", "days": 365, "price_rub": 2490}]
METHODS = ("card", "sbp")
LABEL = r"[a-z0-9а-яё](?:[a-z0-9а-яё-]{0,61}[a-z0-9а-яё])?"
DOMAIN = re.compile(rf"(?=.{{1,253}}$)(?:{LABEL}\.)+(?:[a-zа-яё]{{2,63}}|xn--[a-z0-9-]{{1,59}})")
UPDATE_SIZE = 8 << 20


def default_token_path():  # HttpCoreApi.defaultTokenPath()
    if sys.platform == "darwin":
        return "/Library/Application Support/VelteroV2/ui.token"
    if os.name == "nt":
        return os.path.join(os.environ.get("ProgramData", "C:\\ProgramData"), "Veltero", "ui.token")
    return "/var/lib/inarviv2/ui.token"


def ver(v):
    return tuple(int(x) for x in re.findall(r"\d+", str(v)))


def say(*a):
    print(time.strftime("%H:%M:%S"), *a, flush=True)


def ok(data=None):
    return {"ok": True, "data": data, "error": "", "message": ""}


def refuse(error, message):
    return {"ok": False, "data": None, "error": error, "message": message}


class Core:
    """The core's state. Values in `s` are replaced, never changed in place, so a shallow copy is a snapshot."""

    def __init__(self, base, latest):
        self.base, self.latest = base, latest
        self.cv = threading.Condition()
        self.seq, self.attempt, self.next_id = 1, 0, 1
        self.s = dict(tunnel="off", error="", error_code="", connected_at=0, mode=0,
                      country=random.choice(COUNTRIES), rx=0, tx=0, api_ok=True, want_on=False,
                      device={"short_id": "".join(random.choices(string.ascii_uppercase + string.digits, k=8)),
                              "registered": True},
                      services=[dict(zip(("id", "name", "desc", "color", "glyph", "on"), x)) for x in SERVICES],
                      android_apps=[], sites=[], update={})
        self.log = deque(maxlen=1000)
        self.chat, self.transfers, self.payments, self.failures = [], {}, [], []
        self.trial_available = True

    def state(self):
        return dict(self.s, seq=self.seq)

    def bump(self, **changes):  # the caller holds cv
        self.s.update(changes)
        self.seq += 1
        self.cv.notify_all()

    # ---- tunnel ----
    def wait(self, seq):
        end = time.time() + 25
        with self.cv:
            while self.seq == seq and end > time.time():
                self.cv.wait(end - time.time())
            return self.state()

    def connect(self, _):
        with self.cv:
            if self.s["tunnel"] in ("connecting", "on"):
                return self.state()
            self.attempt += 1
            n = self.attempt
            self.bump(tunnel="connecting", error="", error_code="", want_on=True)
        time.sleep(1.0)  # the attempt: the core asks billing whether this device has access
        with self.cv:
            if self.attempt == n and self.s["tunnel"] == "connecting":  # not cancelled meanwhile
                # Billing answers unpaid: no subscription, the tunnel does not come up.
                self.bump(tunnel="error", error="Нет активной подписки", error_code="no_subscription", want_on=False)
            return self.state()

    def disconnect(self, _):
        with self.cv:
            self.attempt += 1
            self.bump(tunnel="off", error="", error_code="", want_on=False, connected_at=0, rx=0, tx=0)
            return self.state()

    def change_server(self, _):
        with self.cv:
            self.bump(country=random.choice([c for c in COUNTRIES if c != self.s["country"]]))
            return self.state()

    def settings(self, b):
        mode, svc, apps, sites = b.get("mode"), b.get("services"), b.get("apps"), b.get("sites")
        if mode is not None and (type(mode) is not int or not 0 <= mode <= 2):
            return refuse("bad_mode", f"Неизвестный режим: {mode}")
        if svc is not None and (not isinstance(svc, dict) or not set(svc) <= {x["id"] for x in self.s["services"]}):
            return refuse("bad_service", "Неизвестный сервис")
        if apps is not None and not isinstance(apps, dict):
            return refuse("bad_app", "Список приложений не распознан")
        if sites is not None:
            if not isinstance(sites, list):
                return refuse("bad_site", "Список сайтов не распознан")
            sites = [str(x).strip().lower() for x in sites]
            bad = next((d for d in sites if not DOMAIN.fullmatch(d)), None)
            if bad is not None:
                return refuse("bad_site", f"«{bad}» не похоже на адрес сайта")
        with self.cv:
            ch = {}
            if mode is not None:
                ch["mode"] = mode
            if svc:
                ch["services"] = [dict(x, on=bool(svc[x["id"]])) if x["id"] in svc else x for x in self.s["services"]]
            if apps:  # only apps the core lists; the desktop core lists none
                ch["android_apps"] = [dict(a, on=bool(apps[a["package"]])) if a["package"] in apps else a
                                      for a in self.s["android_apps"]]
            if sites is not None:
                ch["sites"] = list(dict.fromkeys(sites))
            self.bump(**ch)
            return self.state()

    def logs(self, _):
        return {"lines": list(self.log)}

    # ---- /v1/api ----
    def api(self, b):
        args = b.get("args") if isinstance(b.get("args"), dict) else {}
        fn = getattr(self, "cmd_" + str(b.get("cmd")), None)
        return fn(args) if fn else refuse("unknown_cmd", f"Неизвестная команда: {b.get('cmd')}")

    def cmd_main(self, _):
        with self.cv:
            t = self.transfers.get(self.s["device"]["short_id"])
            return ok({
                "subscription": None,  # billing answers unpaid
                "trial_available": self.trial_available, "trial_days": 3, "plans": PLANS,
                # texts: none overridden, the app's built-in texts stand; links lead to the stand-in's pages
                "content": {"texts": {}, "links": {k: f"{self.base}/doc/{k}" for k in ("telegram", "privacy", "terms", "offer")}},
                "support_unread": sum(1 for m in self.chat if not m["mine"] and m["unread"]),
                "transfer_code": t[0] if t and t[1] > time.time() else "",
                "payments": [],  # no payment is ever completed
            })

    def cmd_start_trial(self, _):
        with self.cv:
            self.trial_available = False
        return refuse("trial_unavailable", "Пробный период не выдаётся: это тестовый стенд без оплаты")

    def cmd_create_payment(self, a):
        plan, method = a.get("plan"), a.get("method")
        if plan not in {p["code"] for p in PLANS}:
            return refuse("bad_plan", f"Неизвестный тариф: {plan}")
        if method not in METHODS:
            return refuse("bad_method", f"Неизвестный способ оплаты: {method}")
        with self.cv:
            pid = len(self.payments) + 1
            self.payments.append({"id": pid, "plan": plan, "method": method, "at": int(time.time())})
        say(f"payment #{pid} created: plan {plan}, method {method} (it can never be paid here)")
        return ok({"url": f"{self.base}/pay/{pid}"})

    def cmd_payment_page_failure(self, a):
        with self.cv:
            self.failures.append((int(time.time()), str(a.get("reason", ""))))
        say(f"payment page failure reported: {a.get('reason', '')!r}")
        return ok()

    def cmd_transfer_request(self, a):
        src = str(a.get("from", "")).strip().upper()
        if not re.fullmatch(r"[A-Z0-9]{4,16}", src):
            return refuse("bad_id", "ID устройства не распознан")
        code = f"{secrets.randbelow(10 ** 6):06d}"
        with self.cv:
            self.transfers[src] = (code, time.time() + 600)
        say(f"transfer code for device {src}: {code} (valid 10 min)")
        return ok()

    def cmd_transfer_confirm(self, a):
        src, code = str(a.get("from", "")).strip().upper(), str(a.get("code", ""))
        with self.cv:
            t = self.transfers.get(src)
            if not t or t[1] < time.time():
                return refuse("no_code", "Код не запрошен или устарел — запросите новый")
            if code != t[0]:
                return refuse("bad_code", "Неверный код")
            del self.transfers[src]
        say(f"transfer from device {src} confirmed (nothing moves: there is no subscription here)")
        return ok()

    def messages(self):
        out = [{k: m[k] for k in ("id", "mine", "text", "at", "unread")} for m in self.chat]
        for m in self.chat:
            m["unread"] = False
        return ok({"messages": out})

    def cmd_messages(self, _):
        with self.cv:
            return self.messages()

    def cmd_send_message(self, a):
        text, kind = str(a.get("text", "")).strip(), str(a.get("kind", ""))
        if not text:
            return refuse("empty", "Пустое сообщение")
        with self.cv:
            new_turn = not self.chat or not self.chat[-1]["mine"]
            self.add_message(True, text, kind)
        say(f"support message{' (' + kind + ')' if kind else ''}: {text[:200]!r}")
        if new_turn:  # the automatic acknowledgement of a new request
            threading.Timer(2.0, self.acknowledge).start()
        with self.cv:
            return self.messages()

    def add_message(self, mine, text, kind=""):
        self.chat.append({"id": str(self.next_id), "mine": mine, "text": text, "at": int(time.time()),
                          "unread": not mine, "kind": kind})
        self.next_id += 1

    def acknowledge(self):
        with self.cv:
            self.add_message(False, "Автоответ: сообщение получено. Это тестовый стенд — оператора здесь нет.")

    # ---- updates ----
    def upd_check(self, b):
        version = str(b.get("version", ""))
        with self.cv:
            u = self.s["update"]
            if self.latest and ver(self.latest) > ver(version):
                if u.get("latest") != self.latest or not u.get("available"):
                    u = {"available": True, "latest": self.latest, "mandatory": False, "notes": "",
                         "url": f"{self.base}/doc/update", "auto": True, "size": UPDATE_SIZE,
                         "state": "", "done": 0, "error_code": "", "error": "", "file": ""}
                elif u.get("state") == "installing":  # nothing got installed: the file is still ready
                    u = dict(u, state="ready")
            else:
                u = {"available": False, "latest": self.latest or version}
            if u != self.s["update"]:
                self.bump(update=u)
            return {"ok": True, "update": u}

    def upd_download(self, _):
        with self.cv:
            u = self.s["update"]
            if not u.get("available"):
                return {"ok": False, "message": "Обновлений нет", "update": u}
            if u["state"] not in ("downloading", "ready", "installing"):
                self.bump(update=dict(u, state="downloading", done=0))
                threading.Thread(target=self.download, daemon=True).start()
            return {"ok": True, "update": self.s["update"]}

    def download(self):
        for done in range(UPDATE_SIZE // 10, UPDATE_SIZE + 1, UPDATE_SIZE // 10):
            time.sleep(0.3)
            with self.cv:
                self.bump(update=dict(self.s["update"], done=done))
        f = os.path.join(tempfile.gettempdir(), f"veltero-{self.latest}.stub-update")
        with open(f, "w") as fh:
            fh.write("Stand-in update package of the core stand-in; it installs nothing.\n")
        with self.cv:
            self.bump(update=dict(self.s["update"], state="ready", done=UPDATE_SIZE, file=f))
        say(f"update {self.latest} downloaded to {f}")

    def upd_install(self, _):
        with self.cv:
            u = self.s["update"]
            if u.get("state") not in ("ready", "installing"):
                return {"ok": False, "message": "Обновление ещё не скачано", "update": u}
            self.bump(update=dict(u, state="installing"))
            say(f"install of {u.get('file')} requested (the stand-in installs nothing)")
            return {"ok": True, "update": self.s["update"]}

    def report(self, b):
        say(f"CRASH REPORT {b.get('kind', '')}: {b.get('message', '')} (version {b.get('version', '')})\n"
            + "\n".join(str(b.get("stack", "")).splitlines()[:15]))
        return {"ok": True}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    core = token = None

    def log_message(self, *a): pass  # noqa: E704 — route() prints its own line

    def reply(self, code, obj=None, page=None):
        body = (page if page is not None else json.dumps(obj, ensure_ascii=False)).encode()
        self.send_response(code)
        self.send_header("Content-Type", "text/html; charset=utf-8" if page is not None else "application/json")
        self.send_header("Content-Length", str(len(body)))
        if code == 401:
            self.send_header("WWW-Authenticate", "Bearer")
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self): self.route("GET")  # noqa: E704

    def do_POST(self): self.route("POST")  # noqa: E704

    def route(self, method):
        c, u = self.core, urlparse(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if method == "GET" and u.path.startswith(("/pay/", "/doc/")):  # pages a browser opens: no token
            return self.reply(200, page=self.page(u.path))
        if self.headers.get("Authorization", "") != f"Bearer {self.token}":
            return self.reply(401, {"ok": False, "error": "unauthorized", "message": "bad token"})
        try:
            b = json.loads(raw) if raw.strip() else {}
            if not isinstance(b, dict):
                raise ValueError
        except ValueError:
            return self.reply(400, {"ok": False, "error": "bad_json", "message": "body is not a JSON object"})
        routes = {("GET", "/v1/state"): None, ("POST", "/v1/connect"): c.connect, ("POST", "/v1/disconnect"): c.disconnect,
                  ("POST", "/v1/change_server"): c.change_server, ("POST", "/v1/settings"): c.settings,
                  ("POST", "/v1/api"): c.api, ("GET", "/v1/logs"): c.logs, ("POST", "/v1/update/check"): c.upd_check,
                  ("POST", "/v1/update/download"): c.upd_download, ("POST", "/v1/update/install"): c.upd_install,
                  ("POST", "/v1/report"): c.report}
        if (method, u.path) not in routes:
            return self.reply(404, {"ok": False, "error": "not_found", "message": u.path})
        fn = routes[(method, u.path)]
        if fn is None:
            wait = parse_qs(u.query).get("wait", [""])[0]
            out = c.wait(int(wait)) if wait.lstrip("-").isdigit() else c.state()
        else:
            out = fn(b)
        what = f"tunnel={out['tunnel']} seq={out['seq']}" if "tunnel" in out else (
            "ok" if out.get("ok", True) else f"refused {out.get('error') or out.get('message')}")
        line = f"{time.strftime('%Y-%m-%d %H:%M:%S')} {method} {u.path}{' ' + str(b['cmd']) if 'cmd' in b else ''} -> {what}"
        c.log.append(line)
        print(line, flush=True)
        self.reply(200, out)

    def page(self, path):
        kind, _, name = path[1:].partition("/")
        name = html.escape(name)
        if kind == "pay":
            p = next((x for x in self.core.payments if str(x["id"]) == name), None)
            text = (f"Платёж №{name} (тариф {p['plan']}, способ {p['method']}) не будет проведён: стенд не принимает"
                    " оплату и не выдаёт доступ." if p else "Такого платежа нет.")
            title = "Оплата недоступна"
        else:
            title, text = "Veltero core stand-in", f"Документ «{name}» на стенде не хранится."
        return f"<!doctype html><meta charset=utf-8><title>{title}</title><h1>{title}</h1><p>{text}</p>"


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the local Veltero VPN core service.")
    ap.add_argument("--port", type=int, default=urlparse(os.environ.get("VELTERO_CORE_URL", "")).port or 47394)
    ap.add_argument("--token-file", default=os.environ.get("VELTERO_UI_TOKEN") or default_token_path())
    ap.add_argument("--latest-version", default="", help="client version the update check offers")
    a = ap.parse_args()
    base, token = f"http://127.0.0.1:{a.port}", secrets.token_urlsafe(32)
    try:
        srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    except OSError as e:
        sys.exit(f"cannot listen on {base}: {e}")
    srv.daemon_threads = True
    try:
        os.makedirs(os.path.dirname(os.path.abspath(a.token_file)), exist_ok=True)
        with open(os.open(a.token_file, os.O_WRONLY | os.O_CREAT | os.O_TRUNC, 0o600), "w") as f:
            f.write(token + "\n")
    except OSError as e:
        sys.exit(f"cannot write the token to {a.token_file}: {e} (set VELTERO_UI_TOKEN or --token-file)")
    Handler.core, Handler.token = Core(base, a.latest_version), token
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    say(f"core stand-in on {base}, token in {a.token_file}, device {Handler.core.s['device']['short_id']}, "
        f"latest version {a.latest_version or '(none)'}")
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()
        try:
            with open(a.token_file) as f:
                if f.read().strip() == token:
                    os.remove(a.token_file)
        except OSError:
            pass


if __name__ == "__main__":
    main()
