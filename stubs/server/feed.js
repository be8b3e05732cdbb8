// REST: the newsfeed, class feeds and event feeds (posts, likes, polls, pins, comments, pending
// posts, submissions and remarks, audiences, viewers) and the content a notification opens.
// Seeded from feed.json; new posts, comments, votes and submissions are kept in memory.
const fs = require('fs');
const path = require('path');
const { findByAuth, png } = require('./store');
const { ok, fail } = require('./reply');
const notif = require('./notif');

const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'feed.json'), 'utf8'));
const AUDIENCES = { students: 'Students', employees: 'Employees', parents: 'Parents' };
const GROUP = { 1: 'students', 2: 'employees', 5: 'parents' };
const PAGE = 10;
const COMMENT_PAGE = 5;
const now = () => Math.floor(Date.now() / 1000);
const blank = (v) => v == null || String(v).trim() === '';
const num = (v) => (blank(v) || String(v) === 'null' ? null : Number(v));

let state = null; // { posts, next }: made on first use from the seed
function data() {
  if (!state) {
    const posts = JSON.parse(JSON.stringify(seed.posts)).map((p) => ({
      likes: [], views: [], comments: [], poll: [], images: [], files: [], audience: [],
      submissions: [], remarks: [], pinned: 0, status: 1, updated: null, ...p,
      datePosted: now() - (p.ago || 0),
      pollEnd: p.poll && p.poll.length ? now() + (p.pollEndsIn || 86400) : null,
      submissionDate: p.submissionIn != null ? now() + p.submissionIn : null,
    }));
    const ids = (list) => list.map((x) => x.id);
    state = {
      posts,
      next: {
        post: Math.max(0, ...ids(posts)) + 1,
        comment: Math.max(0, ...posts.flatMap((p) => ids(p.comments))) + 1,
        choice: Math.max(0, ...posts.flatMap((p) => ids(p.poll))) + 1,
        remark: Math.max(0, ...posts.flatMap((p) => ids(p.remarks))) + 1,
      },
    };
  }
  return state;
}

const nameOf = (db, uid) => { const u = db.users.find((x) => x.uid === uid); return u ? `${u.firstName} ${u.lastName}` : ''; };
const avatarOf = (baseUrl, uid) => `${baseUrl}/files/avatar-${uid}.png`;
// A seeded attachment's address: served under /files/ (a placeholder made on first use).
function fileUrl(db, baseUrl, name) {
  if (/^https?:/.test(name)) return name;
  if (!db.files.has(name)) {
    db.files.set(name, /\.png$/.test(name) ? { type: 'image/png', body: png(name) } : { type: 'application/octet-stream', body: Buffer.from(name) });
  }
  return `${baseUrl}/files/${name}`;
}
const mine = (x, u) => x.uid === u.uid && x.auth === u.userType;
const classOf = (db, id) => db.classes.find((c) => String(c.classId) === String(id));
// A class's teachers are its employee members; parents belong through their children.
const isTeacher = (db, c, u) => !!c && u.userType === 2 && c.members.includes(u.uid);
const inClass = (db, c, u) => !!c && (c.members.includes(u.uid) || (u.children || []).some((k) => c.members.includes(k)));
const pad = (n) => String(n).padStart(2, '0');
// Dates as the app reads them: "yyyy-MM-dd HH:mm:ss", Manila time (UTC+8).
function manila(sec) {
  const d = new Date((sec + 8 * 3600) * 1000);
  return `${d.getUTCFullYear()}-${pad(d.getUTCMonth() + 1)}-${pad(d.getUTCDate())} ${pad(d.getUTCHours())}:${pad(d.getUTCMinutes())}:${pad(d.getUTCSeconds())}`;
}
const MONTHS = ['january', 'february', 'march', 'april', 'may', 'june', 'july', 'august', 'september', 'october', 'november', 'december'];
// "MM/dd/yyyy hh:mm a" or "MMMM dd, yyyy hh:mm a", Manila time -> epoch seconds (null if neither).
function parseDate(s) {
  const m = /^(\d{1,2})\/(\d{1,2})\/(\d{4}) (\d{1,2}):(\d{2}) ?([AP]M)$/i.exec(String(s).trim()) ||
    /^([A-Za-z]+) (\d{1,2}), (\d{4}) (\d{1,2}):(\d{2}) ?([AP]M)$/i.exec(String(s).trim());
  if (!m) return null;
  const month = /^\d+$/.test(m[1]) ? Number(m[1]) - 1 : MONTHS.indexOf(m[1].toLowerCase());
  const hour = (Number(m[4]) % 12) + (m[6].toUpperCase() === 'PM' ? 12 : 0);
  return Date.UTC(Number(m[3]), month, Number(m[2]), hour, Number(m[5])) / 1000 - 8 * 3600;
}

