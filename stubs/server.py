#!/usr/bin/env python3
"""Stand-in server for local runs and tries: a plain stand-in for the sign-in service and a small
working replacement of the spot API. State lives in memory; audio is a plain WAV tone whose
length follows the text (the speech engine is not rebuilt). Usage: python3 stubs/server.py [port]"""
import email.parser, email.policy, io, json, math, os, secrets, struct, sys, time, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

VOICES = {
    "ana": {"label": "Ana", "lang": "pt-BR", "premium": False, "credits": 1, "credits_paid": 0},
    "bruno": {"label": "Bruno", "lang": "pt-BR", "premium": False, "credits": 1, "credits_paid": 1},
    "clara": {"label": "Clara Premium", "lang": "pt-BR", "premium": True, "credits": 3, "credits_paid": 2},
}
TRACKS = {"intros": ["vinheta_abertura.mp3"], "beds": ["trilha_pop.mp3", "trilha_calma.wav"],
          "outros": ["encerramento.mp3"]}
PAID_TIERS = ("pro", "enterprise")
users, sessions, audio = {}, {}, {}  # email -> user; token -> user; cache_id -> WAV


def tone(seconds, hz=440):
    rate, buf = 8000, io.BytesIO()
    with wave.open(buf, "wb") as w:
        w.setnchannels(1); w.setsampwidth(2); w.setframerate(rate)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * hz * i / rate)))
                               for i in range(int(rate * seconds))))
    return buf.getvalue()


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, ctype="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def user(self):
        auth = self.headers.get("Authorization", "")
        return sessions.get(auth[7:]) if auth.startswith("Bearer ") else None

    def session(self, u, confirmed=True):
        token = secrets.token_hex(16) if confirmed else None  # unconfirmed: account made, no session yet
        if token:
            sessions[token] = u
        return {"access_token": token, "user_id": u["id"], "email": u["email"], "api_key": u["api_key"]}

    def do_GET(self):
        path = unquote(self.path.split("?")[0])
        if path.startswith("/api/voices/") and path.endswith("/preview") and path[12:-8] in VOICES:
            return self.reply(200, tone(1.5, 330), "audio/wav")
        if path.startswith("/api/tracks/"):
            name = path[12:]
            known = any(name in v for v in TRACKS.values()) or any(name in u["uploads"] for u in users.values())
            return self.reply(200, tone(3, 220), "audio/wav") if known else self.reply(404, {"error": "Trilha não encontrada"})
        if path.startswith("/api/audio/"):
            wav = audio.get(path[11:])
            return self.reply(200, wav, "audio/wav") if wav else self.reply(404, {"error": "Áudio não encontrado"})
        u = self.user()
        if not u:
            return self.reply(401, {"error": "Sessão inválida"})
        if path == "/api/profile":
            return self.reply(200, {"tier": u["tier"], "is_admin": False, "credits": u["credits"]})
        if path == "/api/voices":
            return self.reply(200, VOICES)
        if path == "/api/tracks":
            return self.reply(200, dict(TRACKS, user=u["uploads"]))
        if path == "/api/history":
            return self.reply(200, u["history"])
        self.reply(404, {"error": "Não encontrado"})

    def do_POST(self):
        if self.path == "/api/upload-trilha":
            return self.upload()
        try:
            req = json.loads(self.body() or b"{}")
        except ValueError:
            return self.reply(400, {"error": "JSON inválido"})
        if self.path == "/auth/signup":
            mail, password, name = (str(req.get(k) or "").strip() for k in ("email", "password", "name"))
            if not mail or not name or len(password) < 6:
                return self.reply(400, {"error": "Dados de cadastro inválidos"})
            if mail in users:
                return self.reply(400, {"error": "Email já cadastrado"})
            users[mail] = u = {"id": secrets.token_hex(8), "email": mail, "password": password, "name": name,
                               "api_key": secrets.token_hex(16), "tier": "free", "credits": 10,
                               "uploads": [], "history": []}
            return self.reply(200, self.session(u, os.environ.get("CONFIRM_EMAIL") != "1"))
        if self.path == "/auth/login":
            u = users.get(req.get("email"))
            if not u or u["password"] != req.get("password"):
                return self.reply(400, {"error": "Email ou senha inválidos"})
            return self.reply(200, self.session(u))
        u = self.user()
        if not u:
            return self.reply(401, {"error": "Sessão inválida"})
        if self.path == "/api/generate":
            return self.generate(u, req)
        self.reply(404, {"error": "Não encontrado"})

    def generate(self, u, req):
        text, voice = str(req.get("text") or "").strip(), VOICES.get(req.get("voice_id"))
        if not text or not voice:
            return self.reply(400, {"error": "Texto e voz são obrigatórios"})
        for key in ("intro", "bed", "outro"):
            name = req.get(key)
            if name and name not in TRACKS[key + "s"] + u["uploads"]:
                return self.reply(400, {"error": "Trilha não encontrada: " + name})
        cost = voice["credits_paid"] if u["tier"] in PAID_TIERS else voice["credits"]
        if u["credits"] < cost:
            return self.reply(402, {"error": "Créditos insuficientes"})
        u["credits"] -= cost
        cache_id = secrets.token_hex(8)
        seconds = len(text) / 15 + float(req.get("pre_roll") or 0) + float(req.get("post_roll") or 0)
        audio[cache_id] = tone(seconds)
        u["history"].insert(0, {"cache_id": cache_id, "text": text,
                                "created_at": time.strftime("%Y-%m-%d %H:%M:%S")})
        self.reply(200, {"cache_id": cache_id})

    def upload(self):
        head = "Content-Type: %s\r\n\r\n" % self.headers.get("Content-Type", "")
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head.encode() + self.body())
        fields = {p.get_param("name", header="content-disposition"): p for p in msg.iter_parts()} \
            if msg.is_multipart() else {}
        user_id = fields["user_id"].get_content().strip() if "user_id" in fields else None
        u = next((x for x in users.values() if x["id"] == user_id), None)
        if not u or self.headers.get("X-API-Key") != u["api_key"]:
            return self.reply(401, {"error": "Chave de API inválida"})
        f = fields.get("file")
        if not f or not f.get_filename():
            return self.reply(400, {"error": "Arquivo ausente"})
        if f.get_filename() not in u["uploads"]:
            u["uploads"].append(f.get_filename())
        self.reply(200, {"ok": True, "file": f.get_filename()})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    print("stand-in server on http://127.0.0.1:%d" % port)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
