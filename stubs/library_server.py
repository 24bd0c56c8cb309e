#!/usr/bin/env python3
"""Stand-in for the library's app server, which can't be had here.

Serves HTTPS on 127.0.0.1:443 for the host names the app's fixed URLs use. Every answer is
computed from library_data.json beside this file and the request; account changes (holds,
renewals, freezes, cancels, device registrations) are kept in memory while it runs.
At start-up it makes, when missing, a self-signed certificate for those hosts and a PKCS12
trust store holding it in stubs/tls/, and writes stubs/tls/hosts mapping the names to
127.0.0.1 (the test JVM gets both).
  python3 stubs/library_server.py          serve
  python3 stubs/library_server.py --wait   wait until a server listens (30 s at most)
"""
import copy
import datetime
import html
import json
import os
import re
import socket
import ssl
import subprocess
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
TLS = os.path.join(HERE, "tls")
HOSTS = ["api.example", "appserver01.example", "api.mobileapp.example", "appserver.library.example",
         "appserver.example", "appserver01.library-app.example", "appserver01.libraryapp.example"]
COVER_URL = "https://appserver.example/covers/%s.png"

with open(os.path.join(HERE, "library_data.json")) as f:
    DATA = json.load(f)
RULES = DATA["rules"]
ITEMS = {item["bnumber"]: item for item in DATA["items"]}
LOCK = threading.Lock()
DEVICES = {}


def today():
    return datetime.date.today()


def fmt(day):
    return day.strftime("%m-%d-%y")


def start_patrons():
    patrons = copy.deepcopy(DATA["patrons"])
    for patron in patrons:
        patron["expiration"] = today() + datetime.timedelta(days=patron["expires_in_days"])
        for checkout in patron["checkouts"]:
            checkout["due"] = today() + datetime.timedelta(days=checkout["due_in_days"])
    return {patron["barcode"]: patron for patron in patrons}


PATRONS = start_patrons()


def patron_for(form):
    patron = PATRONS.get(form.get("barcode", ""))
    return patron if patron and patron["pin"] == form.get("pin") else None


def words_match(query, text):
    """Every word of the query (letters and digits) stands in the text."""
    text = text.lower()
    return all(word in text for word in re.findall(r"[a-z0-9]+", query.lower()))


def branch_name(code):
    return DATA["branches"].get(code.upper(), code)


def cover(item):
    return COVER_URL % ("missing" if item.get("nocover") else item["bnumber"])


# --- endpoints ---------------------------------------------------------------------------------

def validate(form):
    patron = patron_for(form)
    if not patron:
        return {"result": 0, "message": "The barcode and PIN you entered do not match our records."}
    return {"result": 1, "message": "Your library account is linked, %s." % patron["name"], "pType": patron["pType"],
            "homeLibrary": patron["homeLibrary"], "expiration": fmt(patron["expiration"]), "name": patron["name"]}


def hold_status(hold):
    if hold.get("ready"):
        return "Ready for pickup at " + branch_name(hold["pickup"])
    if hold.get("frozen"):
        return "Frozen"
    return "#%d on the waiting list, pickup at %s" % (hold.get("position", 1), branch_name(hold["pickup"]))


def view_record(form):
    patron = patron_for(form)
    if not patron:
        return {"error": "The barcode and PIN do not match our records."}
    soon = today() + datetime.timedelta(days=RULES["due_soon_days"])
    checkouts = [{"record_id": c["record_id"], "title": c["title"], "status": "DUE " + fmt(c["due"]),
                  "overdue": int(c["due"] < today()), "due_soon": int(today() <= c["due"] <= soon)}
                 for c in patron["checkouts"]]
    holds = [{"record_id": h["record_id"], "title": h["title"], "status": hold_status(h), "freeze_id": h["freeze_id"],
              "cancellable": int(h.get("cancellable", False)), "frozen": int(h.get("frozen", False)),
              "freezeable": int(h.get("freezeable", False)), "ready": int(h.get("ready", False))}
             for h in patron["holds"]]
    fines = patron["fines"]
    return {"checkouts": checkouts, "holds": holds,
            "fines": {"amount": "$%.2f" % fines, "minimum": int(fines >= RULES["fines_payable_online"]),
                      "blocked": int(fines >= RULES["fines_block"])}}


