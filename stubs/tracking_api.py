#!/usr/bin/env python3
"""Stand-in (stub) for the remote fleet-tracking web API and the mail injector.

The real servers cannot be reached here. This is a small working replacement, written
from what the classes in src/main/java/logic/ send and read: it keeps its state in
memory, loaded from a JSON data file, and computes every answer from that state and
the request. Python 3 standard library only.

    python3 stubs/tracking_api.py --port 8080 --data stubs/data.json
"""
import argparse
import json
import math
import re
import secrets
import sys
import threading
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

JSON_PARAMS = {"user", "zone", "rule", "sensor", "route", "checkpoints", "time_filter", "plugin",
               "trackers", "employees", "events", "tag_ids", "zone_ids", "checkpoint_ids",
               "filters", "entity_types"}
TIME = "%Y-%m-%d %H:%M:%S"
LOCK = threading.Lock()


class Refusal(Exception):
    def __init__(self, code, error):
        super().__init__(error)
        self.code = code
        self.error = error


def bad(error):
    return Refusal(400, error)


class State:
    def __init__(self, data):
        self.d = data
        self.sessions = {}          # hash -> {"kind": "user"|"panel", "subuser": id|None}
        self.audit = []
        self.outbox = []
        self.queues = {}            # device_id -> [commands]
        self.reports = {}

    def next_id(self, items):
        return max([i["id"] for i in items] + [0]) + 1


class Request:
    """One call: its path, its parameters and the session behind its hash."""

    def __init__(self, state, path, params):
        self.s = state
        self.d = state.d
        self.path = path
        self.params = params
        self.session = None

    # --- parameters ---
    def raw(self, name, required=True):
        v = self.params.get(name)
        if v is None or (isinstance(v, str) and v.strip() == ""):
            if required:
                raise bad("missing parameter " + name)
            return None
        return v

    def text(self, name, required=True):
        v = self.raw(name, required)
        return None if v is None else str(v).strip()

    def num(self, name, required=True):
        v = self.raw(name, required)
        if v is None:
            return None
        try:
            return int(str(v).strip())
        except ValueError:
            raise bad("malformed parameter " + name)

    def js(self, name, required=True):
        v = self.raw(name, required)
        if isinstance(v, str):
            try:
                v = json.loads(v)
            except ValueError:
                raise bad("malformed parameter " + name)
        return v

    def ids(self, name, required=True):
        v = self.raw(name, required)
        if v is None:
            return None
        if isinstance(v, str):
            try:
                v = json.loads(v)
            except ValueError:
                v = [x for x in v.strip("[] ").split(",") if x.strip()]
        if not isinstance(v, list):
            v = [v]
        try:
            return [int(str(x).strip()) for x in v]
        except ValueError:
            raise bad("malformed parameter " + name)

    def when(self, name, required=True):
        v = self.text(name, required)
        return None if v is None else parse_time(v, name)

    def flag(self, name):
        v = self.params.get(name)
        return v is True or str(v).strip().lower() == "true"

    # --- lookups ---
    def find(self, items, ident, what):
        for item in items:
            if item["id"] == ident:
                return item
        raise bad("unknown " + what + " " + str(ident))

    def trackers(self):
        sub = self.session and self.session.get("subuser")
        if sub is None:
            return self.d["trackers"]
        bound = self.find(self.d["subusers"], sub, "subuser")["trackers"]
        return [t for t in self.d["trackers"] if t["id"] in bound]

    def tracker(self, ident):
        return self.find(self.trackers(), ident, "tracker")

    def audit(self, *ids):
        self.s.audit.append({"time": datetime.now().strftime(TIME), "action": self.path,
                             "ids": list(ids)})


def parse_time(value, name="time"):
    for fmt in (TIME, "%Y-%m-%d"):
        try:
            return datetime.strptime(value.strip(), fmt)
        except ValueError:
            pass
    raise bad("malformed parameter " + name)


def in_window(time, start, end):
    t = parse_time(time)
    return (start is None or t >= start) and (end is None or t <= end)


def public(user):
    return {k: v for k, v in user.items() if k != "password"}


