// Stand-in for the school's servers (REST API, file host, socket.io chat namespace, MQTT
// presence/notification service), for running and testing the app on this machine only.
// Data lives in memory, seeded from data.json; every answer is computed from it.
//
//   node server.js          env: PORT (8780), HOST (127.0.0.1), PUBLIC_URL (http://127.0.0.1:PORT),
//                                MQTT_URL (mqtt://127.0.0.1:1883), DATA_FILE (./data.json)
//
// REST: POST /api/ (form fields api, module, function, flag choose the handler; see ROUTES), and
// uploads (multipart) to <folder>/Bridge.php, routed the same way.
// Files: GET /files/<name> (avatars generated at start; uploads later).
// socket.io 2.x: namespace /nsp_pt6z, path /socket.io (chat.js). MQTT: mqtt.js.
// Tests: GET /debug/presence (presence seen on MQTT topic user_status).
const http = require('http');
const Busboy = require('busboy');
const SocketIO = require('socket.io');
const store = require('./store');
const { fail } = require('./reply');
const chat = require('./chat');
const mqttClient = require('./mqtt');

const PORT = Number(process.env.PORT) || 8780;
const HOST = process.env.HOST || '127.0.0.1';
const baseUrl = (process.env.PUBLIC_URL || `http://127.0.0.1:${PORT}`).replace(/\/$/, '');
const log = (msg) => console.log(`${new Date().toISOString()} ${msg}`);

const db = store.load(process.env.DATA_FILE);
for (const u of db.users) db.files.set(`avatar-${u.uid}.png`, { type: 'image/png', body: store.png(u.uid) });
const ctx = { db, log, baseUrl, presence: {}, publish: () => {} };

// One entry per REST call: { match: {api, module?, function, flag?}, handle(fields, ctx) }.
// The route whose match fields all equal the form's (most fields first) answers.
const ROUTES = [
  ...require('./accounts'),
  ...require('./calendar'),
  ...require('./documents'),
  ...require('./feed'),
  ...require('./messages').routes,
  ...require('./classes'),
].sort((a, b) => Object.keys(b.match).length - Object.keys(a.match).length);

const SECRET = /pass|auth_key|token/i;
const shown = (f) => ['api', 'module', 'function', 'flag'].map((k) => f[k] || '').join('/');

async function api(fields) {
  const route = ROUTES.find((r) =>
    Object.entries(r.match).every(([k, v]) => String(fields[k] ?? '').trim() === v));
  if (!route) {
    return fail(`Unknown route: api=${fields.api || ''}, module=${fields.module || ''}, ` +
      `function=${fields.function || ''}, flag=${fields.flag || ''}`);
  }
  return route.handle(fields, ctx);
}

// Request body -> { fields } (urlencoded, JSON or multipart; uploaded files kept in db.files).
let uploads = 0;
function readForm(req) {
  const type = req.headers['content-type'] || '';
  if (/^multipart\/form-data/i.test(type)) {
    return new Promise((resolve, reject) => {
      const fields = {}; const files = [];
      const bb = Busboy({ headers: req.headers, limits: { fileSize: 50 * 1024 * 1024 } });
      bb.on('field', (k, v) => { fields[k] = v; });
      bb.on('file', (field, stream, info) => {
        const parts = [];
        stream.on('data', (d) => parts.push(d));
        stream.on('end', () => {
          const name = `upload-${++uploads}-${(info.filename || 'file').replace(/[^\w.-]/g, '_')}`;
          const body = Buffer.concat(parts);
          db.files.set(name, { type: info.mimeType || 'application/octet-stream', body });
          files.push({ field, name: info.filename, type: info.mimeType, size: body.length, url: `${baseUrl}/files/${name}` });
        });
      });
      bb.on('close', () => resolve({ ...fields, _files: files }));
      bb.on('error', reject);
      req.pipe(bb);
    });
  }
  return new Promise((resolve, reject) => {
    const parts = []; let size = 0;
    req.on('data', (d) => { size += d.length; if (size > 5 * 1024 * 1024) req.destroy(); else parts.push(d); });
    req.on('error', reject);
    req.on('end', () => {
      const text = Buffer.concat(parts).toString('utf8');
      if (/json/i.test(type)) { try { return resolve(JSON.parse(text || '{}')); } catch { return resolve({}); } }
      // A field named like "x[]", or one that comes several times, is kept as an array.
      const form = {};
      for (const [k, v] of new URLSearchParams(text)) form[k] = k.endsWith('[]') ? [...(form[k] || []), v] : k in form ? [].concat(form[k], v) : v;
      resolve(form);
    });
  });
}

function send(res, code, body, type = 'application/json; charset=utf-8') {
  const buf = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
  res.writeHead(code, { 'Content-Type': type, 'Content-Length': buf.length });
  res.end(buf);
}

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, baseUrl);
  try {
    if (url.pathname === '/api' || url.pathname === '/api/' || url.pathname.endsWith('/Bridge.php')) {
      if (req.method !== 'POST') return send(res, 200, fail('Use POST for /api/.'));
      const fields = { ...Object.fromEntries(url.searchParams), ...(await readForm(req)) };
      const reply = await api(fields);
      const safe = Object.keys(fields).filter((k) => !SECRET.test(k) && k !== '_files');
      log(`POST /api/ ${shown(fields)} [${safe.map((k) => `${k}=${fields[k]}`).join(' ')}] -> ${reply.status} ${reply.message}`);
      return send(res, 200, reply);
    }
    if (req.method === 'GET' && url.pathname.startsWith('/files/')) {
      const file = db.files.get(decodeURIComponent(url.pathname.slice('/files/'.length)));
      return file ? send(res, 200, file.body, file.type) : send(res, 404, 'Not found', 'text/plain');
    }
    if (req.method === 'GET' && url.pathname === '/debug/presence') return send(res, 200, ctx.presence);
    send(res, 404, 'Not found', 'text/plain');
  } catch (e) {
    log(`${req.method} ${req.url} failed: ${e.stack}`);
    if (!res.headersSent) send(res, 500, fail('Server error.'));
  }
});

const io = new SocketIO(server, { path: '/socket.io', serveClient: false });
ctx.nsp = io.of(`/${db.school.namespace}`);
chat.attach(ctx.nsp, ctx);

mqttClient.start(ctx, process.env.MQTT_URL || 'mqtt://127.0.0.1:1883');

server.listen(PORT, HOST, () => log(`stand-in server on http://${HOST}:${PORT} (socket.io /${db.school.namespace})`));