// Who may see a post: the newsfeed by audience (none: everyone), a class's feed its members.
function canSee(db, p, u) {
  if (mine(p, u) || u.userType === 3) return true;
  if (p.type === 'classfeed') return inClass(db, classOf(db, p.classId), u);
  return p.audience.length === 0 || p.audience.includes(GROUP[u.userType]);
}
// Who manages a post: its author, an admin on the newsfeed, the class's teacher on its feed.
const canManage = (db, p, u) => mine(p, u) || (p.type === 'classfeed' ? isTeacher(db, classOf(db, p.classId), u) : u.userType === 3);

function commentJson(db, baseUrl, p, c) {
  return {
    id: c.id, bulletinId: p.id, userId: c.uid, userType: c.auth, img: avatarOf(baseUrl, c.uid), name: nameOf(db, c.uid),
    comment: c.comment, dateCommented: c.date, dateUpdated: c.updated || null,
  };
}
const pollJson = (db, p, u) => p.poll.map((c) => ({
  id: c.id, choices: c.choices, votes: c.voters.length, userVote: c.voters.map((v) => nameOf(db, v.uid)),
  isVoted: c.voters.some((v) => mine(v, u)) ? 1 : 0,
}));

function postJson(db, baseUrl, p, u) {
  const c = classOf(db, p.classId);
  const handedIn = p.submissions.some((s) => mine(s, u) || (u.children || []).includes(s.uid));
  const hasRequest = p.submission !== 2;
  return {
    id: p.id, uid: p.uid, auth: p.auth, name: nameOf(db, p.uid), avatar: avatarOf(baseUrl, p.uid),
    post: p.post, datePosted: p.datePosted, dateUpdated: p.updated,
    likes: p.likes.length, isLiked: p.likes.some((l) => mine(l, u)) ? '1' : '0', views: p.views.length,
    commentCount: p.comments.length,
    comments: [...p.comments].sort((a, b) => b.id - a.id).slice(0, 2).map((x) => commentJson(db, baseUrl, p, x)),
    poll: pollJson(db, p, u), pollEnd: p.pollEnd, showPoll: p.poll.length ? 1 : 0,
    images: p.images.map((x) => fileUrl(db, baseUrl, x)),
    files: p.files.map((x) => ({ ...x, file: fileUrl(db, baseUrl, x.file) })),
    video: p.video ? fileUrl(db, baseUrl, p.video) : null,
    link: p.link || null, linkImg: p.linkImg || null, linkTitle: p.linkTitle || null, linkDesc: p.linkDesc || null,
    audience: p.audience.map((id) => ({ id, name: AUDIENCES[id] })),
    pinned: p.pinned, classId: p.classId || null, status: p.status,
    submission: p.submission, submissionDate: p.submissionDate != null ? manila(p.submissionDate) : null,
    submitStatus: !hasRequest ? 0 : (isTeacher(db, c, u) || mine(p, u)) ? 2 : handedIn ? 1 : 0,
    gradeStatus: p.remarks.some((r) => r.student === u.uid || (u.children || []).includes(r.student)) ? 1 : 0,
  };
}

// The caller (uid + auth) and the post (pid) they can see, or the refusal.
function callerOf(db, f) {
  const u = findByAuth(db, f.uid, f.auth);
  return u ? { u } : { refusal: fail('Unknown user.') };
}
function postFor(db, f) {
  const { u, refusal } = callerOf(db, f);
  if (refusal) return { refusal };
  const p = data().posts.find((x) => String(x.id) === String(f.pid));
  return p && canSee(db, p, u) ? { u, p } : { refusal: fail('Post not found.') };
}
// The feed the fields name: type + class_id / event_id.
function inFeed(db, f, p) {
  if (f.type === 'classfeed') return p.type === 'classfeed' && String(p.classId) === String(f.class_id);
  if (f.type === 'eventfeed') return p.type === 'eventfeed' && String(p.eventId) === String(f.event_id);
  return p.type === 'home';
}

function displayPost(f, { db, baseUrl }) {
  const { u, refusal } = callerOf(db, f);
  if (refusal) return refusal;
  if (!blank(f.pid) && String(f.pid) !== 'null') {
    const { p, refusal: none } = postFor(db, f);
    return none || ok([postJson(db, baseUrl, p, u)], 'Post loaded.');
  }
  if (f.type === 'classfeed' && !inClass(db, classOf(db, f.class_id), u) && u.userType !== 3) return fail('You are not in this class.');
  const minId = num(f.min_id) || 0;
  const page = data().posts
    .filter((p) => p.status === 1 && inFeed(db, f, p) && canSee(db, p, u) && (minId <= 0 || p.id < minId))
    .sort((a, b) => b.id - a.id).slice(0, PAGE);
  return ok(page.map((p) => postJson(db, baseUrl, p, u)), 'Posts loaded.');
}

