// REST: accounts (login / re-validate, bind SIS account, change password).
const crypto = require('crypto');
const { findByLogin, findByAuth, publicUser } = require('./store');
const { ok, fail } = require('./reply');

const blank = (v) => v == null || String(v).trim() === '';

function login(f, { db, baseUrl }) {
  if (blank(f.username) || blank(f.password)) return fail('Please enter your username and password.');
  if (!blank(f.school_id) && String(f.school_id).trim() !== String(db.school.id)) return fail('Unknown school.');
  const u = findByLogin(db, f.username);
  if (!u || u.password !== f.password) return fail('Invalid username or password.');
  if (u.locked) return fail('Your account is locked.');
  return ok(publicUser(db, u, baseUrl), String(f.validate) === '1' ? 'User validated.' : 'Login successful.');
}

// The user named by user_id + auth_key, or a refusal.
function caller(db, f) {
  const u = findByAuth(db, f.user_id, f.auth_key);
  if (!u) return { refusal: fail('Unknown user.') };
  if (u.locked) return { refusal: fail('Your account is locked.') };
  return { u };
}

function bindAccount(f, { db }) {
  const { u, refusal } = caller(db, f);
  if (refusal) return refusal;
  if (blank(f.old_login) || blank(f.old_password)) return fail('Please enter your SIS username and password.');
  const sis = db.sisAccounts.find((a) => a.login === String(f.old_login).trim() && a.password === f.old_password);
  if (!sis || (sis.uid != null && sis.uid !== u.uid)) return fail('Invalid SIS account.');
  if (sis.boundUid != null && sis.boundUid !== u.uid) return fail('This SIS account is already bound to another user.');
  const email = blank(f.new_email) ? null : String(f.new_email).trim();
  if (email) {
    if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(email)) return fail('Please enter a valid email address.');
    if (db.users.some((o) => o !== u && o.email && o.email.toLowerCase() === email.toLowerCase())) {
      return fail('This email is already in use.');
    }
    u.email = email;
  }
  if (!blank(f.contact)) u.contact = String(f.contact).trim();
  if (!blank(f.new_password)) u.password = f.new_password;
  sis.boundUid = u.uid;
  u.sisBound = true;
  u.sisToken = crypto.randomBytes(16).toString('hex');
  return ok({ msg: 'Account bound.', sisToken: u.sisToken, email: u.email }, 'Account bound.');
}

function changePassword(f, { db }) {
  const { u, refusal } = caller(db, f);
  if (refusal) return refusal;
  if (blank(f.old_password) || u.password !== f.old_password) return fail('Current password is incorrect.');
  if (blank(f.new_password)) return fail('Please enter a new password.');
  u.password = f.new_password;
  return ok({ msg: 'Password changed.' }, 'Password changed.');
}

module.exports = [
  { match: { api: 'login2', function: 'Accounts', flag: 'logThisUser' }, handle: login },
  { match: { api: 'login2', module: 'Accounts', function: 'bindAccount' }, handle: bindAccount },
  { match: { api: 'login2', module: 'Accounts', function: 'changePassword' }, handle: changePassword },
];
