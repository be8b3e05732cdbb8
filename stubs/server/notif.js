// MQTT: the notification service. A notification goes to an audience (roles: student, employee,
// admin, parent, all) or to listed users (uids); each user's seen and read marks are kept on it.
// Seeded from notif.json; new posts and comments made through the feed routes add more (onPost,
// onComment), published live to their audience along with each reader's new unread count.
// Replies (gaps core.md §6): a page {topic:"getnotifications", notif, count} to the request's
// client id (the app reads notif or count by what it asked), {topic:"update_count", count} to the
// user's topic, and a live notification, without topic, to each role or user topic it reaches.
const fs = require('fs');
const path = require('path');
const { md5, findByMd5 } = require('./store');

const NSP = 'nsp_pt6z';
const ROLES = { 1: 'student', 2: 'employee', 3: 'admin', 5: 'parent' };
const PAGE = 10;
const now = () => Math.floor(Date.now() / 1000);
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'notif.json'), 'utf8')).notifications;
const list = seed.map((n) => ({ seen: [], read: [], ...n, date: now() - (n.ago || 0) }));
let next = Math.max(0, ...list.map((n) => n.id)) + 1;

const find = (id) => list.find((n) => String(n.id) === String(id));
const reaches = (n, u) => !(n.uid === u.uid && n.auth === u.userType) &&
  (n.users ? n.users.includes(u.uid) : n.audience.includes('all') || n.audience.includes(ROLES[u.userType]));
const of = (u) => list.filter((n) => reaches(n, u)).sort((a, b) => b.id - a.id);
const unseen = (u) => of(u).filter((n) => !n.seen.includes(u.uid)).length;
const userTopic = (u) => `${NSP}/${md5(u.uid)}-${md5(u.userType)}`;
const mark = (marks, uid) => marks.includes(uid) || marks.push(uid);
// The user a request's user_key ("nsp_pt6z/<md5 uid>-<md5 type>") names.
function caller(ctx, p) {
  const [uid, auth] = String(p.user_key || '').replace(`${NSP}/`, '').split('-');
  const u = findByMd5(ctx.db, uid, auth);
  if (!u) ctx.log(`notifications: unknown user_key ${p.user_key}`);
  return u;
}

function itemJson(ctx, n, u) {
  const from = ctx.db.users.find((x) => x.uid === n.uid);
  return {
    id: n.id, uid: md5(n.uid), auth: md5(n.auth), name: from ? `${from.firstName} ${from.lastName}` : '',
    avatar: `${ctx.baseUrl}/files/avatar-${n.uid}.png`, message: n.message, actionCode: n.action, dateCreated: n.date,
    seen: u && n.seen.includes(u.uid) ? 1 : 0, read: u && n.read.includes(u.uid) ? 1 : 0,
  };
}

const sendCount = (ctx, u) => ctx.publish(userTopic(u), { topic: 'update_count', count: unseen(u) });

// getnotifications_nsp_pt6z/: request is the page (from 1).
function getNotifications(ctx, p) {
  const u = caller(ctx, p);
  if (!u) return;
  const page = Math.max(1, Number(p.request) || 1);
  const notif = of(u).slice((page - 1) * PAGE, page * PAGE).map((n) => itemJson(ctx, n, u));
  ctx.publish(p.client_id || userTopic(u), { topic: 'getnotifications', notif, count: unseen(u) });
}

// tab_seen_nsp_pt6z/: nkeys are the ids the tab showed.
function tabSeen(ctx, p) {
  const u = caller(ctx, p);
  if (!u) return;
  const keys = (p.nkeys || []).map(String);
  of(u).filter((n) => keys.includes(String(n.id))).forEach((n) => mark(n.seen, u.uid));
  sendCount(ctx, u);
}

function markAllRead(ctx, p) {
  const u = caller(ctx, p);
  if (!u) return;
  of(u).forEach((n) => { mark(n.seen, u.uid); mark(n.read, u.uid); });
  sendCount(ctx, u);
}

function add(ctx, fields) {
  const n = { id: next++, seen: [], read: [], date: now(), ...fields };
  list.push(n);
  const readers = ctx.db.users.filter((u) => reaches(n, u));
  const item = itemJson(ctx, n, null);
  const topics = n.users ? readers.map(userTopic)
    : (n.audience.includes('all') ? Object.values(ROLES) : n.audience).map((r) => `${NSP}/${r}`);
  topics.forEach((t) => ctx.publish(t, item));
  readers.forEach((u) => sendCount(ctx, u));
  return n;
}

// Wraps the feed's addPost: a new published post notifies its class (members and their parents)
// or its newsfeed audience (everyone when none is chosen).
const onPost = (handle) => (f, ctx) => {
  const reply = handle(f, ctx);
  const p = reply.data;
  if (reply.status !== 1 || f.pid || p.status !== 1 || f.type === 'eventfeed') return reply;
  const c = p.classId && ctx.db.classes.find((x) => x.classId === p.classId);
  const users = c && ctx.db.users.filter((u) => c.members.includes(u.uid) || (u.children || []).some((k) => c.members.includes(k)));
  add(ctx, c ? { pid: p.id, uid: p.uid, auth: p.auth, action: 122, message: `posted in ${c.className}.`, users: users.map((u) => u.uid) }
    : { pid: p.id, uid: p.uid, auth: p.auth, action: 10, message: 'posted on the newsfeed.',
      audience: p.audience.length ? p.audience.map((a) => a.id.replace(/s$/, '')) : ['all'] });
  return reply;
};

// Wraps the feed's addComment: a new comment notifies the post's author (postOf(id) is the post).
const onComment = (handle, postOf) => (f, ctx) => {
  const reply = handle(f, ctx);
  const c = reply.data;
  const p = reply.status === 1 && !f.comment_id && postOf(c.bulletinId);
  if (p) {
    add(ctx, { pid: p.id, uid: c.userId, auth: c.userType, action: p.type === 'classfeed' ? 123 : 11,
      message: 'commented on your post.', users: [p.uid] });
  }
  return reply;
};

module.exports = { find, getNotifications, tabSeen, markAllRead, onPost, onComment };