def update_account(form):
    patron = patron_for(form)
    action, item_id = form.get("action", ""), form.get("itemid", "")

    def answer(success, title, message):
        return {"success": int(success), "title": title, "message": message}

    if not patron:
        return answer(False, "Not Updated", "The barcode and PIN do not match our records.")
    if action == "renew":
        checkout = next((c for c in patron["checkouts"] if c["record_id"] == item_id), None)
        if not checkout:
            return answer(False, "Not Renewed", "This item is not checked out to you.")
        if checkout.get("holds_waiting", 0) > 0:
            return answer(False, "Not Renewed", "%s cannot be renewed: other patrons are waiting for it." % checkout["title"])
        if checkout.get("renewals", 0) >= RULES["renewal_limit"]:
            return answer(False, "Not Renewed", "%s has reached its renewal limit." % checkout["title"])
        checkout["renewals"] = checkout.get("renewals", 0) + 1
        checkout["due"] = max(checkout["due"], today()) + datetime.timedelta(days=RULES["loan_days"])
        return answer(True, "Renewed", "%s is now due %s." % (checkout["title"], fmt(checkout["due"])))
    key = "freeze_id" if action in ("freeze", "unfreeze") else "record_id"
    hold = next((h for h in patron["holds"] if h[key] == item_id), None)
    if not hold or action not in ("freeze", "unfreeze", "cancel"):
        return answer(False, "Not Updated", "This hold was not found on your account.")
    if action == "cancel":
        if not hold.get("cancellable"):
            return answer(False, "Not Cancelled", "The hold on %s can no longer be cancelled." % hold["title"])
        patron["holds"].remove(hold)
        return answer(True, "Hold Cancelled", "Your hold on %s is cancelled." % hold["title"])
    if not hold.get("freezeable"):
        return answer(False, "Not Updated", "The hold on %s cannot be frozen." % hold["title"])
    hold["frozen"] = action == "freeze"
    return answer(True, "Hold Frozen" if hold["frozen"] else "Hold Unfrozen",
                  "Your hold on %s is %s." % (hold["title"], "frozen" if hold["frozen"] else "active again"))


def isbn_lookup(query):
    isbn = re.sub(r"[^0-9Xx]", "", query.get("isbn", ""))
    item = next((i for i in DATA["items"] if i["isbn"] == isbn), None) if isbn else None
    if not item:
        return {"result": "0", "title": "Item Not Found",
                "message": "We could not find ISBN %s in our catalog." % query.get("isbn", "")}
    return {"result": "1", "message": item["bnumber"], "title": item["title"], "coverimage": cover(item),
            "isDigital": item.get("digital", False), "isRequestable": item.get("requestable", True)}


def catalog_item(item):
    material = DATA["materials"][item["m"]]
    return {"title": item["title"], "coverimage": cover(item),
            "link": item.get("link", "https://catalog.library.example/record=" + item["bnumber"]),
            "material": ("e" + material if item.get("digital") else material), "bnumber": item["bnumber"],
            "author": item["author"], "isDigital": item.get("digital", False),
            "isRequestable": item.get("requestable", True)}


def search(query):
    m = query.get("m", "")
    results = [catalog_item(i) for i in DATA["items"]
               if (not m or i["m"] == m) and words_match(query.get("query", ""), " ".join((i["title"], i["author"], i["subjects"])))]
    return {"count": len(results), "results": results}


