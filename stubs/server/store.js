// In-memory data for the stand-in server, seeded from data.json (or env DATA_FILE).
// Nothing is written back: every restart starts from the seed.
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const zlib = require('zlib');

const LABELS = { 1: 'Student', 2: 'Employee', 3: 'Admin', 5: 'Parent' };

const md5 = (s) => crypto.createHash('md5').update(String(s)).digest('hex');

function load(file) {
  const seed = JSON.parse(fs.readFileSync(file || path.join(__dirname, 'data.json'), 'utf8'));
  const users = seed.users.map((u) => ({
    locked: false, sisBound: false, sisToken: null, contact: '', ...u,
  }));
  return {
    school: seed.school,
    users,
    classes: seed.classes || [],
    sisAccounts: (seed.sisAccounts || []).map((a) => ({ ...a })),
    files: new Map(), // name -> { type, body }; served under /files/<name>
  };
}

const same = (a, b) => String(a).trim().toLowerCase() === String(b).trim().toLowerCase();

// The username the app sends: email, or studentId (type 1) / employee_id (type 2).
function findByLogin(db, username) {
  return db.users.find((u) =>
    (u.email && same(u.email, username)) ||
    (u.userType === 1 && u.studentId && same(u.studentId, username)) ||
    (u.userType === 2 && u.employee_id && same(u.employee_id, username)));
}

// user_id + auth_key (= userType) as the app passes them.
const findByAuth = (db, uid, auth) =>
  db.users.find((u) => String(u.uid) === String(uid).trim() && String(u.userType) === String(auth).trim());

// md5(uid) + md5(userType), as in MQTT payloads and topics.
const findByMd5 = (db, uidMd5, authMd5) =>
  db.users.find((u) => md5(u.uid) === uidMd5 && (!authMd5 || md5(u.userType) === authMd5));

function publicUser(db, u, baseUrl) {
  return {
    uid: u.uid,
    userType: u.userType,
    firstName: u.firstName,
    lastName: u.lastName,
    email: u.email || '',
    studentId: u.studentId || '',
    employee_id: u.employee_id || '',
    label: u.label || LABELS[u.userType] || '',
    avatar: `${baseUrl}/files/avatar-${u.uid}.png`,
    classes: db.classes
      .filter((c) => (c.members || []).includes(u.uid))
      .map((c) => ({ classId: c.classId, className: c.className })),
    sisBound: !!u.sisBound,
    sisToken: u.sisToken || null,
  };
}

// A small solid-colour PNG (colour taken from the text), for avatars.
const CRC = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function chunk(type, data) {
  const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
  const td = Buffer.concat([Buffer.from(type, 'ascii'), data]);
  const crc = Buffer.alloc(4); crc.writeUInt32BE(crc32(td));
  return Buffer.concat([len, td, crc]);
}
function png(text, size = 48) {
  const [r, g, b] = crypto.createHash('md5').update(String(text)).digest();
  const row = Buffer.alloc(1 + size * 3);
  for (let x = 0; x < size; x++) row.set([r, g, b], 1 + x * 3);
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4);
  ihdr.set([8, 2, 0, 0, 0], 8); // 8-bit RGB
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}

module.exports = { load, md5, findByLogin, findByAuth, findByMd5, publicUser, png };