def haversine(a, b):
    la1, lo1, la2, lo2 = map(math.radians, (a["lat"], a["lng"], b["lat"], b["lng"]))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 2 * 6371.0 * math.asin(math.sqrt(h))


# ------------------------------------------------------------------ sessions and users

def user_auth(r):
    login, password = r.text("login"), r.text("password")
    acc = r.d["account"]
    if acc["login"] == login and acc["password"] == password:
        sub = None
    else:
        match = [u for u in r.d["subusers"] if u["login"] == login and u["password"] == password]
        if not match:
            raise Refusal(403, "wrong login or password")
        sub = match[0]["id"]
    h = secrets.token_hex(16)
    r.s.sessions[h] = {"kind": "user", "subuser": sub}
    return {"hash": h}


def panel_auth(r):
    pair = {"login": r.text("login"), "password": r.text("password")}
    if pair not in r.d["panel_logins"]:
        raise Refusal(403, "wrong login or password")
    h = secrets.token_hex(16)
    r.s.sessions[h] = {"kind": "panel", "subuser": None}
    return {"hash": h}


def get_info(r):
    sub = r.session["subuser"]
    user = r.d["account"] if sub is None else r.find(r.d["subusers"], sub, "subuser")
    return {"value": public(user)}


def audit_log(r):
    start, end = r.when("from"), r.when("to")
    entries = [e for e in r.s.audit if in_window(e["time"], start, end)]
    offset = r.num("offset", False) or 0
    limit = r.num("limit", False)
    page = entries[offset:] if limit is None else entries[offset:offset + limit]
    return {"list": page, "count": len(entries)}


def subuser_list(r):
    return {"list": [public(u) for u in r.d["subusers"]]}


def subuser_register(r):
    user = r.js("user")
    if not isinstance(user, dict) or not user.get("login"):
        raise bad("malformed parameter user")
    logins = [r.d["account"]["login"]] + [u["login"] for u in r.d["subusers"]]
    if user["login"] in logins:
        raise bad("login already taken")
    r.find(r.d["security_groups"], user.get("security_group_id"), "security_group")
    user = dict(user, id=r.s.next_id(r.d["subusers"]), password=r.text("password"), trackers=[])
    r.d["subusers"].append(user)
    r.audit(user["id"])
    return {"id": user["id"]}


def subuser_update(r):
    user = r.js("user")
    if not isinstance(user, dict):
        raise bad("malformed parameter user")
    target = r.find(r.d["subusers"], user.get("id"), "subuser")
    if "security_group_id" in user:
        r.find(r.d["security_groups"], user["security_group_id"], "security_group")
    target.update({k: v for k, v in user.items() if k not in ("id", "trackers")})
    r.audit(target["id"])
    return {}


def subuser_delete(r):
    target = r.find(r.d["subusers"], r.num("subuser_id"), "subuser")
    r.d["subusers"].remove(target)
    r.audit(target["id"])
    return {}


def subuser_trackers(r):
    sub = r.find(r.d["subusers"], r.num("subuser_id"), "subuser")
    return {"list": [t for t in r.d["trackers"] if t["id"] in sub["trackers"]]}


def subuser_bind(r, bind):
    sub = r.find(r.d["subusers"], r.num("subuser_id"), "subuser")
    ids = r.ids("trackers")
    for i in ids:
        r.tracker(i)
    if bind:
        sub["trackers"] += [i for i in ids if i not in sub["trackers"]]
    else:
        sub["trackers"] = [i for i in sub["trackers"] if i not in ids]
    r.audit(sub["id"], *ids)
    return {}


# ------------------------------------------------------------------ trackers, vehicles, tags

def tracker_register(r):
    device = r.text("device_id")
    if any(t["source"]["device_id"] == device for t in r.d["trackers"]):
        raise bad("device_id already in use")
    group = r.num("group_id", False) or 0
    if group:
        r.find(r.d["groups"], group, "group")
    tracker = {"id": r.s.next_id(r.d["trackers"]), "label": r.text("label"), "group_id": group,
               "clone": False,
               "source": {"id": r.s.next_id([t["source"] for t in r.d["trackers"]]),
                          "device_id": device, "model": r.text("model", False),
                          "phone": r.text("phone", False)}}
    r.d["trackers"].append(tracker)
    r.audit(tracker["id"])
    return {"value": tracker}


