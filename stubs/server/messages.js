// Messaging: threads, members and messages in memory (seeded from messages.json), served over the
// socket.io namespace (`events`, registered in chat.js) and REST (`routes`: the chat user list and
// the chat uploads, which also come to /api/Bridge.php).
//
// Users are named as the app names them on the socket: creds "md5(uid)-md5(userType)". Every
// request carries the sender's uid and auth (md5); the socket then joins the room of those creds,
// and what concerns a user is emitted to that room. Requests that change something are answered
// with `response`: 1 done, 0 refused. A thread's key for a user (get_user_key) is the user's creds
// followed by the ids of the user's threads, joined by "_".
const fs = require('fs');
const path = require('path');
const { md5, findByAuth } = require('./store');
const { ok, fail } = require('./reply');

const PAGE = 20;
const LABELS = { 1: 'Student', 2: 'Employee', 3: 'Admin', 5: 'Parent' };
const credsOf = (u) => `${md5(u.uid)}-${md5(u.userType)}`;
const nameOf = (u) => (u ? `${u.firstName} ${u.lastName}` : '');
const now = () => Math.floor(Date.now() / 1000);

let chat = null; // { threads: Map id -> thread, next }
function state(ctx) {
  if (chat) return chat;
  const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'messages.json'), 'utf8'));
  const byUid = (uid) => ctx.db.users.find((u) => u.uid === uid);
  chat = { threads: new Map(), next: seed.threads.length + 1, messages: 0 };
  for (const s of seed.threads) {
    const t = {
      id: s.id, is_group: s.is_group, name: s.name || '', description: s.description || '', image: '',
      creator: credsOf(byUid(s.creator)), members: s.members.map((m) => credsOf(byUid(m))),
      messages: [], seen: new Set(), hidden: new Set(), updated_at: 0, last_message: '',
    };
    for (const m of s.messages) append(ctx, t, byUid(m.from), { message: m.message }, m.at);
    chat.threads.set(t.id, t);
  }
  return chat;
}

function user(ctx, creds) {
  const [uid, auth] = String(creds || '').split('-');
  return ctx.db.users.find((u) => md5(u.uid) === uid && md5(u.userType) === auth);
}

function append(ctx, t, from, p, at = now()) {
  const files = Array.isArray(p.files) ? p.files.map(String) : [];
  const msg = {
    id: `m${++chat.messages}`, thread_id: t.id, uid: md5(from.uid), auth: md5(from.userType), name: nameOf(from),
    avatar: `${ctx.baseUrl}/files/avatar-${from.uid}.png`, message: p.message || '',
    file_type: files.length ? Number(p.file_type) || 0 : 0, attachments: { files }, ref: p.ref || null, created_at: at,
  };
  t.messages.push(msg);
  t.updated_at = at;
  t.last_message = msg.message || (files.length ? 'Sent an attachment' : '');
  t.hidden.clear();
  t.seen = new Set([credsOf(from)]);
  return msg;
}

const unseen = (c, creds) => [...c.threads.values()]
  .filter((t) => t.members.includes(creds) && !t.hidden.has(creds) && t.messages.length && !t.seen.has(creds))
  .map((t) => t.id);

function view(ctx, t, creds) {
  const other = t.is_group ? null : user(ctx, t.members.find((m) => m !== creds));
  const [uid, auth] = t.creator.split('-');
  return {
    id: t.id, is_group: t.is_group, name: t.is_group ? t.name : nameOf(other), description: t.description,
    image: t.is_group ? t.image : (other ? `${ctx.baseUrl}/files/avatar-${other.uid}.png` : ''),
    user_id: uid, user_type: auth, last_message: t.last_message, updated_at: t.updated_at,
    unseenThreads: unseen(chat, creds),
  };
}

function member(ctx, t, creds) {
  const u = user(ctx, creds);
  const [uid, auth] = creds.split('-');
  return { uid, auth, thread_id: t.id, firebase_key: creds, name: nameOf(u), avatar: u ? `${ctx.baseUrl}/files/avatar-${u.uid}.png` : '' };
}

const messageFor = (m, creds) => ({ ...m, isSender: `${m.uid}-${m.auth}` === creds ? 1 : 0, isSend: 1 });
const to = (ctx, creds, event, data) => ctx.nsp.to(creds).emit(event, data);
const users = (obj) => Object.values(obj || {}).map((u) => `${u.uid}-${u.auth}`);

// The sockets whose user has this thread open see its new messages at once.
function viewing(ctx, t) {
  return Object.values(ctx.nsp.connected).filter((s) => s.currentThread === t.id && s.creds).map((s) => s.creds);
}

