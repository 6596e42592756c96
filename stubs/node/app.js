// Stand-in for the Raven UI bundle: the real UI is a separate program that is not to be had.
// It does what NodeServiceImpl expects of it: reads the --key=value switches it is given, serves
// HTTPS with the private-key.pem and cert.pem beside it, answers GET / with a small page, prints
// the startup message once listening, and an "Error:" line when it cannot listen.
'use strict';
const fs = require('fs');
const https = require('https');

const opts = {};
for (const arg of process.argv.slice(2)) {
  const m = /^--([^=]+)=(.*)$/.exec(arg);
  if (m) opts[m[1]] = m[2];
}
const port = Number(opts.port || 8443);
const host = opts.listenAddr || '127.0.0.1';
const message = opts.startupMessage || 'Raven UI listening';

const server = https.createServer({
  key: fs.readFileSync('private-key.pem'),
  cert: fs.readFileSync('cert.pem')
}, (req, res) => {
  if (req.method === 'GET' && req.url === '/') {
    res.writeHead(200, { 'Content-Type': 'text/html' });
    res.end('<!doctype html><title>Raven</title><h1>Raven file-level restore</h1>\n');
  } else {
    res.writeHead(404);
    res.end();
  }
});
server.on('error', (e) => {
  console.error('Error: ' + e.message);
  process.exit(1);
});
server.listen(port, host, () => console.log(`${message} on https://${host}:${port} (${process.env.NODE_ENV || ''})`));
