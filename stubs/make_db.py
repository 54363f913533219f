#!/usr/bin/env python3
"""Makes the premade assets from the stand-in data set in stubs/data.

src/main/assets/textc.jet and textc_v2.jet: SQLite files with the schema DataHelper.onCreate
creates, holding the routes, stops and directions the NextBus feed serves on the premade date
(the first date of deltas.txt), filled as the app's parser and DataHelper's inserts fill them.
src/main/assets/subway_stations.json: the subway stations and their platform codes.
Run from the project's root: python3 stubs/make_db.py
"""
import json
import os
import sqlite3

DATA = os.path.join("stubs", "data")
ASSETS = os.path.join("src", "main", "assets")

# DataHelper.OpenHelper.onCreate, verbatim.
SCHEMA = [
    "CREATE TABLE stops (stop_id VARCHAR(25) UNIQUE, name TEXT, code TEXT)",
    "CREATE TABLE routes (tag VARCHAR(25) UNIQUE, title VARCHAR(100),  lat1 VARCHAR(40), lon1 VARCHAR(40),  lat2 VARCHAR(40), lon2 VARCHAR(40) )",
    "CREATE TABLE stopss (tag VARCHAR(50), title VARCHAR(140) , lat VARCHAR(40),lon VARCHAR(40), stopId VARCHAR(50), code VARCHAR(10),direction VARCHAR(25), stop_tag VARCHAR(50), directionDetailed VARCHAR(120)  )",
    "CREATE TABLE favourites (stopId VARCHAR(25), customName VARCHAR(50), stop_tag VARCHAR(50), usesPreciseStopCode VARCHAR(50), dirDetailedNet VARCHAR(150), UNIQUE(stopId, stop_tag, dirDetailedNet) )",
    "CREATE TABLE directions (tag VARCHAR(25), title VARCHAR(100), name VARCHAR(100), stops TEXT, routeTag VARCHAR(50), useForUI VARCHAR(6))",
    "CREATE TABLE version (versionNumber VARCHAR(5), id VARCHAR(10))",
]


def rows(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return [line.rstrip("\n").split("|") for line in f if line.strip() and not line.startswith("#")]


def served(tag, day, deltas):
    """As the stand-in feed: from a route's ADD date on, up to the day before its DELETE date."""
    for date, op, dtag, _, _ in deltas:
        if dtag == tag and (op == "ADD" and int(date) > day or op == "DELETE" and int(date) <= day):
            return False
    return True


def make_db(path, day):
    deltas = rows("deltas.txt")
    dirs = {(r[0], int(r[1])): r[2:] for r in rows("directions.txt")}
    stops = {}
    for r in rows("stops.txt"):
        if len(r) < 8 or not r[7] or int(r[7]) <= day:
            stops.setdefault((r[0], int(r[1])), []).append(r[2:7])
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    for sql in SCHEMA:
        db.execute(sql)
    db.execute("CREATE TABLE android_metadata (locale TEXT)")
    db.execute("INSERT INTO android_metadata VALUES (?)", ("en_US",))
    for tag, title, *_ in rows("routes.txt"):
        if not served(tag, day, deltas):
            continue
        # The feed's <stop> list: each stop once, direction 0 first; a stop takes the short and
        # long name of the (last) direction listing it.
        route_stops = {}
        for d in (0, 1):
            for s in stops[(tag, d)]:
                route_stops.setdefault(s[0], s)
        named = {s[0]: dirs[(tag, d)] for d in (0, 1) for s in stops[(tag, d)]}
        lats = [s[3] for s in route_stops.values()]
        lons = [s[4] for s in route_stops.values()]
        db.execute("INSERT INTO routes (tag, title, lat1, lon1, lat2, lon2) VALUES (?, ?, ?, ?, ?, ?)",
                   (tag, title, max(lats, key=float), max(lons, key=float), min(lats, key=float), min(lons, key=float)))
        for stag, stop_id, stitle, lat, lon in route_stops.values():
            db.execute("INSERT INTO stopss (tag, title, lat, lon, stopId, code, direction, stop_tag, directionDetailed) "
                       "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                       (stag, stitle, lat, lon, stop_id, "", named[stag][1], tag, named[stag][2]))
        for d in (0, 1):
            dtag, name, long_title = dirs[(tag, d)]
            db.execute("INSERT INTO directions (tag, title, name, stops, routeTag, useForUI) VALUES (?, ?, ?, ?, ?, ?)",
                       (dtag, name, long_title, ",".join(s[0] for s in stops[(tag, d)]), tag, "true"))
    db.execute("INSERT INTO version (versionNumber, id) VALUES (?, ?)", ("161", "master"))
    db.execute("PRAGMA user_version = 2")
    db.commit()
    db.close()


def make_stations(path):
    subway = rows("subway.txt")
    out = []
    for r in subway:
        if r[0] != "station":
            continue
        name = r[1]
        stations_stops = [{"direction": int(p[3]), "stopName": "%s - %s Platform" % (name, p[6]), "code": p[5], "line": p[2]}
                          for p in subway if p[0] == "platform" and p[1] == name]
        out.append({"name": name, "id": r[2], "tag": r[3], "altTag": None, "stops": stations_stops})
    with open(path, "w", encoding="utf-8") as f:
        f.write("[\n" + ",\n".join(json.dumps(station) for station in out) + "\n]\n")


if __name__ == "__main__":
    premade_day = int(rows("deltas.txt")[0][0])
    os.makedirs(ASSETS, exist_ok=True)
    for name in ("textc.jet", "textc_v2.jet"):
        make_db(os.path.join(ASSETS, name), premade_day)
    make_stations(os.path.join(ASSETS, "subway_stations.json"))
