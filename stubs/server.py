#!/usr/bin/env python3
"""Stand-in for the sign-in service and small working replacement of the spot API (state in memory; audio
is a WAV tone, the speech engine is not rebuilt). python3 stubs/server.py [port]; CONFIRM_EMAIL=1: no session."""
import email.parser, email.policy, io, json, math, os, secrets, sys, time, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

VOICES = {"ana": {"label": "Ana", "lang": "pt-BR", "premium": False, "credits": 1, "credits_paid": 0},
          "clara": {"label": "Clara", "lang": "pt-BR", "premium": True, "credits": 3, "credits_paid": 2}}
TRACKS = {"intros": ["vinheta.mp3"], "beds": ["trilha_pop.mp3", "trilha_calma.wav"], "outros": ["encerramento.mp3"]}
users, sessions, audio = {}, {}, {}  # email -> user; token -> user; cache_id -> WAV


def tone(seconds):
    buf = io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1); w.setsampwidth(1); w.setframerate(8000)
        w.writeframes(bytes(128 + int(60 * math.sin(i / 3)) for i in range(int(8000 * seconds))))
    return buf.getvalue()


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "audio/wav" if isinstance(body, bytes) else "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, text):
        self.reply(status, {"error": text})

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def user(self):
        auth = self.headers.get("Authorization", "")
        return sessions.get(auth[7:]) if auth.startswith("Bearer ") else None

    def session(self, u, confirmed=True):
        token = secrets.token_hex(16) if confirmed else None
        if token:
            sessions[token] = u
        return {"access_token": token, "user_id": u["id"], "email": u["email"], "api_key": u["api_key"]}

    def do_GET(self):
        path, u = unquote(self.path), self.user()
        tracks = [n for v in TRACKS.values() for n in v] + [n for x in users.values() for n in x["uploads"]]
        if path.startswith("/api/voices/") and path.endswith("/preview") and path[12:-8] in VOICES:
            self.reply(200, tone(1.5))
        elif path.startswith("/api/tracks/") and path[12:] in tracks:
            self.reply(200, tone(3))
        elif path[11:] in audio and path.startswith("/api/audio/"):
            self.reply(200, audio[path[11:]])
        elif not u:
            self.error(401, "Sessão inválida")
        elif path == "/api/profile":
            self.reply(200, {"tier": u["tier"], "is_admin": False, "credits": u["credits"]})
        elif path in ("/api/voices", "/api/tracks", "/api/history"):
            self.reply(200, {"/api/voices": VOICES, "/api/tracks": dict(TRACKS, user=u["uploads"])}.get(path, u["history"]))
        else:
            self.error(404, "Não encontrado")

    def do_POST(self):
        if self.path == "/api/upload-trilha":
            return self.upload()
        req, u = json.loads(self.body() or b"{}"), self.user()
        if self.path == "/auth/signup":
            mail, password, name = (str(req.get(k) or "").strip() for k in ("email", "password", "name"))
            if not mail or not name or len(password) < 6:
                return self.error(400, "Dados de cadastro inválidos")
            if mail in users:
                return self.error(400, "Email já cadastrado")
            users[mail] = u = {"id": secrets.token_hex(8), "email": mail, "password": password, "api_key":
                               secrets.token_hex(16), "tier": "free", "credits": 10, "uploads": [], "history": []}
            return self.reply(200, self.session(u, os.environ.get("CONFIRM_EMAIL") != "1"))
        if self.path == "/auth/login":
            u = users.get(req.get("email"))
            if not u or u["password"] != req.get("password"):
                return self.error(400, "Email ou senha inválidos")
            return self.reply(200, self.session(u))
        if not u:
            return self.error(401, "Sessão inválida")
        if self.path != "/api/generate":
            return self.error(404, "Não encontrado")
        text, voice = str(req.get("text") or "").strip(), VOICES.get(req.get("voice_id"))
        if not text or not voice:
            return self.error(400, "Texto e voz são obrigatórios")
        cost = voice["credits_paid"] if u["tier"] in ("pro", "enterprise") else voice["credits"]
        if u["credits"] < cost:
            return self.error(402, "Créditos insuficientes")
        u["credits"] -= cost
        cache_id = secrets.token_hex(8)
        audio[cache_id] = tone(len(text) / 15 + float(req.get("pre_roll") or 0) + float(req.get("post_roll") or 0))
        u["history"].insert(0, {"cache_id": cache_id, "text": text, "created_at": time.strftime("%d/%m/%Y %H:%M")})
        self.reply(200, {"cache_id": cache_id})

    def upload(self):
        head = "Content-Type: %s\r\n\r\n" % self.headers.get("Content-Type", "")
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head.encode() + self.body())
        parts = {p.get_param("name", header="content-disposition"): p for p in msg.iter_parts()}
        user_id = parts["user_id"].get_content().strip() if "user_id" in parts else None
        u = next((x for x in users.values() if x["id"] == user_id), None)
        if not u or self.headers.get("X-API-Key") != u["api_key"]:
            return self.error(401, "Chave de API inválida")
        name = parts["file"].get_filename() if "file" in parts else None
        if not name:
            return self.error(400, "Arquivo ausente")
        u["uploads"].append(name)
        self.reply(200, {"ok": True})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    print("stand-in server on http://127.0.0.1:%d" % port)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