def vehicles(r):
    visible = [t["id"] for t in r.trackers()]
    return [v for v in r.d["vehicles"] if v["tracker_id"] in visible]


def service_tasks(r):
    visible = [v["id"] for v in vehicles(r)]
    return {"list": [s for s in r.d["service_tasks"] if s["vehicle_id"] in visible]}


def tag_search(r):
    tags = set(r.ids("tag_ids"))
    kinds = r.js("entity_types", False) or ["vehicle", "zone", "place"]
    source = {"vehicle": vehicles(r), "zone": r.d["zones"], "place": r.d["places"]}
    value = {}
    for kind in kinds:
        if kind not in source:
            raise bad("unknown entity type " + str(kind))
        value[kind] = [zone_out(i) if kind == "zone" else i
                       for i in source[kind] if tags & set(i.get("tags", []))]
    return {"value": value}


def group_assign(r):
    group = r.num("id")
    if group:
        r.find(r.d["groups"], group, "group")
    ids = r.ids("trackers")
    for i in ids:
        r.tracker(i)["group_id"] = group
    r.audit(group, *ids)
    return {}


def group_update(r):
    group = r.find(r.d["groups"], r.num("id"), "group")
    group["title"] = r.text("title")
    group["color"] = r.text("color", False) or group.get("color")
    r.audit(group["id"])
    return {}


def employee_assign(r):
    tracker = r.tracker(r.num("tracker_id"))["id"]
    employee = r.find(r.d["employees"], r.num("new_employee_id"), "employee")
    for e in r.d["employees"]:
        if e["tracker_id"] == tracker:
            e["tracker_id"] = None
    employee["tracker_id"] = tracker
    r.audit(tracker, employee["id"])
    return {}


def queue_command(r, device):
    command = r.text("command")
    queue = r.s.queues.setdefault(device, [])
    queue.append({"command": command, "type": r.text("type", False)})
    return {"value": queue}


def panel_command(r):
    device = r.text("device_id")
    if not any(t["source"]["device_id"] == device for t in r.d["trackers"]):
        raise bad("unknown device " + device)
    return queue_command(r, device)


def tracker_command(r):
    tracker = r.tracker(r.num("tracker_id"))
    result = queue_command(r, tracker["source"]["device_id"])
    r.audit(tracker["id"])
    return result


# ------------------------------------------------------------------ zones and places

def zone_out(zone):
    return {k: v for k, v in zone.items() if k != "points"}


def zone_points(r):
    zone = r.find(r.d["zones"], r.num("zone_id"), "zone")
    return {"list": zone.get("points", [])}


def zone_create(r):
    zone = r.js("zone")
    if not isinstance(zone, dict) or zone.get("type") not in ("circle", "polygon") or not zone.get("label"):
        raise bad("malformed parameter zone")
    if zone["type"] == "circle" and not (isinstance(zone.get("center"), dict)
                                         and isinstance(zone.get("radius"), (int, float))):
        raise bad("a circle needs center and radius")
    zone = dict(zone, id=r.s.next_id(r.d["zones"]))
    r.d["zones"].append(zone)
    r.audit(zone["id"])
    return {"id": zone["id"]}


def zone_delete(r):
    ids = r.ids("zone_ids")
    zones = [r.find(r.d["zones"], i, "zone") for i in ids]
    for z in zones:
        r.d["zones"].remove(z)
    r.audit(*ids)
    return {}


def place_save(r, create):
    place = r.js("place")
    if not isinstance(place, dict) or not place.get("label"):
        raise bad("malformed parameter place")
    if create:
        place = dict(place, id=r.s.next_id(r.d["places"]))
        r.d["places"].append(place)
    else:
        r.find(r.d["places"], place.get("id"), "place").update(place)
    r.audit(place["id"])
    return {"id": place["id"]}


def place_delete(r):
    place = r.find(r.d["places"], r.num("place_id"), "place")
    r.d["places"].remove(place)
    r.audit(place["id"])
    return {}


# ------------------------------------------------------------------ GPS points, tracks, events