function threadChanged(ctx, t, event = 'thread_list_update', who = t.members) {
  for (const m of who) {
    to(ctx, m, event, { thread: view(ctx, t, m), unseen_threads: unseen(chat, m) });
    to(ctx, m, 'unseen_threads', unseen(chat, m));
  }
}

// Every event: who sends it (its socket joins that user's room), the thread it names, and whether
// that user is one of its members.
function on(handler) {
  return (ctx, socket, payload, ack) => {
    const p = (typeof payload === 'string' ? JSON.parse(payload) : payload) || {};
    if (p.uid && p.auth) {
      socket.creds = `${p.uid}-${p.auth}`;
      socket.join(socket.creds);
    }
    const c = state(ctx);
    const t = p.thread_id ? c.threads.get(String(p.thread_id)) : null;
    handler({ ctx, socket, p, me: socket.creds, t, isMember: !!(t && t.members.includes(socket.creds)), reply: (n) => socket.emit('response', n) });
    ack();
  };
}

const events = {
  get_thread_info: on(({ ctx, socket, p, me }) => {
    const search = String(p.search || '').trim().toLowerCase();
    const page = Number(p.page) || 0;
    const list = [...chat.threads.values()]
      .filter((t) => t.members.includes(me) && !t.hidden.has(me))
      .map((t) => view(ctx, t, me))
      .filter((v) => !search || v.name.toLowerCase().includes(search))
      .sort((a, b) => b.updated_at - a.updated_at);
    socket.emit('get_thread_info', list.slice(page * PAGE, (page + 1) * PAGE));
  }),
  get_thread_details: on(({ ctx, socket, me, t, isMember }) => {
    if (isMember) socket.emit('get_thread_details', { details: view(ctx, t, me), members: t.members.map((m) => member(ctx, t, m)) });
  }),
  get_members: on(({ ctx, socket, t, isMember }) => {
    socket.emit('get_members', { members: isMember ? t.members.map((m) => member(ctx, t, m)) : [] });
  }),
  user_creds: on(({ ctx, socket, t, isMember }) => {
    socket.emit('user_creds', isMember ? t.members.map((m) => { const { uid, auth } = member(ctx, t, m); return { uid, auth }; }) : []);
  }),
  // The first page opens the thread on this socket: it is seen, and so are the messages that come.
  get_message: on(({ socket, p, me, t, isMember }) => {
    if (!isMember) return socket.emit('get_message', []);
    const page = Math.max(1, Number(p.page) || 1);
    if (page === 1) {
      socket.currentThread = t.id;
      t.seen.add(me);
      socket.emit('unseen_threads', unseen(chat, me));
    }
    const end = t.messages.length - (page - 1) * PAGE;
    socket.emit('get_message', end > 0 ? t.messages.slice(Math.max(0, end - PAGE), end).map((m) => messageFor(m, me)) : []);
  }),
  clear_thread: on(({ socket }) => { socket.currentThread = null; }),
  send_message: on(({ ctx, p, me, t: found, isMember, reply }) => {
    const from = user(ctx, me);
    const hasFiles = Array.isArray(p.files) && p.files.length > 0;
    if (!from || (!String(p.message || '').trim() && !hasFiles)) return reply(0);
    let t = found;
    const created = !p.thread_id;
    if (created) {
      const members = [...new Set([me, ...users(p.user_info).filter((c) => user(ctx, c))])];
      if (members.length < 2) return reply(0);
      const group = Number(p.is_group) === 1 || members.length > 2 ? 1 : 0;
      t = {
        id: `t${chat.next++}`, is_group: group, name: group ? members.map((m) => user(ctx, m).firstName).join(', ') : '',
        description: '', image: '', creator: me, members, messages: [], seen: new Set(), hidden: new Set(), updated_at: 0, last_message: '',
      };
      chat.threads.set(t.id, t);
    } else if (!isMember) return reply(0);
    const msg = append(ctx, t, from, p);
    viewing(ctx, t).forEach((c) => t.seen.add(c));
    for (const m of t.members) to(ctx, m, 'append_message', { thread_id: t.id, message: messageFor(msg, m) });
    threadChanged(ctx, t, created ? 'append_thread' : 'thread_list_update');
    reply(1);
  }),
  set_typing: on(({ ctx, p, me, t, isMember, reply }) => {
    if (!isMember) return reply(0);
    const [uid, auth] = me.split('-');
    const typing = { thread_id: t.id, uid, auth, name: nameOf(user(ctx, me)), status: Number(p.status) === 1 ? 1 : 0 };
    t.members.filter((m) => m !== me).forEach((m) => to(ctx, m, 'is_typing', typing));
    reply(1);
  }),
  update_user_status: on(({ socket, me, t, isMember, reply }) => {
    if (!isMember) return reply(0);
    t.seen.add(me);
    socket.emit('unseen_threads', unseen(chat, me));
    reply(1);
  }),
  unseen_threads: on(({ socket, me }) => socket.emit('unseen_threads', unseen(chat, me))),
  chat_status: on(({ isMember, reply }) => reply(isMember ? 1 : 0)),
  get_user_key: on(({ ctx, socket, p }) => {
    const creds = `${p.key_uid}-${p.key_auth}`;
    const ids = [...chat.threads.values()].filter((t) => t.members.includes(creds)).map((t) => t.id);
    socket.emit('user_key', { uid: p.key_uid, auth: p.key_auth, key: user(ctx, creds) ? [creds, ...ids].join('_') : null });
  }),
  // type 1 deletes: a group for everyone (its creator only), a one-to-one thread for the user;
  // type 0 leaves a group.
  delete_convo: on(({ ctx, p, me, t, isMember, reply }) => {
    if (!isMember) return reply(0);
    if (!t.is_group) {
      t.hidden.add(me);
    } else if (Number(p.type) === 1) {
      if (t.creator !== me) return reply(0);
      chat.threads.delete(t.id);
      const list = Object.fromEntries(t.members.map((m, i) => { const [uid, auth] = m.split('-'); return [String(i), { uid, auth }]; }));
      t.members.forEach((m) => to(ctx, m, 'delete_group', { thread_id: t.id, users: list }));
    } else {
      removeMember(ctx, t, me);
    }
    reply(1);
  }),
  remove_members: on(({ ctx, p, me, t, isMember, reply }) => {
    const key = String(p.key || '');
    if (!isMember || !t.is_group || !t.members.includes(key) || (t.creator !== me && key !== me)) return reply(0);
    removeMember(ctx, t, key);
    reply(1);
  }),
  add_members: on(({ ctx, p, t, isMember, reply }) => {
    const added = users(p.users).filter((c) => user(ctx, c) && !(t && t.members.includes(c)));
    if (!isMember || !t.is_group || !added.length) return reply(0);
    const before = [...t.members];
    t.members.push(...added);
    threadChanged(ctx, t, 'append_thread', added);
    threadChanged(ctx, t, 'thread_list_update', before);
    reply(1);
  }),
  update_group_info: on(({ ctx, p, t, isMember, reply }) => {
    if (!isMember || !t.is_group) return reply(0);
    if (String(p.name || '').trim()) t.name = String(p.name).trim();
    if (p.description != null) t.description = String(p.description);
    if (String(p.attachment || '').trim()) t.image = String(p.attachment);
    threadChanged(ctx, t);
    reply(1);
  }),
};

