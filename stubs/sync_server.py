#!/usr/bin/env python3
"""Stand-in for the Whorl sync server: a small working replacement, written from what the app's
SyncController sends and reads. It keeps each vault's pages as files under a data folder, with a
revision that rises on every write, and refuses a write whose base is stale (409).

    python3 stubs/sync_server.py [--port N] [--token T] [--data DIR] [--latest VERSION]

--port 0 (the default) picks a free port; the first line printed is "listening on <port>".
Every request needs "Authorization: Bearer <token>" (default token: "secret"), else 401.
With --latest a newer release waits: GET /api/server names it in "latest", and POST /api/update
answers 202 and from then on runs that release, with nothing newer waiting (without it, 200).
Routes: GET /api/server, POST /api/update, and under /api/v/<vault>/: GET changes?since=N,
POST files, POST writes, GET/PUT/DELETE file/<path> (PUT and DELETE carry X-Base).
"""
import argparse, base64, hashlib, json, os, tempfile, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit, parse_qs

VERSION = "1.0.0"
lock = threading.Lock()


class Vault:
    """One vault: its files on disk, and per path the revision of its last change and its hash."""

    def __init__(self, root):
        self.root = root
        self.state = {}  # path -> [rev, hash or None]
        self.rev = 0
        os.makedirs(root, exist_ok=True)
        for folder, _, names in os.walk(root):
            for name in sorted(names):
                path = os.path.relpath(os.path.join(folder, name), root).replace(os.sep, "/")
                self.write(path, None, self.read(path))

    def hash(self, path):
        entry = self.state.get(path)
        return entry[1] if entry else None

    def read(self, path):
        with open(os.path.join(self.root, path), "rb") as f:
            return f.read()

    def write(self, path, base, body):
        """Applies one write (body None = delete); returns the new revision, or None when stale."""
        if base != self.hash(path):
            return None
        file = os.path.join(self.root, path)
        if body is None:
            if os.path.exists(file):
                os.remove(file)
            digest = None
        else:
            os.makedirs(os.path.dirname(file), exist_ok=True)
            with open(file, "wb") as f:
                f.write(body)
            digest = hashlib.sha256(body).hexdigest()
        self.rev += 1
        self.state[path] = [self.rev, digest]
        return self.rev

    def changes(self, since):
        return [{"path": p, "hash": h} for p, (r, h) in sorted(self.state.items()) if r > since]


def safe(path):
    parts = path.split("/")
    return path and not path.startswith("/") and all(p not in ("", ".", "..") for p in parts)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def reply(self, code, payload=None, body=None, headers=()):
        data = body if body is not None else (json.dumps(payload).encode() if payload is not None else b"")
        self.send_response(code)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def payload(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def handle_any(self):
        url = urlsplit(self.path)
        body = self.payload()
        if self.headers.get("Authorization") != "Bearer " + self.server.token:
            return self.reply(401, {"error": "unknown token"})
        parts = url.path.split("/")[1:]
        with lock:
            if parts == ["api", "server"] and self.command == "GET":
                return self.reply(200, {"version": self.server.version, "updating": False,
                                        "latest": self.server.latest, "error": None, "folders": True})
            if parts == ["api", "update"] and self.command == "POST":
                if self.server.latest:
                    old, self.server.version, self.server.latest = self.server.version, self.server.latest, None
                    return self.reply(202, {"version": old, "latest": self.server.version})
                return self.reply(200, {"version": self.server.version})
            if len(parts) < 4 or parts[:2] != ["api", "v"]:
                return self.reply(404, {"error": "no such route"})
            vault = self.server.vault(unquote(parts[2]))
            route, rest = parts[3], unquote("/".join(parts[4:]))
            if route == "changes" and self.command == "GET":
                since = int(parse_qs(url.query).get("since", ["0"])[0])
                etag = '"%d"' % vault.rev
                if self.headers.get("If-None-Match") == etag:
                    return self.reply(304, headers=[("ETag", etag)])
                return self.reply(200, {"": vault.rev, "files": vault.changes(since)}, headers=[("ETag", etag)])
            if route == "files" and self.command == "POST":
                files = []
                for path in json.loads(body)["paths"]:
                    digest = vault.hash(path) if safe(path) else None
                    data = base64.b64encode(vault.read(path)).decode() if digest else None
                    files.append({"path": path, "hash": digest, "body": data})
                return self.reply(200, {"files": files})
            if route == "writes" and self.command == "POST":
                results = []
                for op in json.loads(body)[""]:
                    data = None if op["body"] is None else base64.b64decode(op["body"])
                    done = safe(op["path"]) and vault.write(op["path"], op["base"], data) is not None
                    results.append({"status": "" if done else "conflict"})
                return self.reply(200, {"results": results})
            if route == "file" and safe(rest):
                if self.command == "GET":
                    digest = vault.hash(rest)
                    if digest is None:
                        return self.reply(404, {"error": "no such page"})
                    return self.reply(200, body=vault.read(rest), headers=[("X-Hash", digest)])
                if self.command in ("PUT", "DELETE"):
                    base = self.headers.get("X-Base")
                    rev = vault.write(rest, None if base == "none" else base,
                                      body if self.command == "PUT" else None)
                    if rev is None:
                        return self.reply(409, {"error": "stale base"})
                    return self.reply(200, {"": rev})
            return self.reply(404, {"error": "no such route"})

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


class Server(ThreadingHTTPServer):
    def __init__(self, port, token, data, latest=None):
        super().__init__(("127.0.0.1", port), Handler)
        self.token, self.data, self.vaults = token, data, {}
        self.version, self.latest = VERSION, latest

    def vault(self, name):
        if name not in self.vaults:
            self.vaults[name] = Vault(os.path.join(self.data, name))
        return self.vaults[name]


if __name__ == "__main__":
    args = argparse.ArgumentParser()
    args.add_argument("--port", type=int, default=0)
    args.add_argument("--token", default="secret")
    args.add_argument("--data", default=None)
    args.add_argument("--latest", default=None)
    options = args.parse_args()
    server = Server(options.port, options.token, options.data or tempfile.mkdtemp(prefix="whorl-sync-"),
                    options.latest)
    print("listening on %d" % server.server_address[1], flush=True)
    server.serve_forever()