def points_of(r, tracker, start=None, end=None):
    pts = [p for p in r.d["points"] if p["tracker_id"] == tracker and in_window(p["time"], start, end)]
    return sorted(pts, key=lambda p: p["time"])


def window_points(r):
    tracker = r.tracker(r.num("tracker_id"))["id"]
    return tracker, points_of(r, tracker, r.when("from"), r.when("to"))


def make_tracks(points):
    groups = {}
    for p in points:
        groups.setdefault(p["track_id"], []).append(p)
    tracks = []
    for ident, pts in groups.items():
        length = sum(haversine(a, b) for a, b in zip(pts, pts[1:]))
        speeds = [p["speed"] for p in pts]
        tracks.append({"id": ident, "tracker_id": pts[0]["tracker_id"], "start_date": pts[0]["time"],
                       "end_date": pts[-1]["time"], "length": round(length, 3),
                       "max_speed": max(speeds), "avg_speed": round(sum(speeds) / len(speeds), 1)})
    return sorted(tracks, key=lambda t: t["start_date"])


def track_list(r):
    return {"list": make_tracks(window_points(r)[1])}


def journal_proposals(r):
    tracker, pts = window_points(r)
    drivers = [e["id"] for e in r.d["employees"] if e["tracker_id"] == tracker]
    employee = drivers[0] if drivers else None
    return {"list": [dict(t, employee_id=employee) for t in make_tracks(pts)]}


def journal_entries(r):
    tracker = r.tracker(r.num("tracker_id"))["id"]
    start, end = r.when("from"), r.when("to")
    return {"list": [e for e in r.d["journal_entries"]
                     if e["tracker_id"] == tracker and in_window(e["start_date"], start, end)]}


def engine_hours(r):
    pts = window_points(r)[1]
    seconds = sum((parse_time(b["time"]) - parse_time(a["time"])).total_seconds()
                  for a, b in zip(pts, pts[1:]) if a["ignition"] and b["ignition"])
    return {"value": round(seconds / 3600, 3)}


def last_point(r, tracker):
    pts = points_of(r, r.tracker(tracker)["id"])
    return pts[-1] if pts else None


def last_gps(r):
    p = last_point(r, r.num("tracker_id"))
    return {"value": p and {k: p[k] for k in ("lat", "lng", "speed", "time")}}


def state_of(r, tracker):
    p = last_point(r, tracker)
    if p is None:
        return None
    return {"gps": {"lat": p["lat"], "lng": p["lng"], "speed": p["speed"], "updated": p["time"]},
            "movement_status": "moving" if p["speed"] > 0 else "parked",
            "ignition": p["ignition"], "inputs": p["inputs"], "outputs": p["outputs"]}


def last_field(field):
    def handler(r):
        p = last_point(r, r.num("tracker_id"))
        return {"value": p and p[field]}
    return handler


def history(r):
    trackers = [r.tracker(i)["id"] for i in r.ids("trackers")]
    start, end = r.when("from"), r.when("to")
    kinds = r.js("events", False)
    found = [e for e in r.d["events"] if e["tracker_id"] in trackers
             and (not kinds or e["event"] in kinds) and in_window(e["time"], start, end)]
    ascending = str(r.params.get("ascending", "true")).strip().lower() != "false"
    return {"list": sorted(found, key=lambda e: e["time"], reverse=not ascending)}


# ------------------------------------------------------------------ sensors, counters, rules

def sensor_list(r):
    tracker = r.tracker(r.num("tracker_id"))["id"]
    return {"list": [s for s in r.d["sensors"] if s["tracker_id"] == tracker]}


def sensor_create(r):
    tracker = r.tracker(r.num("tracker_id"))["id"]
    sensor = r.js("sensor")
    if not isinstance(sensor, dict) or not sensor.get("name") or not sensor.get("input_name"):
        raise bad("a sensor needs name and input_name")
    sensor = dict(sensor, id=r.s.next_id(r.d["sensors"]), tracker_id=tracker)
    r.d["sensors"].append(sensor)
    r.audit(tracker, sensor["id"])
    return {"id": sensor["id"]}


