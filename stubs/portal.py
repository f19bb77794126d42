#!/usr/bin/env python3
"""Stand-in for the check point's portal server (not the real one), to run the app on this machine.

It serves on 127.0.0.1 the endpoints that the app calls, answering from a JSON data file and from
what the app sends; sessions, logins, logged posts and reassigned cards live in memory. The app
reaches it through the JVM's proxy settings: HTTPS comes as CONNECT and is answered with TLS under a
certificate for the portal's hosts that openssl makes at start (CERT_DIR/cert.pem, for the run's
trust store); plain HTTP is answered too, as proxy-form requests for any host.

usage: portal.py PORT DATA_JSON CERT_DIR
"""
import json
import secrets
import ssl
import subprocess
import sys
import threading
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

TIME = "%Y-%m-%d %H:%M:%S"
PERIODS = {"day": 1, "week": 7, "month": 30}
HOSTS = ("portal.example", "fleet-server.example", "medcheck.example", "stats.example")

lock = threading.Lock()
sessions = {}  # token -> user
logins = []  # {username, source, time}
posts = []  # {endpoint, body, time}


def now():
    return datetime.now().strftime(TIME)


def driver_by_rfid(rfid):
    return next((d for d in data["drivers"] if d["rfid"] == rfid), None)


def user_by_name(username):
    return next((u for u in data["users"] if u["username"] == username), {})


def counted(rows, name_key, name_query, client_query, period):
    """Per name: how many rows, and the newest, within the period and the two searches."""
    since = (datetime.now() - timedelta(days=PERIODS[period])).strftime(TIME) if period in PERIODS else ""
    out = {}
    for row in rows:
        if row["time"] < since or name_query.casefold() not in row[name_key].casefold() \
                or client_query not in row["client_name"]:
            continue
        seen = out.setdefault(row[name_key], dict(row, count=0))
        seen["count"] += 1
        if row["time"] >= seen["time"]:
            seen.update(row, count=seen["count"])
    return sorted(out.values(), key=lambda r: r["time"], reverse=True)


def exam_json(exam):
    shown = datetime.strptime(exam["exam_time"], TIME).strftime("%d.%m.%Y %H:%M")
    fields = ("temperature", "alcohol", "systolic", "diastolic", "pulse")
    return dict({f: exam.get(f) for f in fields}, exam_time=exam["exam_time"], exam_time_formatted=shown,
                status=exam["status"])