def details_page(query):
    item = ITEMS.get(query.get("itemid", ""))
    if not item:
        return 404, "text/html", "<html><body>Item not found.</body></html>"
    body = "<html><body><h3>%s</h3><p>%s</p><p>%s</p><p>ISBN %s</p></body></html>" % tuple(
        html.escape(v) for v in (item["title"], item["author"], item["summary"], item["isbn"]))
    return 200, "text/html", body


def add_hold(form):
    patron = patron_for(form)
    item = ITEMS.get(form.get("uid", ""))

    def answer(result, title, message):
        return [{"result": result, "title": title, "message": message}]

    if not patron:
        return answer("0", "Request Failed", "The barcode and PIN do not match our records.")
    if not item:
        return answer("0", "Request Failed", "This item was not found in the catalog.")
    if item.get("digital") or not item.get("requestable", True):
        return answer("0", "Request Failed", "%s cannot be requested." % item["title"])
    if any(h["record_id"] == item["bnumber"] for h in patron["holds"]):
        return answer("0", "Request Failed", "You already have a hold on %s." % item["title"])
    pickup = form.get("homelibrary", patron["homeLibrary"])
    patron["holds"].append({"record_id": item["bnumber"], "freeze_id": "f" + item["bnumber"][1:], "title": item["title"],
                            "pickup": pickup, "freezeable": True, "cancellable": True, "position": 1})
    return answer("1", "Request Placed", "Your hold on %s will be ready for pickup at %s." % (item["title"], branch_name(pickup)))


def events(query):
    results = []
    for e in sorted(DATA["events"], key=lambda e: e["in_days"]):
        if query.get("featured") == "1" and not e.get("featured"):
            continue
        if query.get("kids") == "1" and not e.get("kids"):
            continue
        if not words_match(query.get("query", ""), " ".join((e["title"], e["description"], e["type"], e["library"]))):
            continue
        results.append({"title": e["title"], "description": e["description"], "location": e["location"],
                        "date": fmt(today() + datetime.timedelta(days=e["in_days"])), "time": e["time"],
                        "link": "https://events.library.example/signup?event=" + re.sub(r"[^a-z0-9]+", "-", e["title"].lower()),
                        "library": e["library"], "signup": int(e.get("signup", False))})
    return {"count": len(results), "results": results}


def staff_picks(query):
    results = []
    for pick in DATA["staffpicks"]:
        if str(pick["material"]) == query.get("material"):
            item = ITEMS[pick["bnumber"]]
            results.append({"title": item["title"], "cover_image": cover(item), "bNumber": item["bnumber"],
                            "author": item["author"], "leader": pick["leader"], "review": pick["review"],
                            "picked_by": pick["picked_by"]})
    return {"response": {"count": len(results), "results": results}}


def new_on_order(kind, query):
    items = [ITEMS[b] for b in DATA[kind].get(query.get("m", ""), [])]
    return {"count": len(items), "results": [{"title": i["title"], "coverimage": cover(i), "id": i["bnumber"],
                                               "description": i["summary"]} for i in items]}


def overdrive(query):
    results = [{"title": t["title"], "coverImage": COVER_URL % ("missing" if t.get("nocover") else "od-%d" % n),
                "mediaType": t["mediaType"], "link": "https://overdrive.library.example/title/%d" % n,
                "availability": {"available": t["available"] > 0, "copies": "%d of %d copies available" % (t["available"], t["owned"])}}
               for n, t in enumerate(DATA["overdrive"])
               if (not query.get("m") or t["mediaType"].lower() == query["m"].lower())
               and words_match(query.get("query", ""), t["title"] + " " + t["subjects"])]
    return {"count": len(results), "results": results}


def register(form):
    if not form.get("token"):
        return 400, "text/plain", "token missing"
    DEVICES[form["token"]] = {k: form.get(k, "") for k in ("id", "barcode", "version", "device")}
    return 200, "text/plain", "registered"


def unregister(form):
    if DEVICES.pop(form.get("regId", ""), None) is None:
        return 404, "text/plain", "device not registered"
    return 200, "text/plain", "unregistered"


