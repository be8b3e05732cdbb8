// REST: e-learning (api Elearning): the user's classes, entering and joining (by class code),
// deleting or leaving, students and their join requests, collaborating teachers and their
// invitations, lesson plans and activities. Memberships are data.json's classes (shared with the
// feeds): a class's teachers are its employee members. Codes, invitations, join requests, lessons
// and activities are seeded from classes.json and kept in memory. Pages start at 0.
const fs = require('fs');
const path = require('path');
const { findByAuth } = require('./store');
const { ok, fail } = require('./reply');

const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'classes.json'), 'utf8'));
const CLASS_PAGE = 5;
const PAGE = 10;
const blank = (v) => v == null || String(v).trim() === '' || String(v) === 'null';
const num = (v) => (blank(v) ? null : Number(v));
const list = (v) => [].concat(v ?? []).map(Number);

let state = null;
const data = () => state || (state = JSON.parse(JSON.stringify(seed)));

const nameOf = (u) => `${u.firstName} ${u.lastName}`;
const avatar = (ctx, uid) => `${ctx.baseUrl}/files/avatar-${uid}.png`;
const classOf = (db, id) => db.classes.find((c) => c.classId === num(id));
const isTeacher = (c, u) => !!c && u.userType === 2 && c.members.includes(u.uid);
const inClass = (c, u) => !!c && (c.members.includes(u.uid) || (u.children || []).some((k) => c.members.includes(k)));
const found = (s, search) => blank(search) || s.toLowerCase().includes(String(search).trim().toLowerCase());
const page = (items, f, size) => items.slice((num(f.page) || 0) * size, ((num(f.page) || 0) + 1) * size);
const out = (c, u) => ({ id: c.classId, className: c.className, owner: isTeacher(c, u) ? 1 : 0, classCode: data().codes[c.classId] });

// Runs handle(f, ctx, user, class) for a known caller; with need 'member' or 'teacher' the class
// named by class_id must exist and the caller belong to it (or teach it).
const call = (need, handle) => (f, ctx) => {
  const u = findByAuth(ctx.db, f.uid, f.auth);
  if (!u) return fail('Unknown user.');
  const c = classOf(ctx.db, f.class_id);
  if (need && !c) return fail('This class does not exist.');
  if (need === 'member' && !inClass(c, u)) return fail('You are not a member of this class.');
  if (need === 'teacher' && !isTeacher(c, u)) return fail("Only the class's teachers can do this.");
  return handle(f, ctx, u, c);
};

function getClasses(f, ctx, u) {
  const mine = ctx.db.classes
    .filter((c) => inClass(c, u) && (num(f.owner) !== 1 || isTeacher(c, u)) && found(c.className, f.search))
    .sort((a, b) => b.classId - a.classId);
  const items = page(mine, f, CLASS_PAGE).map((c) => out(c, u));
  return ok(items, items.length ? 'Classes loaded.' : 'No classes yet.');
}

// One function, three callers: a user joining by code, a teacher adding students (members[]) or
// accepting one (sid).
function joinClass(f, ctx, u) {
  if (blank(f.class_id)) {
    const code = String(f.code || '').trim().toUpperCase();
    const id = Object.keys(data().codes).find((k) => data().codes[k] === code);
    const c = id && classOf(ctx.db, id);
    if (!c) return fail('Invalid class code.');
    if (c.members.includes(u.uid)) return fail(`You are already in ${c.className}.`);
    c.members.push(u.uid);
    data().requests = data().requests.filter((r) => !(r.classId === c.classId && r.uid === u.uid));
    return ok(out(c, u), `You have joined ${c.className}.`);
  }
  return call('teacher', (f2, ctx2, t, c) => {
    const ids = f.sid != null ? [num(f.sid)] : list(f['members[]']);
    const students = ids.map((id) => ctx.db.users.find((s) => s.uid === id && s.userType === 1)).filter((s) => s && !c.members.includes(s.uid));
    if (!students.length) return fail('Choose students who are not in the class yet.');
    students.forEach((s) => c.members.push(s.uid));
    data().requests = data().requests.filter((r) => !(r.classId === c.classId && ids.includes(r.uid)));
    return ok(null, students.length === 1 ? `${nameOf(students[0])} has been added to the class.` : `${students.length} students added.`);
  })(f, ctx);
}