function pendingList(f, { db, baseUrl }) {
  const { u, refusal } = callerOf(db, f);
  if (refusal) return refusal;
  if (!isTeacher(db, classOf(db, f.class_id), u)) return fail('Only the teacher can see pending posts.');
  const list = data().posts.filter((p) => p.status === 0 && p.type === 'classfeed' && String(p.classId) === String(f.class_id))
    .sort((a, b) => b.id - a.id);
  return ok(list.map((p) => postJson(db, baseUrl, p, u)), 'Pending posts loaded.');
}

function pendingPost(f, { db }) {
  const { u, p, refusal } = postFor(db, f);
  if (refusal) return refusal;
  if (p.status !== 0) return fail('This post is not pending.');
  if (!isTeacher(db, classOf(db, p.classId), u)) return fail('Only the teacher can approve posts.');
  if (String(f.confirm) === '1') { p.status = 1; return ok(null, 'Post approved.'); }
  data().posts.splice(data().posts.indexOf(p), 1);
  return ok(null, 'Post declined.');
}

function addPost(f, { db, baseUrl }) {
  const { u, refusal } = callerOf(db, f);
  if (refusal) return refusal;
  const files = f._files || [];
  const classId = num(f.class_id);
  const type = f.type === 'classfeed' ? 'classfeed' : f.type === 'eventfeed' ? 'eventfeed' : 'home';
  if (type === 'home' && ![2, 3].includes(u.userType)) return fail('Only teachers and staff can post on the newsfeed.');
  if (type === 'classfeed' && (!inClass(db, classOf(db, classId), u) || u.userType === 5)) return fail('You cannot post in this class.');
  const choices = blank(f.choices) ? [] : String(f.choices).split('this_is_space');
  if (choices.some((c) => blank(c))) return fail('Poll choices cannot be empty.');
  if (blank(f.post) && !choices.length && !files.length && blank(f.previewUrl)) return fail('Your post is empty.');
  const teacher = type !== 'classfeed' || isTeacher(db, classOf(db, classId), u);
  let p;
  if (!blank(f.pid)) {
    ({ p } = postFor(db, f));
    if (!p || !mine(p, u)) return fail('You can only edit your own posts.');
    p.updated = now();
  } else {
    p = {
      id: data().next.post++, uid: u.uid, auth: u.userType, type, classId, eventId: num(f.event_id) || (type === 'eventfeed' ? classId : null),
      datePosted: now(), updated: null, likes: [], views: [], comments: [], poll: [], images: [], files: [], audience: [],
      submissions: [], remarks: [], pinned: 0, submission: 2, submissionDate: null, pollEnd: null,
    };
    data().posts.push(p);
    p.audience = Object.keys(f).filter((k) => k.startsWith('audience_filter')).flatMap((k) => [].concat(f[k]))
      .filter((a) => AUDIENCES[a]);
  }
  p.post = f.post || '';
  p.status = teacher ? 1 : 0;
  if (!blank(f.previewUrl)) Object.assign(p, { link: f.previewUrl, linkImg: f.previewImages, linkTitle: f.previewInputTitle, linkDesc: f.previewInputDescription });
  if (choices.length && !p.poll.some((c) => c.voters.length)) {
    p.poll = choices.map((choice) => ({ id: data().next.choice++, choices: choice, voters: [] }));
    p.pollEnd = parseDate(f.poll_date) || now() + 3600;
  }
  if (String(f.submission_date) === '1') Object.assign(p, { submission: 1, submissionDate: now() });
  else if (!blank(f.submission_date)) Object.assign(p, { submission: 0, submissionDate: parseDate(f.submission_date) });
  const upload = (kind) => files.filter((x) => x.field.startsWith(`${kind}-upload-drag`));
  if (upload('image').length) p.images = upload('image').map((x) => x.url);
  if (upload('file').length) p.files = upload('file').map((x) => ({ file: x.url, name: x.name, size: x.size }));
  if (upload('video').length) p.video = upload('video')[0].url;
  return ok(postJson(db, baseUrl, p, u), p.status === 1 ? 'Posted.' : "Your post is waiting for the teacher's approval.");
}

