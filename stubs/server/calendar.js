// REST: the school calendar (events by month, add and edit). Events are kept in memory, seeded from
// calendar.json. Times travel as Asia/Manila wall time ("yyyy-MM-dd HH:mm:ss") into the server and
// as epoch seconds out of it. An event is seen by its audiences (0 all, or the user type), by its
// creator and, for a class event, by the class's members.
const path = require('path');
const { findByAuth } = require('./store');
const { ok, fail } = require('./reply');

const ZONE = 8 * 3600 * 1000; // Asia/Manila, UTC+8 all year
const blank = (v) => v == null || String(v).trim() === '';
const num = (v) => (blank(v) ? 0 : Number(v));

// "yyyy-MM-dd HH:mm:ss" in Manila time -> epoch ms (NaN when malformed).
function parse(s) {
  const m = /^(\d{4})-(\d{2})-(\d{2}) (\d{2}):(\d{2}):(\d{2})$/.exec(String(s || '').trim());
  return m ? Date.UTC(m[1], m[2] - 1, m[3], m[4], m[5], m[6]) - ZONE : NaN;
}

function seed() {
  const now = new Date(Date.now() + ZONE);
  const events = require(path.join(__dirname, 'calendar.json')).events.map((e, i) => {
    const at = (day, time) => {
      const [h, min] = time.split(':').map(Number);
      return Date.UTC(now.getUTCFullYear(), now.getUTCMonth() + e.month, day, h, min) - ZONE;
    };
    return {
      id: i + 1, title: e.title, start: at(e.startDay, e.start), end: at(e.endDay, e.end),
      audiences: e.audiences, class_code: e.class_code, has_class: e.has_class,
      is_holiday: e.is_holiday, is_whole_day: e.is_whole_day, creator: e.creator,
    };
  });
  return { events };
}

const state = (ctx) => ctx.calendar || (ctx.calendar = seed());
const member = (db, u, classId) => u.userType === 3 ||
  (db.classes.find((c) => c.classId === classId)?.members || []).includes(u.uid);

function caller(db, f) {
  const u = findByAuth(db, f.uid, f.auth);
  if (!u) return { refusal: fail('Unknown user.') };
  if (u.locked) return { refusal: fail('Your account is locked.') };
  return { u };
}

// Whole-day events last until the end of their last day.
const ends = (e) => (e.is_whole_day === 1 || e.is_holiday === 1 ? e.end + 24 * 3600 * 1000 - 1000 : e.end);

function out(e) {
  const now = Date.now();
  return {
    id: e.id, title: e.title, date_start: Math.floor(e.start / 1000), date_end: Math.floor(e.end / 1000),
    has_class: e.has_class, is_holiday: e.is_holiday, is_whole_day: e.is_whole_day,
    class_code: e.class_code, audiences: e.audiences, event_status: e.start <= now && now <= ends(e) ? 1 : 0,
  };
}

// Events of month/year (Manila) for the user: the school's (or one class's when class_id is given).
function getEvents(f, ctx) {
  const { db } = ctx;
  const { u, refusal } = caller(db, f);
  if (refusal) return refusal;
  const month = num(f.month); const year = num(f.year); const classId = num(f.class_id);
  if (!(month >= 1 && month <= 12) || !(year > 0)) return fail('Please choose a month.');
  if (classId && !member(db, u, classId)) return fail('You are not a member of this class.');
  const from = Date.UTC(year, month - 1, 1) - ZONE;
  const to = Date.UTC(year, month, 1) - ZONE;
  const seen = (e) => (classId
    ? e.class_code === classId
    : (e.class_code === 0
      ? e.creator === u.uid || u.userType === 3 || e.audiences.some((a) => a === 0 || a === u.userType)
      : member(db, u, e.class_code)));
  const events = state(ctx).events
    .filter((e) => seen(e) && e.start < to && ends(e) >= from)
    .sort((a, b) => a.start - b.start || a.id - b.id);
  return ok(events.map(out), events.length ? 'Events loaded.' : 'No events this month.');
}

// Adds an event, or updates the one calendar_code names.
function addEvent(f, ctx) {
  const { db } = ctx;
  const { u, refusal } = caller(db, f);
  if (refusal) return refusal;
  if (u.userType === 1 || u.userType === 5) return fail('Only school staff can add events.');
  if (blank(f.title)) return fail('Please enter a title.');
  const start = parse(f.date_start); const end = parse(f.date_end);
  if (Number.isNaN(start) || Number.isNaN(end)) return fail('Please enter a valid start and end date.');
  if (end < start) return fail('The end must not be before the start.');
  const classCode = num(f.class_code);
  if (classCode && !db.classes.some((c) => c.classId === classCode)) return fail('Class not found.');
  if (classCode && !member(db, u, classCode)) return fail('You are not a member of this class.');
  const audiences = String(f.audiences || '').split(',').filter((a) => !blank(a)).map(Number)
    .filter((a) => [0, 1, 2].includes(a));
  const fields = {
    title: String(f.title).trim(), start, end, class_code: classCode,
    audiences: audiences.length ? [...new Set(audiences)] : [0],
    has_class: num(f.has_classes), is_holiday: num(f.is_holiday), is_whole_day: num(f.is_allday),
  };
  const { events } = state(ctx);
  if (!blank(f.calendar_code)) {
    const e = events.find((x) => x.id === num(f.calendar_code));
    if (!e) return fail('Event not found.');
    if (e.creator !== u.uid && u.userType !== 3) return fail('You can only edit your own events.');
    Object.assign(e, fields);
    return ok(out(e), 'Event updated.');
  }
  const e = { id: Math.max(0, ...events.map((x) => x.id)) + 1, creator: u.uid, ...fields };
  events.push(e);
  return ok(out(e), 'Event added.');
}

module.exports = [
  { match: { api: 'Calendar', module: 'Events', function: 'getEvents' }, handle: getEvents },
  { match: { api: 'Calendar', module: 'Events', function: 'addEvent' }, handle: addEvent },
];
