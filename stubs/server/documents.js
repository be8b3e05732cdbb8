// REST: the school's documents, a folder tree with files, kept in memory and seeded from
// documents.json; file bodies (seeded and uploaded) are served under /files/<name>. Everyone
// signed in may browse; school staff (user types 2, 3, 4) may create folders, upload, rename and
// delete. Folders and files are numbered apart, so an item is named by its id and is_folder.
const path = require('path');
const { findByAuth, png } = require('./store');
const { ok, fail } = require('./reply');

const PAGE = 10;
const blank = (v) => v == null || String(v).trim() === '';
const id = (v) => (blank(v) || Number(v) === 0 ? null : Number(v));
const TYPES = { pdf: 'application/pdf', png: 'image/png', jpg: 'image/jpeg', jpeg: 'image/jpeg', txt: 'text/plain',
  doc: 'application/msword', docx: 'application/vnd.openxmlformats-officedocument.wordprocessingml.document',
  xls: 'application/vnd.ms-excel', xlsx: 'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet',
  ppt: 'application/vnd.ms-powerpoint', pptx: 'application/vnd.openxmlformats-officedocument.presentationml.presentation' };
const ext = (name) => (/\.([^.]+)$/.exec(name || '') || [])[1]?.toLowerCase() || '';

function seed({ db, baseUrl }) {
  const data = require(path.join(__dirname, 'documents.json'));
  const folders = data.folders.map((f) => ({ ...f, created: Date.parse(f.created) }));
  const files = data.files.map((f) => {
    const type = TYPES[ext(f.name)] || 'application/octet-stream';
    const key = `doc-${f.id}-${f.name.replace(/[^\w.-]/g, '_')}`;
    const body = type.startsWith('image/') ? png(f.name) : Buffer.from(f.content || `${f.name}\n`);
    db.files.set(key, { type, body });
    return { id: f.id, name: f.name, folder: f.folder, owner: f.owner, created: Date.parse(f.created),
      fname: f.name, url: `${baseUrl}/files/${encodeURIComponent(key)}`, type, size: body.length };
  });
  return { folders, files, ids: { folder: Math.max(0, ...folders.map((x) => x.id)), file: Math.max(0, ...files.map((x) => x.id)) } };
}

const state = (ctx) => ctx.documents || (ctx.documents = seed(ctx));

function caller(db, f, change) {
  const u = findByAuth(db, f.uid, f.auth);
  if (!u) return { refusal: fail('Unknown user.') };
  if (u.locked) return { refusal: fail('Your account is locked.') };
  if (change && ![2, 3, 4].includes(u.userType)) return { refusal: fail('You are not allowed to change documents.') };
  return { u };
}

const item = (x, isFolder) => ({
  fileId: x.id, name: x.name, isFolder: isFolder ? 1 : 0, dateCreated: Math.floor(x.created / 1000),
  size: isFolder ? null : x.size,
  file: isFolder ? {} : { ftype: x.type.startsWith('image/') ? 1 : 2, file: x.url, fname: x.fname },
});

// One page of a folder (the root when folder_id is blank), folders first; the root newest first,
// other folders by name. search keeps the names that contain it.
function getDocuments(f, ctx) {
  const { refusal } = caller(ctx.db, f);
  if (refusal) return refusal;
  const { folders, files } = state(ctx);
  const folderId = id(f.folder_id);
  if (folderId && !folders.some((x) => x.id === folderId)) return fail('Folder not found.');
  const search = String(f.search || '').trim().toLowerCase();
  const byName = (a, b) => a.name.localeCompare(b.name, 'en', { sensitivity: 'base' });
  const order = folderId ? byName : (a, b) => b.created - a.created;
  const here = (x, key) => (x[key] ?? null) === folderId && x.name.toLowerCase().includes(search);
  const all = [
    ...folders.filter((x) => here(x, 'parent')).sort(order).map((x) => item(x, true)),
    ...files.filter((x) => here(x, 'folder')).sort(order).map((x) => item(x, false)),
  ];
  const page = Math.max(1, Number(f.page) || 1);
  return ok(all.slice((page - 1) * PAGE, page * PAGE), all.length ? 'Documents loaded.' : 'No documents.');
}

function createFolder(f, ctx) {
  const { u, refusal } = caller(ctx.db, f, true);
  if (refusal) return refusal;
  const { folders, ids } = state(ctx);
  const parent = id(f.parent_id);
  if (blank(f.name)) return fail('Please enter a folder name.');
  if (parent && !folders.some((x) => x.id === parent)) return fail('Folder not found.');
  const name = String(f.name).trim();
  if (folders.some((x) => (x.parent ?? null) === parent && x.name.toLowerCase() === name.toLowerCase())) {
    return fail('A folder with this name already exists.');
  }
  const folder = { id: ++ids.folder, name, parent, owner: u.uid, created: Date.now() };
  folders.push(folder);
  return ok(item(folder, true), 'Folder created.');
}