function deletePost(f, { db }) {
  const { u, p, refusal } = postFor(db, f);
  if (refusal) return refusal;
  if (!canManage(db, p, u)) return fail('You cannot delete this post.');
  data().posts.splice(data().posts.indexOf(p), 1);
  return ok(null, 'Post deleted.');
}

function likePost(f, { db }) {
  const { u, p, refusal } = postFor(db, f);
  if (refusal) return refusal;
  p.likes = p.likes.filter((l) => !mine(l, u));
  if (String(f.like) === '1') p.likes.push({ uid: u.uid, auth: u.userType });
  return ok({ likes: p.likes.length, isLiked: String(f.like) === '1' ? '1' : '0' }, String(f.like) === '1' ? 'Liked.' : 'Unliked.');
}

function addVote(f, { db }) {
  const { u, p, refusal } = postFor(db, f);
  if (refusal) return refusal;
  const choice = p.poll.find((c) => String(c.id) === String(f.choice_id));
  if (!choice) return fail('No such choice.');
  if (mine(p, u)) return fail('You cannot vote on your own poll.');
  if (p.pollEnd != null && p.pollEnd < now()) return fail('This poll has ended.');
  p.poll.forEach((c) => { c.voters = c.voters.filter((v) => !mine(v, u)); });
  choice.voters.push({ uid: u.uid, auth: u.userType });
  return ok(pollJson(db, p, u), 'Vote counted.');
}

function pinPost(f, { db }) {
  const { u, p, refusal } = postFor(db, f);
  if (refusal) return refusal;
  const allowed = p.type === 'classfeed' ? isTeacher(db, classOf(db, p.classId), u) : u.userType === 3;
  if (!allowed) return fail('You cannot pin this post.');
  p.pinned = String(f.pin) === '1' ? 1 : 0;
  return ok(null, p.pinned ? 'Post pinned.' : 'Post unpinned.');
}

// log_type 1 and up: the caller viewed the attachments; the reply lists the viewers (log_type 0:
// the likers).
function logPostView(f, { db, baseUrl }) {
  const { u, p, refusal } = postFor(db, f);
  if (refusal) return refusal;
  const likers = String(f.log_type) === '0';
  if (!likers && !p.views.some((v) => mine(v, u))) p.views.push({ uid: u.uid, auth: u.userType });
  const people = likers ? p.likes : p.views;
  return ok({ count: people.length, users: people.map((v) => ({ uid: v.uid, name: nameOf(db, v.uid), avatar: avatarOf(baseUrl, v.uid) })) },
    likers ? 'Likes loaded.' : 'Viewers loaded.');
}

function submissionOpen(p) {
  if (p.submission === 2) return 'This post takes no submissions.';
  if (p.submission === 0 && p.submissionDate < now()) return 'The submission date has passed.';
  return null;
}

function checkDate(f, { db }) {
  const { p, refusal } = postFor(db, f);
  if (refusal) return refusal;
  const closed = submissionOpen(p);
  return closed ? fail(closed) : ok(1, 'Submissions are open.');
}

function submitFile(f, { db }) {
  const { u, p, refusal } = postFor(db, f);
  if (refusal) return refusal;
  if (u.userType !== 1) return fail('Only students can submit.');
  const closed = submissionOpen(p);
  if (closed) return fail(closed);
  const files = (f._files || []).filter((x) => x.field.startsWith('file_submit'));
  if (!files.length && blank(f.content)) return fail('Please select a file or add a caption to submit.');
  p.submissions = p.submissions.filter((s) => !mine(s, u));
  p.submissions.push({ uid: u.uid, auth: u.userType, content: f.content || '', files: files.map((x) => ({ file: x.url, alt: x.name })), date: now() });
  return ok(null, 'Submitted.');
}

// A student sees the remarks on their work (a parent their child's), the teacher all of them.
function viewRemarks(f, { db, baseUrl }) {
  const { u, p, refusal } = postFor(db, f);
  if (refusal) return refusal;
  const all = isTeacher(db, classOf(db, p.classId), u) || mine(p, u);
  const list = p.remarks.filter((r) => all || r.student === u.uid || (u.children || []).includes(r.student));
  return ok(list.map((r) => ({
    id: r.id, name: nameOf(db, r.teacher), avatar: avatarOf(baseUrl, r.teacher), remarks: r.remarks, grade: r.grade, dateCreated: r.date,
  })), 'Remarks loaded.');
}

