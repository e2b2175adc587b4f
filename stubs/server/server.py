# Stand-in for the app's weather and location server, which cannot be had: generated weather and place info from places.json.
"""Small stand-in server (Python 3 standard library only).

Serves, on any path:
  ?request=current|forecast|nowcasting&location=<id>[&provider=..][&station=..]...   weather
  ?request=world&id=<id>|auto  or  ?request=world&lat=..&lon=..                      location info
  ?q=<text>[&limit=N]  (or request=search / a path containing "search")               location search
  /landscape/api/showcase[?version_only=true]                                          landscape showcase
  /landscape/l/<id>  /landscape/l/<id>/thumb.jpg  /landscape/random                   photo landscapes
  POST .../authorize/token?user=..&password=..  GET .../api/v1/capabilities,
  GET .../api/v1/image/tile/<z>/<x>/<y>/<time>Z/<layer id>                             radar API (Bearer token)
Weather is computed from the place's climate, the season and the hour, and is the same
for the same place and time (random values are seeded from place id + hour).
"""
import argparse
import hashlib
import io
import random
import secrets
import struct
import zipfile
import zlib
import json
import math
import os
import sys
import unicodedata
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

try:
    from zoneinfo import ZoneInfo
except ImportError:  # Python < 3.9: fall back to the fixed offsets in places.json
    ZoneInfo = None

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "places.json"), encoding="utf-8") as f:
    DATA = json.load(f)
PLACES = {str(p["id"]): p for p in DATA["places"]}
with open(os.path.join(HERE, "landscapes.json"), encoding="utf-8") as f:
    SHOWCASE = json.load(f)
CONFIG = {"auto_id": str(DATA.get("default_auto_id", DATA["places"][0]["id"])), "base_url": "http://127.0.0.1:8765"}

SEARCH_KEYS = ("q", "query", "text", "term", "string", "search", "prefix", "name")
META_KEYS = {"request", "lang", "language", "limit", "max", "count", "maxrows", "type", "client", "build",
             "cid", "output", "format", "version", "background", "manual", "citem", "no_cache", "detail"}
CURRENT_MAX_AGE, FORECAST_MAX_AGE = 900, 3600


# ---------------------------------------------------------------- helpers

