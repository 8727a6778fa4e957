#!/usr/bin/env python3
"""Stand-in for the remote content servers (a Shoutcast radio's status page, a podcast feed and
audio files) that this app's content points at; serves files from stubs/server/www.

Usage: python3 stubs/server/server.py [port]   (default port 8765, bound to 127.0.0.1)

Paths: /7.html (status page), /feed.xml (RSS 2.0 podcast), /audio/*.wav (audio files),
/stream (the live stream, sent as audio/x-wav).
"""
import os
import sys
from functools import partial
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

WWW = os.path.join(os.path.dirname(os.path.abspath(__file__)), "www")


class Handler(SimpleHTTPRequestHandler):
    extensions_map = {
        ".wav": "audio/x-wav",
        ".xml": "application/rss+xml",
        ".html": "text/html",
        "": "application/octet-stream",
    }

    def guess_type(self, path):
        if os.path.basename(path) == "stream":
            return "audio/x-wav"
        return super().guess_type(path)

    def log_message(self, format, *args):
        pass


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    server = ThreadingHTTPServer(("127.0.0.1", port), partial(Handler, directory=WWW))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