// The files handed in for the post (type 1 an image): the teacher sees all, a student their own.
function viewSubmissions(f, { db, baseUrl }) {
  const { u, p, refusal } = postFor(db, f);
  if (refusal) return refusal;
  const all = isTeacher(db, classOf(db, p.classId), u) || mine(p, u);
  return ok(p.submissions.filter((s) => all || mine(s, u) || (u.children || []).includes(s.uid)).flatMap((s) => s.files.map((x) => ({
    type: /\.(png|jpe?g|gif)$/i.test(x.alt) ? 1 : 2, file: fileUrl(db, baseUrl, x.file), alt: x.alt,
  }))), 'Submissions loaded.');
}

function getAudience(f, { db }) {
  const { refusal } = callerOf(db, f);
  if (refusal) return refusal;
  const audience = f.type === 'home' ? Object.entries(AUDIENCES).map(([id, name]) => ({ id, name })) : [];
  return ok({ audience }, 'Audiences loaded.');
}

function loadMoreComments(f, { db, baseUrl }) {
  const { p, refusal } = postFor(db, f);
  if (refusal) return refusal;
  const minId = num(f.min_id) || 0;
  const page = p.comments.filter((c) => minId <= 0 || c.id < minId).sort((a, b) => b.id - a.id).slice(0, COMMENT_PAGE);
  return ok(page.map((c) => commentJson(db, baseUrl, p, c)), 'Comments loaded.');
}

// A new comment, or with comment_id the edit of the caller's own.
function addComment(f, { db, baseUrl }) {
  const { u, p, refusal } = postFor(db, f);
  if (refusal) return refusal;
  if (blank(f.comment)) return fail('Your comment is empty.');
  let c;
  if (!blank(f.comment_id)) {
    c = p.comments.find((x) => String(x.id) === String(f.comment_id));
    if (!c || !mine(c, u)) return fail('You can only edit your own comments.');
    Object.assign(c, { comment: f.comment, updated: now() });
  } else {
    c = { id: data().next.comment++, uid: u.uid, auth: u.userType, comment: f.comment, date: now() };
    p.comments.push(c);
  }
  return ok(commentJson(db, baseUrl, p, c), c.updated ? 'Comment updated.' : 'Comment added.');
}

function deleteComment(f, { db }) {
  const { u, p, refusal } = postFor(db, f);
  if (refusal) return refusal;
  const c = p.comments.find((x) => String(x.id) === String(f.comment_id));
  if (!c) return fail('Comment not found.');
  if (!mine(c, u) && !canManage(db, p, u)) return fail('You cannot delete this comment.');
  p.comments.splice(p.comments.indexOf(c), 1);
  return ok(null, 'Comment deleted.');
}

// What a notification opens: the post (with class_item for a class post), or with flag 1
// { class_item, feed_item }.
function notificationContents(flagged) {
  return (f, { db, baseUrl }) => {
    const n = notif.find(f.notif_id);
    if (!n) return fail('Notification not found.');
    const { u, p, refusal } = postFor(db, { ...f, pid: n.pid });
    if (refusal) return refusal;
    const c = classOf(db, p.classId);
    const classItem = c ? { id: c.classId, className: c.className, owner: isTeacher(db, c, u) ? 1 : 0 } : null;
    const post = postJson(db, baseUrl, p, u);
    return ok(flagged ? { class_item: classItem, feed_item: post } : { ...post, class_item: classItem }, 'Notification loaded.');
  };
}

const route = (module, fn, handle) => ({ match: { api: 'Newsfeed', module, function: fn }, handle });
module.exports = [
  route('Dashboard', 'displayPost', displayPost),
  route('EDashboard', 'pendingList', pendingList),
  route('EDashboard', 'pendingPost', pendingPost),
  route('Dashboard', 'addPost', notif.onPost(addPost)),
  route('Dashboard', 'deletePost', deletePost),
  route('Dashboard', 'likePost', likePost),
  route('Dashboard', 'addVote', addVote),
  route('Dashboard', 'pinPost', pinPost),
  route('Dashboard', 'logPostView', logPostView),
  route('EDashboard', 'checkDate', checkDate),
  route('EDashboard', 'submitFile', submitFile),
  route('EDashboard', 'viewRemarks', viewRemarks),
  route('EDashboard', 'viewSubmissions', viewSubmissions),
  route('Dashboard', 'getAudience', getAudience),
  route('Dashboard', 'loadMoreComments', loadMoreComments),
  route('Dashboard', 'addComment', notif.onComment(addComment, (id) => data().posts.find((p) => p.id === id))),
  route('Dashboard', 'deleteComment', deleteComment),
  { match: { api: 'Notification', module: 'GlobalNotif', function: 'getNotificationContents', flag: '1' }, handle: notificationContents(true) },
  { match: { api: 'Notification', module: 'GlobalNotif', function: 'getNotificationContents' }, handle: notificationContents(false) },
];