def iso(dt):
    return dt.astimezone(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def now_utc():
    return datetime.now(timezone.utc).replace(microsecond=0)


def floor_to(dt, minutes):
    sec = int(dt.timestamp()) // (minutes * 60) * minutes * 60
    return datetime.fromtimestamp(sec, timezone.utc)


def clamp(x, lo=0.0, hi=1.0):
    return max(lo, min(hi, x))


def val(x, digits=1):
    """A leaf value object; numbers are sent as strings, which every reader of the app accepts."""
    if isinstance(x, str):
        return {"value": x}
    if isinstance(x, int):
        return {"value": str(x)}
    return {"value": f"{x:.{digits}f}"}


def failure(text):
    return {"result": "failure", "error": {"$t": text}}


def fold(s):
    s = unicodedata.normalize("NFKD", s.casefold())
    return "".join(c for c in s if not unicodedata.combining(c))


# ---------------------------------------------------------------- places

def find_place(raw):
    if raw is None:
        return None
    s = raw.strip()
    if s.startswith("gn "):
        s = s[3:]
    if ":" in s:
        s = s.split(":", 1)[1]
    if s == "auto":
        s = CONFIG["auto_id"]
    return PLACES.get(s)


def nearest_place(lat, lon):
    def dist(p):
        la1, la2 = math.radians(lat), math.radians(p["latitude"])
        dla, dlo = la2 - la1, math.radians(p["longitude"] - lon)
        a = math.sin(dla / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin(dlo / 2) ** 2
        return 2 * math.asin(math.sqrt(min(1.0, a)))
    return min(DATA["places"], key=dist)


def parse_offset(s):
    sign = -1 if s.strip().startswith("-") else 1
    h, _, m = s.strip().lstrip("+-").partition(":")
    return sign * (int(h) * 60 + int(m or 0))


def offset_minutes(p, at):
    if ZoneInfo is not None:
        try:
            return int(at.astimezone(ZoneInfo(p["time_zone"])).utcoffset().total_seconds() // 60)
        except Exception:
            pass
    return parse_offset(p["utc_offset"])


def format_offset(minutes):
    sign = "-" if minutes < 0 else ""
    minutes = abs(minutes)
    return f"{sign}{minutes // 60}:{minutes % 60:02d}"


def digest(p, tz):
    return hashlib.md5(json.dumps(p, sort_keys=True).encode("utf-8")).hexdigest() + "_" + tz


def location_node(p, at):
    tz = format_offset(offset_minutes(p, at))
    node = {
        "id": str(p["id"]), "name": p["name"], "path": p["path"],
        "latitude": f"{p['latitude']:.4f}", "longitude": f"{p['longitude']:.4f}",
        "e_time_zone": tz, "season_map": p.get("season_map"), "icao_id": p.get("icao"),
        "e_digest": digest(p, tz), "feature_code": p.get("feature_code"),
        "country_code": p.get("country"), "country_name": p.get("country_name"),
        "region_name": p.get("region"), "time_zone_id": p.get("time_zone"),
        "elevation": str(p.get("elevation", 0)),
    }
    # The photo landscapes near the place (landscapes.json "near"), as {"landscapes": {"l": [...]}}.
    nearby = [{"id": str(l["id"]), "name": l["name"], "geoname_id": str(l["place"]), "v": l.get("version", 1),
               "views": l.get("views", [])}
              for g in SHOWCASE["groups"] for l in g["landscapes"] if p["id"] in l.get("near", [])]
    if nearby:
        node["landscapes"] = {"l": nearby}
    # A JSON null would be read by the app as the text "null", so absent values are left out.
    return {k: v for k, v in node.items() if v is not None}


def search(text, limit):
    q = fold(text).strip()
    if not q:
        return []
    hits = []
    for p in DATA["places"]:
        name = fold(p["name"])
        if name.startswith(q):
            rank = 0
        elif any(w.startswith(q) for w in name.replace("-", " ").split()):
            rank = 1
        else:
            continue
        hits.append((rank, p["name"], p))
    hits.sort(key=lambda h: (h[0], h[1]))
    out = []
    for _, _, p in hits[:limit]:
        parts = [p["name"]] + [x for x in (p.get("region"), p.get("country_name")) if x and x != p["name"]]
        out.append({"geoname_id": str(p["id"]), "value": ", ".join(parts),
                    "feature_code": p.get("feature_code", "PPL"), "country_code": p.get("country", ""),
                    "latitude": f"{p['latitude']:.4f}", "longitude": f"{p['longitude']:.4f}"})
    return out


# ---------------------------------------------------------------- weather model

def rnd(pid, channel, knot):
    """Uniform 0..1 from place id, channel name and an hour number (hours since 1970, UTC)."""
    h = hashlib.sha256(f"{pid}:{channel}:{knot}".encode()).digest()
    return int.from_bytes(h[:8], "big") / 2.0 ** 64


def smooth(pid, channel, hours, step):
    """Noise that changes smoothly in time: random knots every `step` hours, eased in between."""
    k = math.floor(hours / step)
    f = hours / step - k
    a, b = rnd(pid, channel, k * step), rnd(pid, channel, (k + 1) * step)
    return a + (b - a) * (1 - math.cos(math.pi * f)) / 2


def climate(p):
    c = dict(p.get("climate") or {})
    alat = abs(p["latitude"])
    c.setdefault("t_mean", 27.0 - 0.6 * max(0.0, alat - 15.0) - 0.0065 * p.get("elevation", 0))
    c.setdefault("t_amp", min(15.0, 1.0 + 0.25 * alat))
    c.setdefault("dtr", 8.0)
    c.setdefault("wet", 0.5)
    c.setdefault("wind", 4.0)
    return c


CLOUD_NAMES = [(0.12, "clear", "Clear"), (0.35, "fair", "Fair"), (0.6, "partlyCloudy", "Partly Cloudy"),
               (0.85, "mostlyCloudy", "Mostly Cloudy"), (9.0, "overcast", "Overcast")]


def intensity_of(rate):
    return "light" if rate <= 1.0 else ("regular" if rate <= 4.0 else "heavy")


def moment(p, dt):
    """Weather of place p at UTC time dt, as the app's MomentWeather JSON."""
    pid, cl, lat = p["id"], climate(p), p["latitude"]
    hours = dt.timestamp() / 3600.0
    doy = dt.timetuple().tm_yday + dt.hour / 24.0
    season = math.cos(2 * math.pi * (doy - (200 if lat >= 0 else 17)) / 365.25)  # +1 mid-summer
    solar_h = (dt.hour + dt.minute / 60.0 + p["longitude"] / 15.0) % 24
    diurnal = math.cos(2 * math.pi * (solar_h - 15.0) / 24)  # +1 at 15h, -1 at 3h local sun time

    c = clamp(cl["wet"] + 1.9 * (0.65 * smooth(pid, "cloud", hours, 12) + 0.35 * smooth(pid, "cloud3", hours, 3) - 0.5))
    noise = 7.0 * (smooth(pid, "temp", hours, 24) - 0.5)
    if "front" in cl:  # no day-to-day noise; from the place's next midnight after now on, "front" degrees warmer
        local = timedelta(minutes=offset_minutes(p, dt))
        noise = cl["front"] if (dt + local).date() > (now_utc() + local).date() else 0.0
    t = cl["t_mean"] + cl["t_amp"] * season + cl["dtr"] / 2 * (1 - 0.5 * c) * diurnal + noise
    n_rain = smooth(pid, "rain", hours, 3)
    strength = (c - 0.7) / 0.3 * n_rain * (0.6 + cl["wet"]) if c > 0.7 else 0.0
    rate = round(max(0.0, (strength - 0.3) * 7.0), 1)
    thunder = rate >= 2.5 and t >= 18 and n_rain > 0.75
    wind = cl["wind"] * (0.25 + 1.5 * smooth(pid, "wind", hours, 6)) * (1 + 0.15 * diurnal)
    gust = wind * (1.35 + 0.3 * rnd(pid, "gust", math.floor(hours))) + (4.0 if thunder else 0.0)
    alat = abs(lat)
    prevailing = 260 if 30 <= alat <= 66 else (90 if alat < 30 else 200)
    direction = int(prevailing + 240 * (smooth(pid, "dir", hours, 12) - 0.5)) % 360
    hum = clamp(0.45 + 0.35 * cl["wet"] + 0.15 * c - 0.12 * diurnal + (0.12 if rate > 0 else 0.0), 0.12, 1.0)
    fog = rate == 0 and hum >= 0.95 and wind < 2.5
    sea = 1013.0 + 24.0 * (smooth(pid, "press", hours, 24) - 0.5) - 10.0 * (c - 0.5)
    station = sea * math.exp(-p.get("elevation", 0) / 8434.0)
    decl = math.radians(23.44) * math.sin(2 * math.pi * (284 + doy) / 365.0)
    la = math.radians(lat)
    sin_el = math.sin(la) * math.sin(decl) + math.cos(la) * math.cos(decl) * math.cos(math.radians(15 * (solar_h - 12)))
    uv = int(round(12.0 * max(0.0, sin_el) ** 1.5 * (1 - 0.7 * c * c)))

    cloud_id, cloud_text = next((n, d) for lim, n, d in CLOUD_NAMES if c < lim)
    precip = {"mode": "no", "probability": f"{clamp((c - 0.45) / 0.55 * (0.4 + 0.6 * n_rain)):.2f}"}
    if rate > 0:
        mode = "snow" if t <= 0.5 else "rain"
        intensity = intensity_of(rate)
        precip = {"mode": mode, "intensity": intensity, "rate": f"{rate:.1f}",
                  "probability": f"{max(0.5, float(precip['probability'])):.2f}"}
        prefix = {"light": "Light ", "regular": "", "heavy": "Heavy "}[intensity]
        description = prefix + ("Rain And Thunder" if thunder else mode.capitalize())
        if thunder:
            cloud_id = "overcast"
        visibility = (5000 if mode == "snow" else 12000) / (1 + rate)
    elif fog:
        description, visibility = "Fog", 300 + 700 * n_rain
    else:
        description, visibility = cloud_text, 30000 * (1 - 0.5 * c) + 10000 * rnd(pid, "vis", math.floor(hours))
    sky = {"clouds": val(cloud_id), "description": val(description),
           "precipitation": precip, "thunderstorm": val("yes" if thunder else "no")}
    wind_json = {"speed": val(wind), "gusts": val(gust), "direction": val(direction)}
    if wind < 0.5:
        wind_json["speed"]["calm"] = True
    return {
        "temperature": val(t), "humidity": val(hum, 2), "sky": sky,
        "wind": wind_json,
        "pressure": {"value": f"{station:.1f}", "valueSea": f"{sea:.1f}"},
        "visibility": val(int(visibility)), "ultraVioletIndex": val(uv),
    }


def intervals(p, start, steps):
    """steps: list of interval lengths in minutes; each interval's weather is taken at its middle."""
    out, t = [], start
    for minutes in steps:
        end = t + timedelta(minutes=minutes)
        item = {"start": iso(t), "finish": iso(end)}
        item.update(moment(p, t + (end - t) / 2))
        out.append(item)
        t = end
    return {"finish": iso(t), "interval": out}


def weather_reply(p, q, now):
    req = q.get("request", "").lower()
    link = {"url": CONFIG["base_url"] + "/", "text": "Stand-in weather server"}
    tz = format_offset(offset_minutes(p, now))
    reply = {"location": {"id": str(p["id"]), "digest": val(digest(p, tz))}, "serverTime": iso(now)}
    if req == "forecast":
        provider = q.get("provider") or "yrno"
        issued = floor_to(now, 60)
        weather = {"provider": {"id": provider}, "updateTime": val(iso(issued)), "link": link,
                   "format": "intervals", "intervals": intervals(p, issued, [60] * 48 + [180] * 40)}
        reply["httpHeaders"] = {"maxAge": str(FORECAST_MAX_AGE)}
    else:
        default = "foreca-nowcasting" if req == "nowcasting" else ("metar" if p.get("icao") else "yrno")
        provider = q.get("provider") or default
        observed = floor_to(now, 30)
        weather = moment(p, observed)
        weather.update({"provider": {"id": provider}, "updateTime": val(iso(observed)), "link": link})
        station_id = q.get("station") or q.get("icao") or (p.get("icao") if provider == "metar" else None)
        if station_id:
            weather["station"] = {"id": station_id, "name": f"{p['name']} ({station_id})",
                                  "latitude": f"{p['latitude']:.4f}", "longitude": f"{p['longitude']:.4f}"}
        if req == "nowcasting" or provider in ("foreca", "foreca-nowcasting"):
            reply["nowcasting"] = {"intervals": intervals(p, floor_to(now, 15), [15] * 8)}
        reply["httpHeaders"] = {"maxAge": str(CURRENT_MAX_AGE)}
    reply["weather"] = weather
    return reply


# ---------------------------------------------------------------- radar API

TOKENS = {}  # access token -> expiry (seconds since 1970)
TOKEN_LIFETIME = 3600
RADAR_LAYERS = (5, 10, 20, 21)  # EU, North America, Japan, Australia: observed, no future slots
PALETTES = {"rain": [0x00E182, 0x00C855, 0x00A541, 0x008737, 0x006E32, 0x005F28, 0xFFEB00, 0xF56400, 0xEB008C, 0x7C007C],
            "sleet": [0xFFC8DE, 0x8C0A69], "snow": [0x3CF0FA, 0x050055]}


def radar_capabilities(now):
    """Time slots around now per layer: the radar layers every 15 minutes for the last 3 hours up to the
    current one, layer 22 every 15 minutes from 3 hours ago to 6 hours ahead then hourly to 48 hours,
    layer 1 hourly from 3 hours ago to 48 hours ahead (its slots carry no zone suffix)."""
    now15, now60 = floor_to(now, 15), floor_to(now, 60)
    radar = [now15 - timedelta(minutes=15 * i) for i in range(12, -1, -1)]
    precip15 = [now15 + timedelta(minutes=15 * i) for i in range(-12, 25)]
    precip15 += [precip15[-1] + timedelta(hours=h) for h in range(1, 43)]
    hourly = [now60 + timedelta(hours=h) for h in range(-3, 49)]
    images = [{"id": layer, "times": {"available": [iso(t) for t in radar], "current": len(radar) - 1},
               "extent": {"minZoom": 3, "maxZoom": 10}} for layer in RADAR_LAYERS]
    images.append({"id": 22, "times": {"available": [iso(t) for t in precip15], "current": 12},
                   "extent": {"minZoom": 2, "maxZoom": 8}})
    images.append({"id": 1, "times": {"available": [iso(t)[:-1] for t in hourly], "current": 3},
                   "extent": {"minZoom": 2, "maxZoom": 8}})
    return {"images": images}


def png(width, height, rows):
    """An RGBA PNG from rows of width * 4 bytes."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\x00" + row for row in rows)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def radar_tile(z, x, y, dt, grid=32, size=256):
    """The precipitation of tile x, y at zoom z and time dt: on a grid of cells, the rate of the nearest
    place's weather at that time, shaped by showers that drift east with time; coloured like the
    radar's legend (rain, sleet, snow from light to heavy), transparent where it is dry."""
    n, hours, weather, rows = 2 ** z, dt.timestamp() / 3600.0, {}, []
    cell = size // grid
    for j in range(grid):
        lat = math.degrees(math.atan(math.sinh(math.pi * (1 - 2 * (y + (j + 0.5) / grid) / n))))
        row = []
        for i in range(grid):
            lon = (x + (i + 0.5) / grid) / n * 360.0 - 180.0
            p = nearest_place(lat, lon)
            if p["id"] not in weather:
                w = moment(p, dt)
                precip = w["sky"]["precipitation"]
                rate = float(precip.get("rate", 0.0)) + 3.0 * max(0.0, float(precip["probability"]) - 0.5)
                weather[p["id"]] = (precip["mode"] if precip["mode"] != "no" else "rain", rate, w["temperature"]["value"])
            mode, rate, t = weather[p["id"]]
            shower = (math.sin(math.radians(lat) * 9 + hours * 0.7) * math.cos(math.radians(lon) * 9 - hours)) + 0.2
            value = rate * max(0.0, shower)
            if value < 0.1:
                row.append(b"\x00\x00\x00\x00" * cell)
                continue
            if mode == "snow" and float(t) > -1.0:
                mode = "sleet"
            palette = PALETTES[mode]
            color = palette[min(len(palette) - 1, int(value / 4.0 * len(palette)))]
            row.append(struct.pack(">I", color)[1:] + b"\xff")
            row[-1] *= cell
        line = b"".join(row)
        rows += [line] * cell
    return png(size, size, rows)


def radar(method, path, query, headers):
    """The radar API as (status, content type, body), or None when the path is not one of its."""
    q = {k: v[-1] for k, v in parse_qs(query, keep_blank_values=True).items()}
    now = now_utc()
    if path.endswith("/authorize/token"):
        if method != "POST" or not q.get("user") or not q.get("password"):
            return 401, "application/json", json.dumps({"error": "user and password required"}).encode()
        token = secrets.token_hex(16)
        TOKENS[token] = now.timestamp() + TOKEN_LIFETIME
        return 200, "application/json", json.dumps({"accessToken": token, "expiresIn": TOKEN_LIFETIME}).encode()
    is_caps, is_tile = path.endswith("/api/v1/capabilities"), "/api/v1/image/tile/" in path
    if not (is_caps or is_tile):
        return None
    auth = headers.get("Authorization") or ""
    if TOKENS.get(auth[len("Bearer "):], 0) < now.timestamp():
        return 401, "application/json", json.dumps({"error": "invalid or expired token"}).encode()
    if is_caps:
        return 200, "application/json", json.dumps(radar_capabilities(now)).encode()
    parts = path.split("/api/v1/image/tile/", 1)[1].split("/")
    try:
        z, x, y = int(parts[0]), int(parts[1]), int(parts[2])
        dt = datetime.strptime(parts[3], "%Y-%m-%dT%H:%M:%SZ").replace(tzinfo=timezone.utc)
        int(parts[4])
    except (ValueError, IndexError):
        return 400, "text/plain", b"Invalid date format or tile address: " + path.encode()
    if not (0 <= x < 2 ** z and 0 <= y < 2 ** z):
        return 400, "text/plain", b"tile outside the map"
    return 200, "image/png", radar_tile(z, x, y, dt)


def landscape_files(path):
    """A photo landscape of landscapes.json as (status, content type, body): /landscape/l/<id> its
    landscape file (a zip of its manifest, landscape.ywlj, and its photo, photo.jpg), .../thumb.jpg its
    thumbnail; /landscape/random the id of one of them. The photo is one colour, from the id, and a
    PNG (Android's BitmapFactory reads it whatever its name). None when the path is not one of these."""
    items = {str(l["id"]): l for g in SHOWCASE["groups"] for l in g["landscapes"]}
    if path.rstrip("/").endswith("/landscape/random"):
        return 200, "application/json", json.dumps({"id": random.choice(sorted(items))}).encode()
    parts = path.rstrip("/").split("/landscape/l/", 1)
    if len(parts) < 2:
        return None
    short_id, _, file = parts[1].partition("/")
    item = items.get(short_id)
    if item is None or file not in ("", "thumb.jpg"):
        return 404, "text/plain", b"no landscape " + parts[1].encode()
    color = hashlib.md5(short_id.encode()).digest()[:3] + b"\xff"
    width, height = (64, 40) if file else (320, 200)
    photo = png(width, height, [color * width] * height)
    if file:
        return 200, "image/jpeg", photo
    manifest = {"type": "picture", "name": item["name"], "version": item.get("version", 1), "formatVersion": 2,
                "photoAuthor": "Stand-in server", "views": [{"id": v} for v in item.get("views", [])]}
    data = io.BytesIO()
    with zipfile.ZipFile(data, "w") as z:
        z.writestr("landscape.ywlj", json.dumps(manifest))
        z.writestr("photo.jpg", photo)
    return 200, "application/zip", data.getvalue()


# ---------------------------------------------------------------- HTTP

def showcase(q):
    """The landscape showcase from landscapes.json; with version_only=true only its version and size."""
    groups = SHOWCASE["groups"]
    reply = {"versionTimestamp": SHOWCASE["versionTimestamp"], "totalGroupCount": len(groups)}
    if q.get("version_only", "").lower() != "true":
        reply["groups"] = groups
    return reply


def handle(path, query):
    q = {k.lower(): v[-1] for k, v in parse_qs(query, keep_blank_values=True).items()}
    if path.rstrip("/").endswith("/api/showcase"):
        return showcase(q)
    req = q.get("request", "").lower()
    now = now_utc()
    if req in ("current", "forecast", "nowcasting"):
        p = find_place(q.get("location"))
        if p is None:
            return failure(f"unknown location id: {q.get('location')}")
        return weather_reply(p, q, now)
    text = next((q[k] for k in SEARCH_KEYS if k in q), None)
    is_search = req == "search" or "search" in path.lower() or "search" in q.values()
    if text is not None or (is_search and "id" not in q and "lat" not in q):
        if text is None:  # last resort: the first value that is not a known meta parameter
            text = next((v for k, v in q.items() if k not in META_KEYS and v and v != "search"), "")
            if not text and "/search/" in path:
                text = path.rsplit("/", 1)[-1]
        limit = q.get("limit") or q.get("max") or q.get("count") or q.get("maxrows") or "30"
        return search(text, int(limit) if limit.isdigit() else 30)
    if "id" in q:
        p = find_place(q["id"])
        if p is None:
            return failure(f"unknown location id: {q['id']}")
        return {"l": location_node(p, now)}
    if "lat" in q and "lon" in q:
        try:
            lat, lon = float(q["lat"]), float(q["lon"])
        except ValueError:
            return failure("bad lat/lon")
        return {"l": location_node(nearest_place(lat, lon), now)}
    return failure("unknown request; expected request=current|forecast|world or a search text")


class Handler(BaseHTTPRequestHandler):
    server_version = "StandInWeather/1.0"

    def binary_reply(self, method):
        url = urlsplit(self.path)
        reply = radar(method, url.path, url.query, self.headers) or landscape_files(url.path)
        if reply is None:
            return False
        status, content_type, data = reply
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        return True

    def do_POST(self):
        if not self.binary_reply("POST"):
            self.send_error(404)

    def do_GET(self):
        if self.binary_reply("GET"):
            return
        url = urlsplit(self.path)
        try:
            body = handle(url.path, url.query)
        except Exception as e:  # keep serving; the app sees the server-side error form
            body = failure(f"stand-in server error: {e!r}")
        max_age = 0
        if isinstance(body, dict) and "httpHeaders" in body:
            max_age = int(body["httpHeaders"]["maxAge"])
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(200)  # the app reads error bodies only from successful responses
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", f"max-age={max_age}" if max_age else "no-cache")
        self.end_headers()
        self.wfile.write(data)


def main():
    ap = argparse.ArgumentParser(description="Stand-in weather and location server for the app.")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--auto-id", help="place id answered for id=auto (IP location); default from places.json")
    args = ap.parse_args()
    if args.auto_id:
        if find_place(args.auto_id) is None:
            sys.exit(f"--auto-id {args.auto_id}: not in places.json")
        CONFIG["auto_id"] = str(find_place(args.auto_id)["id"])
    CONFIG["base_url"] = f"http://127.0.0.1:{args.port}"
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"stand-in weather server on {CONFIG['base_url']} ({len(PLACES)} places)", file=sys.stderr)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