// The teacher deletes the class, a member leaves it; both give their password.
function deleteClass(f, ctx, u, c) {
  if (String(f.password ?? '') !== u.password) return fail('Incorrect password.');
  if (isTeacher(c, u)) {
    ctx.db.classes.splice(ctx.db.classes.indexOf(c), 1);
    return ok(null, `${c.className} has been deleted.`);
  }
  if (!c.members.includes(u.uid)) return fail('You are not a member of this class.');
  c.members.splice(c.members.indexOf(u.uid), 1);
  return ok(null, `You have left ${c.className}.`);
}

const enterClass = (f, ctx, u, c) => ok(out(c, u), `Welcome to ${c.className}.`);

function requestCount(f, ctx, u) {
  const { invites, requests } = data();
  const teaching = (r) => isTeacher(classOf(ctx.db, r.classId), u);
  return ok(invites.filter((i) => i.uid === u.uid).length + requests.filter(teaching).length, '');
}

function collabRequests(f, ctx, u) {
  const mine = data().invites
    .map((i) => ({ i, c: classOf(ctx.db, i.classId), from: ctx.db.users.find((x) => x.uid === i.from) }))
    .filter(({ i, c }) => i.uid === u.uid && c && found(c.className, f.search));
  return ok(page(mine, f, PAGE).map(({ c, from }) => ({ classId: c.classId, className: c.className, from: from ? nameOf(from) : '' })), '');
}

// flag 1 accepts the invitation (the user then teaches the class), 0 declines it.
function manageInvites(f, ctx, u, c) {
  const { invites } = data();
  const invite = invites.find((i) => i.classId === c.classId && i.uid === u.uid);
  if (!invite) return fail('No such invitation.');
  invites.splice(invites.indexOf(invite), 1);
  if (num(f.flag) !== 1) return ok(null, 'Invitation declined.');
  if (!c.members.includes(u.uid)) c.members.push(u.uid);
  return ok(null, `You now teach ${c.className}.`);
}

const people = (ctx, users, f) => {
  const hits = users.filter((x) => found(nameOf(x), f.search));
  return { list: page(hits, f, PAGE).map((x) => ({ id: x.uid, name: nameOf(x), avatar: avatar(ctx, x.uid) })), total: hits.length };
};

// The class's other teachers.
const getTeachers = (f, ctx, u, c) =>
  ok(people(ctx, ctx.db.users.filter((x) => x.userType === 2 && x.uid !== u.uid && c.members.includes(x.uid)), f), '');

const pendingCollab = (f, ctx, u, c) => ok(people(ctx, data().invites.filter((i) => i.classId === c.classId)
  .map((i) => ctx.db.users.find((x) => x.uid === i.uid)).filter(Boolean), f), '');

function shareClass(f, ctx, u, c) {
  const { invites } = data();
  const ids = list(f['collab_ids[]']).filter((id) => ctx.db.users.some((x) => x.uid === id && x.userType === 2) &&
    !c.members.includes(id) && !invites.some((i) => i.classId === c.classId && i.uid === id));
  if (!ids.length) return fail('Choose teachers to share this class with.');
  ids.forEach((id) => invites.push({ classId: c.classId, uid: id, from: u.uid }));
  return ok(null, 'Invitations sent.');
}

function deleteCollab(f, ctx, u, c) {
  const t = ctx.db.users.find((x) => x.uid === num(f.collab_id) && x.userType === 2 && x.uid !== u.uid);
  if (!t || !c.members.includes(t.uid)) return fail('This teacher does not teach the class.');
  c.members.splice(c.members.indexOf(t.uid), 1);
  return ok(null, `${nameOf(t)} no longer teaches this class.`);
}

const getLessons = (f, ctx, u, c) => ok(data().lessons.filter((l) => l.classId === c.classId), '');