def route(host, path, query, form):
    """Returns (status, content type, body); a dict or list body is sent as JSON."""
    path = re.sub(r"/+", "/", path)
    routes = {
        ("api.example", "/mobile/v1/validate/"): lambda: validate(form),
        ("appserver01.example", "/mobile/v1/validate/"): lambda: validate(form),
        ("api.mobileapp.example", "/app/v1/viewrecord/"): lambda: view_record(form),
        ("api.mobileapp.example", "/app/v1/updateaccount/"): lambda: update_account(form),
        ("appserver.library.example", "/v1/isbn/"): lambda: isbn_lookup(query),
        ("appserver.example", "/app/v1/search/"): lambda: search(query),
        ("appserver.example", "/library/v1/details/"): lambda: details_page(query),
        ("appserver.example", "/library/v1/addhold/"): lambda: add_hold(form),
        ("appserver01.library-app.example", "/mobile/v1/events/"): lambda: events(query),
        ("appserver.example", "/catalogmobile/v1/staffpicks/"): lambda: staff_picks(query),
        ("appserver01.libraryapp.example", "/mobile/v1/new/"): lambda: new_on_order("new", query),
        ("appserver01.libraryapp.example", "/mobile/v1/onorder/"): lambda: new_on_order("onorder", query),
        ("appserver.example", "/app/v1/overdrive/"): lambda: overdrive(query),
        ("appserver.example", "/app/v1/register/"): lambda: register(form),
        ("appserver.example", "/app/v1/register/unregister"): lambda: unregister(form),
    }
    handler = routes.get((host, path))
    if handler:
        answer = handler()
        return answer if isinstance(answer, tuple) else (200, "application/json", answer)
    cover_match = re.fullmatch(r"/covers/(b\d+|od-\d+)\.png", path)
    if host == "appserver.example" and cover_match and (cover_match.group(1) in ITEMS or cover_match.group(1).startswith("od-")):
        with open(os.path.join(HERE, "cover.png"), "rb") as f:
            return 200, "image/png", f.read()
    return 404, "text/plain", "not found"


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, form):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        with LOCK:
            status, content_type, body = route(host, url.path, query, form)
        if isinstance(body, (dict, list)):
            body = json.dumps(body)
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.answer({})

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        self.answer({k: v[0] for k, v in parse_qs(raw, keep_blank_values=True).items()})

    def log_message(self, fmt_, *args):
        sys.stderr.write("library server: " + (fmt_ % args) + "\n")


def make_tls():
    os.makedirs(TLS, exist_ok=True)
    key, cert, store = (os.path.join(TLS, n) for n in ("key.pem", "cert.pem", "truststore.p12"))
    if not (os.path.exists(key) and os.path.exists(cert) and os.path.exists(store)):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650", "-keyout", key,
                        "-out", cert, "-subj", "/CN=library stand-in",
                        "-addext", "subjectAltName=" + ",".join("DNS:" + h for h in HOSTS)], check=True, capture_output=True)
        if os.path.exists(store):
            os.remove(store)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "library-stand-in", "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"], check=True, capture_output=True)
    with open(os.path.join(TLS, "hosts"), "w") as f:
        f.write("127.0.0.1 localhost %s %s\n" % (socket.gethostname(), " ".join(HOSTS)))
    return key, cert


def wait():
    deadline = time.time() + 30
    while time.time() < deadline:
        try:
            socket.create_connection(("127.0.0.1", 443), timeout=1).close()
            if os.path.exists(os.path.join(TLS, "hosts")):
                return 0
        except OSError:
            pass
        time.sleep(0.2)
    print("library server: nothing listens on 127.0.0.1:443", file=sys.stderr)
    return 1


def main():
    if "--wait" in sys.argv:
        return wait()
    key, cert = make_tls()
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("library server: listening on https://127.0.0.1:443", file=sys.stderr)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
