#!/usr/bin/env python3
# Stand-in for every host the app reaches by fixed URL: SHOWROOM (www.showroom-live.com), IDN
# (api.idn.app, mobile-api.idntimes.com, www.idn.app), TikTok (www.tiktok.com), the avatar images
# their answers name, the whisper model at huggingface.co, the update manifest + APK and the
# licence server (https://localhost, always refuses). One HTTPS server on 127.0.0.1; runs map those
# hostnames to 127.0.0.1 (JVM hosts file) and trust its certificate (certs.sh).
# Who is live comes from a JSON state file, re-read on each request; a live room serves a real HLS
# live (MPEG-TS segments cut with ffmpeg) that grows with wall time and ends with #EXT-X-ENDLIST.
#
# usage: standin.py [--port 443] [--state state.json] [--certs DIR] [--work DIR] [--verbose]
import argparse, json, os, ssl, struct, subprocess, sys, tempfile, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

MODEL_PATH = "/ggerganov/whisper.cpp/resolve/main/ggml-small-q5_1.bin"
MODEL_BYTES = 190085487  # SubtitleEngine.MODEL_BYTES
FFMPEG = "/usr/bin/ffmpeg"
SRC_SECONDS = 20

args = None
lock = threading.Lock()
make_lock = threading.Lock()  # one ffmpeg run makes the source video
sessions = {}  # (platform, room) -> {"id", "start", "end"}


def state():
    try:
        with open(args.state) as f:
            return json.load(f)
    except (OSError, ValueError, TypeError):
        return {}


def find(st, platform, field, value):
    return next((r for r in st.get(platform, []) if str(r.get(field, "")).lower() == str(value).lower()), None)


def session(platform, room, live, want_id=None):
    """Tracks one room's live session: started when the state first says live, ended when it stops."""
    key = (platform, str(room))
    with lock:
        s = sessions.get(key)
        now = time.time()
        if live and (s is None or s["end"] is not None or (want_id and str(want_id) != s["id"])):
            s = sessions[key] = {"id": str(want_id or int(now * 1000) % 10**9), "start": now, "end": None}
        elif not live and s is not None and s["end"] is None:
            s["end"] = now
        return s


def idn_slug(r):
    return r.get("slug") or r["user"] + "-live"


def seg_seconds(st):
    return float(st.get("segment_seconds", 2))


def hls_url(host, platform, room, sess):
    return f"https://{host}/hls/{platform}/{room}/{sess['id']}/index.m3u8"


# ---------------- media ----------------

def source_ts(st):
    """The short video all segments are cut from: testsrc + a sine beeping 2 s on / 2 s off."""
    path = os.path.join(args.work, f"source{seg_seconds(st):g}.ts")  # key frames at segment borders
    with make_lock:
        if not os.path.exists(path):
            g = int(seg_seconds(st) * 15)
            subprocess.run([FFMPEG, "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x180:rate=15",
                            "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=16000",
                            "-af", "volume='if(lt(mod(t,4),2),1,0)':eval=frame", "-t", str(SRC_SECONDS),
                            "-c:v", "libx264", "-preset", "ultrafast", "-g", str(g), "-keyint_min", str(g),
                            "-sc_threshold", "0", "-pix_fmt", "yuv420p", "-c:a", "aac", "-ac", "1",
                            "-f", "mpegts", path + ".tmp"], check=True)
            os.replace(path + ".tmp", path)
    return path