class Portal(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, code, body=None, cookie=None):
        data_out = b"" if body is None else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data_out)))
        if cookie:
            self.send_header("Set-Cookie", cookie)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data_out)

    def session_user(self):
        for part in (self.headers.get("Cookie") or "").split(";"):
            name, _, value = part.strip().partition("=")
            if name == "session" and value in sessions:
                return sessions[value]
        return None

    def body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        return json.loads(raw or b"{}")

    def do_CONNECT(self):
        self.send_response(200, "Connection established")
        self.end_headers()
        with tls_context.wrap_socket(self.connection, server_side=True) as tls:
            Portal(tls, self.client_address, self.server)
        self.close_connection = True

    def do_HEAD(self):
        self.route()

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def route(self):
        url = urlsplit(self.path)
        path, query = url.path.rstrip("/"), {k: v[0].strip() for k, v in parse_qs(url.query).items()}
        parts = path.split("/")
        with lock:
            if path == "/ping":
                return self.reply(200)
            if path == "/api/login" and self.command == "POST":
                return self.login(self.body())
            if path.startswith("/api/mobile/log_") and self.command == "POST":
                body = self.body()
                posts.append({"endpoint": parts[-1], "body": body, "time": now()})
                print(parts[-1], json.dumps(body, ensure_ascii=False), flush=True)
                return self.reply(200, {"success": True})
            if path.startswith("/api/driver/public/") and self.command == "GET":
                driver = driver_by_rfid(parts[4])
                if driver is None:
                    return self.reply(404, {"error": "Водитель не найден"})
                if len(parts) == 6 and parts[5] == "history":
                    exams = sorted(driver.get("exams", []), key=lambda e: e["exam_time"], reverse=True)
                    return self.reply(200, [exam_json(e) for e in exams])
                return self.reply(200, {k: driver[k] for k in ("full_name", "client_short_name", "is_blocked")})
            user = self.session_user()
            if user is None:
                return self.reply(401, {"success": False, "error": "Не авторизован"})
            if path.startswith("/api/driver/") and len(parts) == 4 and self.command == "GET":
                driver = driver_by_rfid(parts[3])
                if driver is None:
                    return self.reply(404, {"error": "Водитель не найден"})
                return self.reply(200, {k: driver.get(k) for k in ("full_name", "tab_number", "phone",
                                                                    "client_short_name", "is_blocked", "unblock_comment")})
            if path == "/api/mobile/pending_task":
                task = next((t for t in data["card_tasks"] if not t.get("done")), None)
                if task is None:
                    return self.reply(200, {"has_task": False})
                driver = driver_by_rfid(task["driver_rfid"]) or {}
                return self.reply(200, {"has_task": True, "task": {"driver_rfid": task["driver_rfid"],
                                                                   "driver_name": driver.get("full_name")}})
            if path == "/api/mobile/assign_rfid" and self.command == "POST":
                return self.assign(user, self.body())
            if path in ("/api/mobile/simple_stats", "/api/mobile/driver_stats"):
                if user["role"] != "admin":
                    return self.reply(401, {"success": False, "error": "Только для супер-администратора"})
                return self.reply(200, {"success": True, "statistics": self.statistics(path, query)})
            return self.reply(404, {"success": False, "error": "Не найдено"})

    def login(self, body):
        user = next((u for u in data["users"]
                     if u["username"] == body.get("username") and u["password"] == body.get("password")), None)
        if user is None:
            return self.reply(200, {"success": False})
        token = secrets.token_hex(16)
        sessions[token] = user
        logins.append({"username": user["username"], "source": "mobile", "time": now()})
        self.reply(200, {"success": True, "user": {"role": user["role"], "client_name": user["client_name"]}},
                   cookie="session=%s; Path=/; HttpOnly" % token)

    def assign(self, user, body):
        if user["role"] not in ("admin", "client_admin"):
            return self.reply(403, {"success": False, "error": "Доступно только администраторам"})
        task = next((t for t in data["card_tasks"]
                     if not t.get("done") and t["driver_rfid"] == body.get("driver_rfid")), None)
        driver = driver_by_rfid(body.get("driver_rfid"))
        if task is None or driver is None:
            return self.reply(404, {"success": False, "error": "Нет такой задачи"})
        holder = driver_by_rfid(body.get("new_rfid"))
        if holder is not None and holder is not driver:
            return self.reply(409, {"success": False, "error": "Карта уже у водителя " + holder["full_name"]})
        driver["rfid"] = body["new_rfid"]
        task["done"] = True
        self.reply(200, {"success": True})

    def statistics(self, path, query):
        search = (query.get("username", ""), query.get("client", ""), query.get("period", "all"))
        if path.endswith("driver_stats"):
            accesses = [dict(p["body"], time=p["time"]) for p in posts if p["endpoint"] == "log_driver_access"]
            return [{"driver_name": r["driver_name"], "client_name": r["client_name"], "access_count": r["count"],
                     "last_access": r["time"]} for r in counted(accesses, "driver_name", *search)]
        rows = [dict(l, client_name=user_by_name(l["username"]).get("client_name", "")) for l in logins]
        return [{"username": r["username"], "user_role": user_by_name(r["username"]).get("role", "user"),
                 "login_source": r["source"], "login_count": r["count"], "last_login": r["time"]}
                for r in counted(rows, "username", *search)]


if __name__ == "__main__":
    port, data_file, cert_dir = int(sys.argv[1]), sys.argv[2], sys.argv[3]
    with open(data_file, encoding="utf-8") as f:
        data = json.load(f)
    logins.extend({"username": l["username"], "source": "web", "time": l["time"]} for l in data["web_logins"])
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2",
                    "-subj", "/CN=medcheck.example", "-addext", "subjectAltName=" + ",".join("DNS:" + h for h in HOSTS),
                    "-keyout", cert_dir + "/key.pem", "-out", cert_dir + "/cert.pem"],
                   check=True, capture_output=True)
    tls_context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls_context.load_cert_chain(cert_dir + "/cert.pem", cert_dir + "/key.pem")
    server = ThreadingHTTPServer(("127.0.0.1", port), Portal)
    server.daemon_threads = True
    print("portal: listening on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