// Multipart: the files under files[] go into folder_id (the root when blank).
function uploadDocuments(f, ctx) {
  const { u, refusal } = caller(ctx.db, f, true);
  if (refusal) return refusal;
  const { folders, files, ids } = state(ctx);
  const folder = id(f.folder_id);
  if (folder && !folders.some((x) => x.id === folder)) return fail('Folder not found.');
  const uploaded = (f._files || []);
  if (!uploaded.length) return fail('Please choose a file to upload.');
  const added = uploaded.map((x) => {
    const file = { id: ++ids.file, name: x.name, folder, owner: u.uid,
      created: Date.now(), fname: x.name, url: x.url, type: TYPES[ext(x.name)] || x.type, size: x.size };
    files.push(file);
    return item(file, false);
  });
  return ok(added, added.length === 1 ? 'File uploaded.' : `${added.length} files uploaded.`);
}

function find(ctx, f) {
  const { folders, files } = state(ctx);
  const isFolder = String(f.is_folder) === '1';
  return { isFolder, x: (isFolder ? folders : files).find((y) => y.id === id(f.file_id)) };
}

function renameDocument(f, ctx) {
  const { refusal } = caller(ctx.db, f, true);
  if (refusal) return refusal;
  const { isFolder, x } = find(ctx, f);
  if (!x) return fail(isFolder ? 'Folder not found.' : 'File not found.');
  if (blank(f.name)) return fail('Please enter a name.');
  x.name = String(f.name).trim();
  return ok(item(x, isFolder), 'Renamed.');
}

function deleteDocument(f, ctx) {
  const { refusal } = caller(ctx.db, f, true);
  if (refusal) return refusal;
  const { isFolder, x } = find(ctx, f);
  if (!x) return fail(isFolder ? 'Folder not found.' : 'File not found.');
  const s = state(ctx);
  if (!isFolder) {
    s.files = s.files.filter((y) => y !== x);
    return ok(null, 'File deleted.');
  }
  const gone = new Set([x.id]);
  for (let grew = true; grew;) {
    grew = false;
    for (const y of s.folders) if (!gone.has(y.id) && gone.has(y.parent)) { gone.add(y.id); grew = true; }
  }
  s.folders = s.folders.filter((y) => !gone.has(y.id));
  s.files = s.files.filter((y) => !gone.has(y.folder));
  return ok(null, 'Folder deleted.');
}

// Name, kind, size (a folder's: all files below it), contents, location, owner and creation date.
function getProperties(f, ctx) {
  const { refusal } = caller(ctx.db, f);
  if (refusal) return refusal;
  const { isFolder, x } = find(ctx, f);
  if (!x) return fail(isFolder ? 'Folder not found.' : 'File not found.');
  const { folders, files } = state(ctx);
  const trail = [];
  for (let p = isFolder ? x.parent : x.folder; p != null; p = folders.find((y) => y.id === p)?.parent) {
    trail.unshift(folders.find((y) => y.id === p)?.name);
  }
  const below = (fid) => [fid, ...folders.filter((y) => y.parent === fid).flatMap((y) => below(y.id))];
  const inside = isFolder ? files.filter((y) => below(x.id).includes(y.folder)) : [];
  const owner = ctx.db.users.find((y) => y.uid === x.owner);
  return ok({
    name: x.name,
    type: isFolder ? 'Folder' : `${ext(x.name).toUpperCase() || 'Unknown'} file`,
    size: isFolder ? inside.reduce((n, y) => n + y.size, 0) : x.size,
    contents: isFolder ? folders.filter((y) => y.parent === x.id).length + files.filter((y) => y.folder === x.id).length : null,
    location: `/${trail.join('/')}`,
    owner: owner ? `${owner.firstName} ${owner.lastName}` : '',
    dateCreated: Math.floor(x.created / 1000),
  }, 'Properties loaded.');
}

const route = (fn, handle) => ({ match: { api: 'Documents', module: 'Files', function: fn }, handle });
module.exports = [
  route('getDocuments', getDocuments),
  route('createFolder', createFolder),
  route('uploadDocuments', uploadDocuments),
  route('renameDocument', renameDocument),
  route('deleteDocument', deleteDocument),
  route('getProperties', getProperties),
];