def segment(st, seq):
    """Segment seq: a copy-cut of the source, its timestamps shifted to seq * duration."""
    d = seg_seconds(st)
    path = os.path.join(args.work, f"seg{d:g}_{seq}.ts")
    if not os.path.exists(path):
        src = source_ts(st)
        pool = int(SRC_SECONDS // d)
        tmp = f"{path}.{threading.get_ident()}.tmp"
        subprocess.run([FFMPEG, "-v", "error", "-y", "-ss", str((seq % pool) * d), "-t", str(d), "-i", src,
                        "-c", "copy", "-output_ts_offset", str(seq * d), "-f", "mpegts", tmp], check=True)
        os.replace(tmp, path)
    with open(path, "rb") as f:
        return f.read()


def media_playlist(st, s):
    d = seg_seconds(st)
    upto = s["end"] if s["end"] is not None else time.time()
    count = int((upto - s["start"]) // d) + 1
    first = max(0, count - int(st.get("window", 5)))
    lines = ["#EXTM3U", "#EXT-X-VERSION:3", f"#EXT-X-TARGETDURATION:{int(d + 0.999)}",
             f"#EXT-X-MEDIA-SEQUENCE:{first}"]
    for i in range(first, count):
        lines += [f"#EXTINF:{d:.3f},", f"{i}.ts"]
    if s["end"] is not None:
        lines.append("#EXT-X-ENDLIST")
    return "\n".join(lines) + "\n", count


def png(seed):
    """A small gradient PNG (over 512 bytes, as Avatars wants), its colour from the seed."""
    w, h = 96, 96
    c = zlib.crc32(seed.encode())
    r0, g0, b0 = c & 255, (c >> 8) & 255, (c >> 16) & 255
    raw = b"".join(b"\0" + bytes(v for x in range(w) for v in
                                 ((r0 + x) & 255, (g0 + y) & 255, (b0 + x * y) & 255)) for y in range(h))

    def chunk(t, data):
        return struct.pack(">I", len(data)) + t + data + struct.pack(">I", zlib.crc32(t + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# ---------------- HTTP ----------------

class Server(ThreadingHTTPServer):
    daemon_threads = True
    request_queue_size = 64


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *a):
        if args.verbose:
            sys.stderr.write("standin: %s %s\n" % (self.headers.get("Host", ""), fmt % a))

    def send(self, code, body, ctype="application/json"):
        if isinstance(body, (dict, list)):
            body = json.dumps(body)
        if isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def do_HEAD(self):
        self.do_GET()

    def do_POST(self):
        n = int(self.headers.get("Content-Length", 0) or 0)
        self.body = self.rfile.read(n) if n else b""
        self.do_GET()

    def do_GET(self):
        try:
            self.route()
        except (BrokenPipeError, ConnectionResetError):
            pass

    def route(self):
        st = state()
        host = self.headers.get("Host", "localhost")
        u = urlsplit(self.path)
        p, q = u.path, {k: v[0] for k, v in parse_qs(u.query).items()}
        if any(p.startswith(f) for f in st.get("fail", [])):
            return self.send(500, {"error": "stand-in: gagal sengaja"})
        if p in st.get("files", {}):
            body = st["files"][p]
            return self.send(200, body, "application/json" if isinstance(body, (dict, list)) else "text/plain")
        # SHOWROOM
        if p == "/api/room/status":
            r = find(st, "showroom", "key", q.get("room_url_key", ""))
            if r is None:
                return self.send(404, {"errors": [{"message": "room not found"}]})
            s = session("sr", r["room_id"], r.get("live", False), r.get("live_id"))
            live = bool(r.get("live")) and s is not None
            return self.send(200, {"is_live": live, "room_id": r["room_id"], "live_id": int(s["id"]) if live else 0,
                                   "room_url_key": r["key"], "room_name": r.get("title") or r.get("name", "")})
        if p == "/api/room/profile":
            r = find(st, "showroom", "room_id", q.get("room_id", ""))
            if r is None:
                return self.send(404, {"errors": [{"message": "room not found"}]})
            img = f"https://{host}/avatar/sr_{r['key']}.png"
            return self.send(200, {"room_id": r["room_id"], "room_url_key": r["key"], "room_name": r.get("name", ""),
                                   "is_onlive": bool(r.get("live")), "image": img, "image_square": img})
        if p == "/api/live/streaming_url":
            r = find(st, "showroom", "room_id", q.get("room_id", ""))
            s = r and r.get("live") and session("sr", r["room_id"], True, r.get("live_id"))
            if not s:
                return self.send(200, {})
            return self.send(200, {"streaming_url_list": [
                {"type": "hls", "label": "original quality", "is_default": True, "quality": 1000,
                 "url": hls_url(host, "sr", r["room_id"], s)}]})
        # IDN
        if p == "/graphql":
            out = []
            for r in st.get("idn", []):
                s = session("idn", r["user"], r.get("live", False), idn_slug(r))
                if r.get("live"):
                    out.append({"slug": s["id"], "title": r.get("title", ""), "status": "live", "live_type": "public",
                                "playback_url": hls_url(host, "idn", r["user"], s)})
            return self.send(200, {"data": {"getLivestreams": out}})
        if p.startswith("/v3.1.1/livestream/"):
            x = p.rsplit("/", 1)[1]
            r = next((r for r in st.get("idn", []) if idn_slug(r) == x), None) or find(st, "idn", "user", x)
            if r is None:
                return self.send(404, {"status": 404, "message": "not found"})
            paused = r.get("live") and r.get("paused")
            return self.send(200, {"data": {"slug": idn_slug(r), "title": r.get("title", ""),
                                            "video_state": "pause-video" if paused else "live-video",
                                            "creator": {"username": r["user"], "name": r.get("name", ""),
                                                        "image_url": f"https://{host}/avatar/idn_{r['user']}.png"}}})
        if host.startswith("www.idn.app"):
            r = find(st, "idn", "user", p.strip("/"))
            if r is None:
                return self.send(404, "<html><title>IDN App</title></html>", "text/html")
            return self.send(200, f"<html><head><title>Nonton {r.get('name', '')} Live Streaming | IDN App</title>"
                                  "</head><body></body></html>", "text/html")
        # TikTok
        if p.startswith("/api-live/user/room"):
            r = find(st, "tiktok", "user", q.get("uniqueId", ""))
            if r is None:
                return self.send(200, {"data": {}, "statusCode": 19881007, "message": "user_not_found"})
            s = session("tt", r["room_id"], r.get("live", False))
            live = 2 if r.get("live") else 4
            room = {"id": r["room_id"], "title": r.get("title", ""), "status": live}
            if r.get("live"):
                data = {"data": {"origin": {"main": {"hls": hls_url(host, "tt", r["room_id"], s)}}}}
                room["streamData"] = {"pull_data": {"stream_data": json.dumps(data)}}
            return self.send(200, {"data": {"user": {"uniqueId": r["user"], "roomId": r["room_id"], "status": live},
                                            "liveRoom": room}})
        if p.startswith("/passport/web/account/info"):
            name = st.get("tiktok_account")
            if name and self.headers.get("Cookie"):
                return self.send(200, {"data": {"error_code": 0, "user_id": "7000000001", "screen_name": name,
                                                "username": name}, "message": "success"})
            return self.send(200, {"data": {"error_code": 1, "description": "session expired"}, "message": "error"})
        # HLS of live rooms
        if p.startswith("/hls/"):
            parts = p.split("/")  # ["", "hls", platform, room, session, file]
            s = sessions.get((parts[2], parts[3])) if len(parts) == 6 else None
            if s is None or s["id"] != parts[4]:
                return self.send(404, "no such live", "text/plain")
            if parts[5] == "index.m3u8":
                return self.send(200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=320x180\nmedia.m3u8\n",
                                 "application/vnd.apple.mpegurl")
            text, count = media_playlist(st, s)
            if parts[5] == "media.m3u8":
                return self.send(200, text, "application/vnd.apple.mpegurl")
            seq = int(parts[5][:-3]) if parts[5].endswith(".ts") and parts[5][:-3].isdigit() else -1
            if 0 <= seq < count:
                return self.send(200, segment(st, seq), "video/mp2t")
            return self.send(404, "no such segment", "text/plain")
        if p.startswith("/avatar/"):
            return self.send(200, png(p), "image/png")
        # whisper model
        if p == MODEL_PATH:
            return self.send_model(st)
        # licence server: refuses every key
        if p.startswith("/license/"):
            return self.send(403, {"ok": False, "error": st.get("license_error", "unknown_key"),
                                   "message": "Kunci lisensi tidak dikenal (stand-in menolak semua kunci)."})
        # update manifest and APK
        if p == "/update/manifest.json":
            m = {"versionCode": 1, "versionName": "1.0", "notes": ""}
            m.update(st.get("update", {}))
            m.setdefault("url", f"https://{host}/update/elvetec.apk")
            return self.send(200, m)
        if p == "/update/elvetec.apk":
            apk = st.get("update", {}).get("apk_file")
            body = open(apk, "rb").read() if apk else b"PK\3\4" + bytes(8192)
            return self.send(200, body, "application/vnd.android.package-archive")
        self.send(404, {"error": "stand-in: unknown path " + p})

    def send_model(self, st):
        size = int(st.get("model_bytes", MODEL_BYTES))
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(size))
        self.end_headers()
        if self.command == "HEAD":
            return
        zeros = bytes(1 << 20)
        while size > 0:
            n = min(size, len(zeros))
            self.wfile.write(zeros[:n])
            size -= n


def main():
    global args
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="HTTPS stand-in for the hosts elvetec talks to")
    ap.add_argument("--port", type=int, default=443)
    ap.add_argument("--state", default="state.json", help="JSON state file, re-read on every request")
    ap.add_argument("--certs", default=os.path.join(tempfile.gettempdir(), "elvetec-standin-certs"),
                    help="folder with cert.pem/key.pem; made with certs.sh when missing")
    ap.add_argument("--work", default=None, help="folder for the generated video and segments")
    ap.add_argument("--verbose", action="store_true")
    args = ap.parse_args()
    args.work = args.work or tempfile.mkdtemp(prefix="elvetec-standin-")
    os.makedirs(args.work, exist_ok=True)
    cert, key = os.path.join(args.certs, "cert.pem"), os.path.join(args.certs, "key.pem")
    if not (os.path.exists(cert) and os.path.exists(key)):
        subprocess.run(["sh", os.path.join(here, "certs.sh"), args.certs], check=True, stdout=subprocess.DEVNULL)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    srv = Server(("127.0.0.1", args.port), Handler)
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
    threading.Thread(target=source_ts, args=(state(),), daemon=True).start()  # warm up: make the video now
    print(f"standin ready https://127.0.0.1:{args.port} state={os.path.abspath(args.state)}", flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