def readings(r):
    tracker = r.tracker(r.num("tracker_id"))["id"]
    p = last_point(r, tracker)
    out = []
    for s in r.d["sensors"]:
        if s["tracker_id"] != tracker:
            continue
        raw = p and p.get("raw", {}).get(s["input_name"])
        value = None
        if raw is not None:
            value = round(raw / (s.get("divider") or 1), int(s.get("accuracy", 2)))
        out.append({"name": s["name"], "units": s.get("units"), "value": value})
    return {"list": out}


def counter_list(r):
    kind = r.text("type")
    trackers = [r.tracker(i)["id"] for i in r.ids("trackers")]
    counters = r.d["counters"]
    return {"value": {str(t): counters[str(t)][kind] for t in trackers
                      if kind in counters.get(str(t), {})}}


def counter_set(r):
    tracker = r.tracker(r.num("tracker_id"))["id"]
    kind = r.text("type")
    try:
        value = float(r.text("value"))
    except ValueError:
        raise bad("value is not a number")
    r.d["counters"].setdefault(str(tracker), {})[kind] = value
    r.audit(tracker)
    return {}


def rule_create(r):
    rule = r.js("rule")
    if not isinstance(rule, dict) or not rule.get("name"):
        raise bad("malformed parameter rule")
    if rule.get("zone_id"):
        r.find(r.d["zones"], rule["zone_id"], "zone")
    for t in rule.get("trackers", []):
        r.tracker(t)
    rule = dict(rule, id=r.s.next_id(r.d["rules"]))
    r.d["rules"].append(rule)
    r.audit(rule["id"])
    return {"id": rule["id"]}


# ------------------------------------------------------------------ reports

def report_generate(r):
    employees = r.ids("employees", False)
    if employees is not None:
        employees = [r.find(r.d["employees"], i, "employee") for i in employees]
        trackers = [e["tracker_id"] for e in employees if e["tracker_id"]]
    else:
        trackers = r.ids("trackers")
    trackers = [r.tracker(i) for i in trackers]
    start, end = r.when("from"), r.when("to")
    time_filter = r.js("time_filter")
    plugin = r.js("plugin")
    if not isinstance(time_filter, dict) or not isinstance(plugin, dict):
        raise bad("malformed time_filter or plugin")
    day_from = time_filter.get("from", "00:00:00")
    day_to = time_filter.get("to", "23:59:59")
    weekdays = time_filter.get("weekdays", [1, 2, 3, 4, 5, 6, 7])
    limit = plugin.get("max_speed", plugin.get("speed_limit"))
    sheets = []
    for t in trackers:
        pts = points_of(r, t["id"], start, end)
        tracks = [tr for tr in make_tracks(pts)
                  if day_from <= tr["start_date"][11:] <= day_to
                  and parse_time(tr["start_date"]).isoweekday() in weekdays]
        kept = [tr["id"] for tr in tracks]
        sheet = {"tracker_id": t["id"], "label": t["label"], "tracks": tracks}
        if limit is not None:
            sheet["speedings"] = [p for p in pts if p["track_id"] in kept and p["speed"] > limit]
        sheets.append(sheet)
    ident = r.s.next_id(r.s.reports.values())
    r.s.reports[ident] = {"id": ident, "from": start.strftime(TIME), "to": end.strftime(TIME),
                          "time_filter": time_filter, "plugin": plugin, "sheets": sheets}
    r.audit(ident)
    return {"id": ident}


def report_get(r):
    ident = r.num("report_id")
    if ident not in r.s.reports:
        raise bad("unknown report " + str(ident))
    return ident


def report_delete(r):
    ident = report_get(r)
    del r.s.reports[ident]
    r.audit(ident)
    return {}


# ------------------------------------------------------------------ tasks and routes

def matches(item, trackers, words):
    if trackers is not None and item.get("tracker_id") not in trackers:
        return False
    text = (str(item.get("label", "")) + " " + str(item.get("status", ""))).lower()
    return not words or any(str(w).lower() in text for w in words)


def task_list(r):
    trackers, words = r.ids("trackers", False), r.js("filters", False)
    return {"list": [t for t in r.d["tasks"] if matches(t, trackers, words)]}