// Members (status 1) and, for its teachers, students asking to join (status 0).
function getStudentList(f, ctx, u, c) {
  const student = (id, status) => ({ x: ctx.db.users.find((s) => s.uid === id && s.userType === 1), status });
  const rows = [...c.members.map((id) => student(id, 1)),
    ...(isTeacher(c, u) ? data().requests.filter((r) => r.classId === c.classId).map((r) => student(r.uid, 0)) : [])]
    .filter(({ x }) => x && found(nameOf(x), f.search));
  return ok({ list: page(rows, f, PAGE).map(({ x, status }) => ({ id: x.uid, name: nameOf(x), avatar: avatar(ctx, x.uid), status })), total: rows.length }, '');
}

// The school's students who are not in the class, to add.
const getStudents = (f, ctx, u, c) =>
  ok(people(ctx, ctx.db.users.filter((x) => x.userType === 1 && !c.members.includes(x.uid)), f).list.map((s) => ({ ...s, status: 0 })), '');

// flag 1 declines a student's join request, 0 removes a member.
function declineRequest(f, ctx, u, c) {
  const s = ctx.db.users.find((x) => x.uid === num(f.sid) && x.userType === 1);
  if (num(f.flag) === 1) {
    const { requests } = data();
    const r = s && requests.find((q) => q.classId === c.classId && q.uid === s.uid);
    if (!r) return fail('No pending request from this student.');
    requests.splice(requests.indexOf(r), 1);
    return ok(null, 'Request declined.');
  }
  if (!s || !c.members.includes(s.uid)) return fail('This student is not in the class.');
  c.members.splice(c.members.indexOf(s.uid), 1);
  return ok(null, `${nameOf(s)} has been removed from the class.`);
}

const activityFor = (ctx, u, id) => {
  const a = data().activities.find((x) => x.id === num(id));
  if (!a) return { refusal: fail('No such activity.') };
  return inClass(classOf(ctx.db, a.classId), u) ? { a } : { refusal: fail('You are not a member of this class.') };
};

function activityInfo(f, ctx, u) {
  const { a, refusal } = activityFor(ctx, u, f.act_id);
  return refusal || ok({ id: a.id, title: a.title, items: a.items }, '');
}

// The user's (or, for a parent, their child's) standing on the activity.
function activityStatus(f, ctx, u, c) {
  const { a, refusal } = activityFor(ctx, u, f.assign_id);
  if (refusal) return refusal;
  if (a.classId !== c.classId) return fail('No such activity in this class.');
  const s = a.submitted.find((x) => x.uid === u.uid || (u.children || []).includes(x.uid));
  return ok({ title: a.title, status: s ? 'Submitted' : 'Not submitted', score: s ? s.score : null }, '');
}

const route = (module, fn, handle, extra = {}) => ({ match: { api: 'Elearning', module, function: fn, ...extra }, handle });
module.exports = [
  route('EClasses', 'getClasses', call(null, getClasses)),
  route('EClasses', 'checkClassPriv', call('member', enterClass)),
  route('EClass', 'joinClass', call(null, joinClass)),
  route('EClass', 'deleteClass', call('member', deleteClass)),
  route('EClass', 'getStudentList', call('member', getStudentList)),
  route('EClass', 'getStudents', call('teacher', getStudents)),
  route('EClass', 'declineRequest', call('teacher', declineRequest)),
  route('ECollab', 'getAllRequestCount', call(null, requestCount)),
  route('ECollab', 'getCollabRequest', call(null, collabRequests)),
  route('ECollab', 'manageInvites', call('exists', manageInvites)),
  route('ESharedWith', 'getTeachers', call('teacher', getTeachers)),
  route('ESharedWith', 'getPendingCollab', call('teacher', pendingCollab)),
  route('ESharedWith', 'shareClass', call('teacher', shareClass)),
  route('ESharedWith', 'deleteCollab', call('teacher', deleteCollab)),
  route('ELessonPlan', 'getLessonPlans', call('member', getLessons)),
  route('EActivity', 'getActivityInfo', call(null, activityInfo)),
  route('EActivity', 'studentActivityStatus', call('member', activityStatus)),
];