function removeMember(ctx, t, creds) {
  const [uid, auth] = creds.split('-');
  t.members.forEach((m) => to(ctx, m, 'remove_member', { thread_id: t.id, uid, auth, isRemoved: 1 }));
  t.members = t.members.filter((m) => m !== creds);
  threadChanged(ctx, t);
}

// REST: the users one can chat with (all of the school's, the caller included: the app leaves
// itself out), less arrayMembers[]; a page (from 1) of 20.
function getUsers(f, { db, baseUrl }) {
  if (!findByAuth(db, f.user_id, f.auth)) return fail('Unknown user.');
  const left = [].concat(f['arrayMembers[]'] || []);
  const search = String(f.search || '').trim().toLowerCase();
  const page = Math.max(1, Number(f.page) || 1);
  const list = db.users
    .filter((u) => !left.includes(credsOf(u)) && (!search || nameOf(u).toLowerCase().includes(search)))
    .map((u) => ({ id: md5(u.uid), auth: md5(u.userType), name: nameOf(u), avatar: `${baseUrl}/files/avatar-${u.uid}.png`, label: u.label || LABELS[u.userType] || '' }));
  return ok(list.slice((page - 1) * PAGE, page * PAGE));
}

// The chat uploads (multipart): the files are kept and their URLs returned; a single "file" also
// gives its size and name. file_type: 1 images, 2 a file, 3 videos.
function upload(f) {
  const files = f._files || [];
  if (!files.length) return { ...fail('No file was uploaded.'), data: { files: [], file_type: 0 } };
  const type = files[0].field.startsWith('file') ? 2 : files[0].field.startsWith('video') ? 3 : 1;
  const urls = type === 2 ? [files[0].url, String(files[0].size), files[0].name] : files.map((x) => x.url);
  return ok({ files: urls, file_type: type }, 'Uploaded.');
}

module.exports = {
  events,
  routes: [
    { match: { api: 'Chat', module: 'EChat', function: 'getUsers' }, handle: getUsers },
    { match: { api: 'Chat', module: 'EChat', function: 'sendMessage' }, handle: upload },
  ],
};