def route_list(r):
    trackers, words = r.ids("trackers", False), r.js("filters", False)
    start, end = r.when("from", False), r.when("to", False)
    found = []
    for route in r.d["routes"]:
        if not matches(route, trackers, words):
            continue
        if start and parse_time(route["to"]) < start or end and parse_time(route["from"]) > end:
            continue
        found.append(route)
    return {"list": found}


def route_create(r):
    route, checkpoints = r.js("route"), r.js("checkpoints")
    if not isinstance(route, dict) or not route.get("label") or not isinstance(checkpoints, list):
        raise bad("malformed route or checkpoints")
    if route.get("tracker_id"):
        r.tracker(route["tracker_id"])
    form = None
    if r.flag("create_form"):
        template = r.find(r.d["form_templates"], r.num("form_template_id"), "form template")
        form = {"template_id": template["id"], "label": template["label"]}
    route = dict(route, id=r.s.next_id(r.d["routes"]), checkpoint_ids=[])
    route.setdefault("status", "assigned")
    for c in checkpoints:
        if not isinstance(c, dict):
            raise bad("malformed checkpoint")
        task = dict(c, id=r.s.next_id(r.d["tasks"]), route_id=route["id"], form=form)
        task.setdefault("tracker_id", route.get("tracker_id"))
        task.setdefault("status", "assigned")
        r.d["tasks"].append(task)
        route["checkpoint_ids"].append(task["id"])
    r.d["routes"].append(route)
    r.audit(route["id"], *route["checkpoint_ids"])
    return {"id": route["id"], "checkpoint_ids": route["checkpoint_ids"]}


def route_update(r):
    route = r.js("route")
    if not isinstance(route, dict):
        raise bad("malformed parameter route")
    target = r.find(r.d["routes"], route.get("id"), "route")
    target.update({k: v for k, v in route.items() if k != "checkpoint_ids"})
    r.audit(target["id"])
    return {}


def route_delete(r):
    route = r.find(r.d["routes"], r.num("route_id"), "route")
    r.d["routes"].remove(route)
    r.d["tasks"] = [t for t in r.d["tasks"] if t.get("route_id") != route["id"]]
    r.audit(route["id"])
    return {}


def checkpoints(r):
    return [t for t in r.d["tasks"] if t.get("route_id")]


# ------------------------------------------------------------------ dispatch

def listing(key):
    return lambda r: {"list": r.d[key]}


ROUTES = {
    "user/get_info": get_info,
    "user/audit/log/list": audit_log,
    "subuser/list": subuser_list,
    "subuser/security_group/list": listing("security_groups"),
    "subuser/register": subuser_register,
    "subuser/update": subuser_update,
    "subuser/delete": subuser_delete,
    "subuser/tracker/list": subuser_trackers,
    "subuser/tracker/bind": lambda r: subuser_bind(r, True),
    "subuser/tracker/unbind": lambda r: subuser_bind(r, False),
    "tracker/list": lambda r: {"list": r.trackers()},
    "tracker/register": tracker_register,
    "vehicle/list": lambda r: {"list": vehicles(r)},
    "garage/list": lambda r: {"list": vehicles(r)},
    "vehicle/service_task/list": service_tasks,
    "tag/list": listing("tags"),
    "tag/search": tag_search,
    "tracker/group/list": listing("groups"),
    "tracker/group/assign": group_assign,
    "tracker/group/update": group_update,
    "employee/list": listing("employees"),
    "employee/read": lambda r: {"value": r.find(r.d["employees"], r.num("employee_id"), "employee")},
    "tracker/employee/assign": employee_assign,
    "panel/tracker/list": lambda r: {"list": r.d["trackers"]},
    "panel/tracker/raw_command/send": panel_command,
    "tracker/raw_command/send": tracker_command,
    "zone/list": lambda r: {"list": [zone_out(z) for z in r.d["zones"]]},
    "zone/point/list": zone_points,
    "zone/create": zone_create,
    "zone/delete": zone_delete,
    "place/list": listing("places"),
    "place/create": lambda r: place_save(r, True),
    "place/update": lambda r: place_save(r, False),
    "place/delete": place_delete,
    "track/read": lambda r: {"list": window_points(r)[1]},
    "track/list": track_list,
    "driver/journal/proposal/list": journal_proposals,
    "driver/journal/entry/list": journal_entries,
    "tracker/stats/engine_hours/read": engine_hours,
    "tracker/get_last_gps_point": last_gps,
    "tracker/get_state": lambda r: {"value": state_of(r, r.num("tracker_id"))},
    "tracker/get_states": lambda r: {"value": {str(i): state_of(r, i) for i in r.ids("trackers")}},
    "tracker/get_inputs": last_field("inputs"),
    "tracker/get_fuel": last_field("fuel"),
    "tracker/get_diagnostics": last_field("can"),
    "history/tracker/list": history,
    "tracker/sensor/list": sensor_list,
    "tracker/sensor/create": sensor_create,
    "tracker/get_readings": readings,
    "tracker/counter/value/list": counter_list,
    "tracker/counter/value/set": counter_set,
    "tracker/rule/create": rule_create,
    "report/tracker/generate": report_generate,
    "report/tracker/retrieve": lambda r: {"value": r.s.reports[report_get(r)]},
    "report/tracker/delete": report_delete,
    "task/list": task_list,
    "task/route/list": route_list,
    "task/route/create": route_create,
    "task/route/update": route_update,
    "task/route/delete": route_delete,
    "task/checkpoint/read": lambda r: {"value": r.find(checkpoints(r), r.num("checkpoint_id"), "checkpoint")},
    "task/checkpoint/list": lambda r: {"list": [r.find(checkpoints(r), i, "checkpoint")
                                                for i in r.ids("checkpoint_ids")]},
    "form/template/list": listing("form_templates"),
}
OPEN = {"user/auth": user_auth, "panel/account/auth": panel_auth}
INJECTOR = re.compile(r"(?:^|/)injector/([^/]*)/([^/]*)/([^/]*)/([^/]*)/([^/]*)/(.*)$")


