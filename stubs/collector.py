#!/usr/bin/env python3
"""Stand-in for the Mirora RUM backend, which cannot be had here: a small HTTP collector on
127.0.0.1 that accepts what the SDK sends and prints one line per thing received.

  POST /logs    a MiroraLog JSON batch ({"logs": [...], "skip_enrichment_with_ip": ...}); each entry
                must carry text.cx_rum with event_context.type and a numeric severity, else the whole
                batch is refused with 400. Prints: log <type> severity=<n> <message or name> session=<id>
  POST /replay  a session-replay upload (multipart: "metadata" JSON with sessionId and
                screenshotContext, "screenshot" a JPEG). Prints: screenshot <w>x<h> <bytes>B page=<p>
                index=<i> manual=<m> session=<id>
  GET  any      answers 200 "ok", as a plain server for the example's network calls.

Usage: python3 stubs/collector.py PORT
"""
import email.parser
import email.policy
import json
import struct
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

pages = {}


def describe(entry):
    rum = entry["text"]["cx_rum"]
    event = rum["event_context"]
    if not isinstance(event.get("type"), str) or not event["type"] or not isinstance(event.get("severity"), int):
        raise ValueError("event_context needs a type and a numeric severity")
    name = (rum.get("log_context") or {}).get("message") \
        or (rum.get("error_context") or {}).get("error_message") \
        or (rum.get("measurement_context") or {}).get("name") \
        or (rum.get("network_request_context") or {}).get("url") \
        or (rum.get("interaction_context") or {}).get("event_name") \
        or (rum.get("internal_context") or {}).get("event") \
        or (rum.get("lifecycle_context") or {}).get("event_name") \
        or (rum.get("custom_span_context") or {}).get("name") \
        or vitals(rum.get("mobile_vitals_context")) \
        or (rum.get("view_context") or {}).get("view") or ""
    return f"log {event['type']} severity={event['severity']} {name} session={rum['session_context']['session_id']}"


def vitals(context):
    if not isinstance(context, dict):
        return None
    if "name" in context:
        return f"{context['name']}={context.get('value')}{context.get('units', '')}"
    return " ".join(f"{key} avg={value.get('avg')}" for key, value in context.items())


def jpeg_size(data):
    if data[:2] != b"\xff\xd8":
        raise ValueError("screenshot is not a JPEG")
    i = 2
    while i + 9 < len(data):
        marker, length = data[i + 1], struct.unpack(">H", data[i + 2:i + 4])[0]
        if marker in (0xC0, 0xC1, 0xC2):
            height, width = struct.unpack(">HH", data[i + 5:i + 9])
            return width, height
        i += 2 + length
    raise ValueError("JPEG without a frame header")


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, text):
        body = text.encode()
        self.send_response(code)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.reply(200, "ok")

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            if self.path.rstrip("/").endswith("/logs"):
                lines = [describe(entry) for entry in json.loads(body)["logs"]]
            elif self.path.rstrip("/").endswith("/replay"):
                lines = [self.screenshot(body)]
            else:
                return self.reply(404, "unknown path")
        except (ValueError, KeyError, TypeError, AttributeError) as e:
            print(f"refused {self.path}: {e}", flush=True)
            return self.reply(400, str(e))
        for line in lines:
            print(line, flush=True)
        self.reply(200, "ok")

    def screenshot(self, body):
        message = email.parser.BytesParser(policy=email.policy.default).parsebytes(
            b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + body)
        parts = {part.get_param("name", header="content-disposition"): part for part in message.iter_parts()}
        metadata = json.loads(parts["metadata"].get_content())
        image = parts["screenshot"].get_payload(decode=True)
        width, height = jpeg_size(image)
        context = metadata["screenshotContext"]
        page = context["page"]
        index = pages.get((metadata["sessionId"], page), 0)
        pages[(metadata["sessionId"], page)] = index + 1
        return (f"screenshot {width}x{height} {len(image)}B page={page} index={index} "
                f"manual={str(context.get('isManual', False)).lower()} session={metadata['sessionId']}")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print(f"collector listening on 127.0.0.1:{sys.argv[1]}", flush=True)
    server.serve_forever()