def handle(state, method, raw_path, body):
    """Answers one request: (status, JSON object)."""
    # http.server reads the request line as ISO-8859-1; the classes send UTF-8 unescaped
    parts = urlsplit(raw_path.encode("iso-8859-1").decode("utf-8"))
    path = parts.path.strip("/")
    mail = INJECTOR.search(path)
    if mail:
        address, subject, text = (unquote(x) for x in mail.groups()[3:])
        if "@" not in address:
            raise bad("bad address " + address)
        state.outbox.append({"to": address, "subject": subject, "text": text})
        print("mail to %s: %s | %s" % (address, subject, text), flush=True)
        return {}
    params = {k: v[-1] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
    if method == "POST" and body:
        try:
            posted = json.loads(body)
        except ValueError:
            raise bad("malformed JSON body")
        if not isinstance(posted, dict):
            raise bad("malformed JSON body")
        params.update(posted)
    r = Request(state, path, params)
    if path in OPEN:
        return OPEN[path](r)
    if path not in ROUTES:
        raise Refusal(404, "unknown path " + path)
    r.session = state.sessions.get(str(params.get("hash", "")))
    if r.session is None or (r.session["kind"] == "panel") != path.startswith("panel/"):
        raise Refusal(403, "missing or wrong hash")
    if r.session["subuser"] is not None and not any(u["id"] == r.session["subuser"]
                                                    for u in state.d["subusers"]):
        raise Refusal(403, "session of a deleted sub-user")
    return ROUTES[path](r)


class Handler(BaseHTTPRequestHandler):
    state = None

    def answer(self, method):
        body = b""
        if method == "POST":
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        with LOCK:
            try:
                code, out = 200, dict({"success": True}, **handle(self.state, method, self.path, body))
            except Refusal as e:
                code, out = e.code, {"success": False, "error": e.error}
            except (KeyError, TypeError, ValueError, AttributeError) as e:
                code, out = 400, {"success": False, "error": "malformed request: %r" % e}
        data = json.dumps(out).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def log_message(self, fmt, *args):
        line = re.sub(r"(hash=)[^&]*", r"\1****", "%s %s" % (self.command, self.path))
        print(line, flush=True)


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--data", default="stubs/data.json")
    args = ap.parse_args()
    with open(args.data, encoding="utf-8") as f:
        Handler.state = State(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("listening on http://127.0.0.1:%d/" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    sys.exit(0)


if __name__ == "__main__":
    main()
