// Stand-in for the app's backend server (a small replacement, not the real service). One process on
// 127.0.0.1:$PORT serves the WebSocket JSON-RPC (/ws), the multipart upload (/upload), the REST API
// (/app), content images (/content) and media (/media, /v), plus stand-ins for the push relay (/pns),
// MailChimp (/mailchimp) and the voucher service (/voucher, which always refuses).
// State (videos, likes, tags, votes, ...) is kept in $DATA_DIR/state.json, files under $DATA_DIR.
// Links it hands out start with http://<Host header of the request>, or with $PUBLIC_URL when set;
// share page links have the app's form http://<story>.$SHARE_DOMAIN/<video id> (clipshare.example).
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { WebSocketServer } = require('ws');
const shop = require('./shop');
const render = require('./render');

const PORT = Number(process.env.PORT) || 8080;
const DATA = path.resolve(process.env.DATA_DIR || path.join(__dirname, '../../target/servers/app-server-data'));
const STATE = path.join(DATA, 'state.json');
const SHARE_DOMAIN = process.env.SHARE_DOMAIN || 'clipshare.example';
const jobs = new Map(); // jobId -> {id, spec, sess, state, files, proc}

// ---------------------------------------------------------------- state

let db;
try {
  db = JSON.parse(fs.readFileSync(STATE, 'utf8'));
} catch (e) {
  db = { videos: {}, likes: {}, tags: {}, deletedTags: {}, votes: {}, wishes: [], subscribers: {}, pushes: [],
    switches: { show_login_start: false } };
}
function save() {
  fs.writeFileSync(STATE + '.tmp', JSON.stringify(db));
  fs.renameSync(STATE + '.tmp', STATE);
}
for (const d of ['jobs', 'media/movies', 'media/preview', 'media/alpha', 'media/thumbnail', 'media/bg']) {
  fs.mkdirSync(path.join(DATA, d), { recursive: true });
}
for (const [rel, spec] of shop.images) { // the content pictures, written at each start
  const f = path.join(DATA, 'content', rel);
  fs.mkdirSync(path.dirname(f), { recursive: true });
  fs.writeFileSync(f, shop.png(spec));
}

// ---------------------------------------------------------------- helpers

const baseOf = req => process.env.PUBLIC_URL || `http://${req.headers.host || `127.0.0.1:${PORT}`}`;
const given = v => v != null && v !== '' && v !== 'null';
const list = s => (given(s) ? String(s).split(',').map(t => t.trim()).filter(Boolean) : []);
const tagOf = t => t.trim().replace(/^#+/, '');
const pad = n => String(n).padStart(2, '0');
const stamp = d => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())} ${pad(d.getHours())}:${pad(d.getMinutes())}`;

function send(res, code, body, type = 'application/json; charset=utf-8') {
  const b = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
  res.writeHead(code, { 'Content-Type': type, 'Content-Length': b.length });
  res.end(b);
}

function page(items, pageNo, size) {
  pageNo = Math.max(0, parseInt(pageNo, 10) || 0);
  size = Math.max(1, parseInt(size, 10) || 20);
  const content = items.slice(pageNo * size, (pageNo + 1) * size);
  return { totalPages: Math.ceil(items.length / size), totalElements: items.length, numberOfElements: content.length,
    size, number: pageNo, firstPage: pageNo === 0, lastPage: (pageNo + 1) * size >= items.length, content };
}

function videoJson(v, base) {
  const urls = {};
  for (const k of Object.keys(v.urls)) urls[k] = /^https?:/.test(v.urls[k]) ? v.urls[k] : base + v.urls[k];
  return { ...v, urls, meta: { ...v.meta, restApi: `${base}/app/videos` } };
}

const category = id => shop.CATEGORIES.find(c => c.id === id);
const categoryJson = (c, base) => ({ ...c, image: `${base}/content/${c.image}` });

// Published videos of a category (all of them without one), for a user of the given age.
function published(catId, age) {
  const cat = given(catId) ? category(catId) : null;
  const years = parseInt(age, 10);
  const out = Object.values(db.videos).filter(v => v.published
    && (!cat || cat.all || v.categoryIds.some(c => c.categoryId === cat.id))
    && (isNaN(years) || (shop.stories.get(v.meta.story) || { age: 0 }).age <= years));
  const byDate = (a, b) => b.publishedAt - a.publishedAt;
  return out.sort(cat && cat.sort === 'likes' ? (a, b) => b.nbrOfLikes - a.nbrOfLikes || byDate(a, b) : byDate);
}

// Keeps the tag index (tag -> time first seen) in step with the tags of published videos.
function reindexTags() {
  const now = Date.now(), live = new Set();
  for (const v of Object.values(db.videos)) if (v.published) v.tags.forEach(t => live.add(t));
  for (const t of live) if (!db.tags[t]) { db.tags[t] = now; delete db.deletedTags[t]; }
  for (const t of Object.keys(db.tags)) if (!live.has(t)) { delete db.tags[t]; db.deletedTags[t] = now; }
}

// ---------------------------------------------------------------- WebSocket JSON-RPC

function call(sess, method, params) {
  console.log(`ws > ${method} ${JSON.stringify(params).slice(0, 200)}`);
  if (sess.ws.readyState === 1) sess.ws.send(JSON.stringify({ jsonrpc: '2.0', method, params }));
}
const fail = (sess, code, description) => call(sess, 'onError', { code, description });

function rpc(sess, msg) {
  const p = msg.params || {};
  console.log(`ws < ${msg.method}`);
  if (msg.method === 'authenticate') {
    const a = p.authentication || {};
    sess.app = a.application || {};
    sess.user = a.user || {};
    sess.token = crypto.randomUUID();
    return call(sess, 'onAuthenticated', { token: sess.token, switches: db.switches, user_override: {}, experiments: {},
      profilePicBaseURL: `${sess.base}/media/propic?u=` });
  }
  if (!sess.token || p.token !== sess.token) return fail(sess, 401, 'Not authenticated');
  const job = jobs.get(p.jobId);
  switch (msg.method) {
    case 'getShopVersion': return call(sess, 'setShopVersion', { version: shop.VERSION });
    case 'getShop': return call(sess, 'setShop', { shop: shop.model(sess.base) });
    case 'createJob': {
      const spec = p.job || {};
      const story = shop.stories.get(Number(spec.story));
      if (!story) return fail(sess, 404, `Unknown story ${spec.story}`);
      const id = crypto.randomBytes(8).toString('hex');
      fs.mkdirSync(path.join(DATA, 'jobs', id), { recursive: true });
      jobs.set(id, { id, spec, story, sess, state: 'created', files: {} });
      return call(sess, 'onJobCreated', { jobId: id, uploadUrl: `${sess.base}/upload` });
    }
    case 'processJob':
      if (!job) return fail(sess, 404, `Unknown job ${p.jobId}`);
      if (job.state !== 'created') return fail(sess, 409, `Job ${job.id} is ${job.state}`);
      if (!job.files.audio) return fail(sess, 409, `Job ${job.id} has no audio`);
      job.sess = sess;
      return processJob(job);
    case 'finishJob':
      if (!job) return fail(sess, 404, `Unknown job ${p.jobId}`);
      if (job.state === 'done') call(sess, 'onJobFinished', { jobId: job.id });
      return undefined; // a job still rendering sends onJobFinished when done
    case 'cancelJob':
      if (job && job.state !== 'done') {
        job.state = 'canceled';
        if (job.proc) job.proc.kill('SIGKILL');
        call(sess, 'onJobCanceled', { jobId: job.id });
      }
      return undefined;
    case 'continueJob':
      if (!job) return fail(sess, 404, `Unknown job ${p.jobId}`);
      return call(sess, 'onJobContinued', { jobId: job.id });
    default: return fail(sess, 404, `Unknown method ${msg.method}`);
  }
}

// A local file for a picture URL that this server handed out (clone backgrounds), or null.
function localPicture(url) {
  const m = /\/(content|media)\/([^?#]+)/.exec(url || '');
  const f = m && path.join(DATA, m[1], path.normalize(m[2]).replace(/^(\.\.[/\\])+/, ''));
  return f && fs.existsSync(f) ? f : null;
}

async function processJob(job) {
  const { id, spec, story, sess } = job;
  const content = rel => path.join(DATA, 'content', rel);
  const stage = story.stages.find(s => s.stageId === Number(spec.stage)) || story.stages[0];
  const inp = {
    bg: job.files.image || (spec.stage === '-2' && localPicture(spec.imageUrl)) || content(stage.stageImage),
    char: content(story.characterImage), audio: job.files.audio, pitch: Number(spec.pitch) || 0,
  };
  const media = rel => path.join(DATA, 'media', rel);
  const link = (type, url, extra) => call(sess, 'onJobLinkReady', { jobId: id, type, link: url, ...extra });
  const share = `http://${story.storyIdString}.${SHARE_DOMAIN}/${id}`;
  job.state = 'rendering';
  try {
    await render.movie(job, inp, 320, 240, media(`preview/${id}.mp4`));
    if (job.state === 'canceled') return;
    link('PREVIEW', `${sess.base}/media/preview/${id}.mp4`);
    link('SHARE', share);
    await render.movie(job, inp, 640, 480, media(`movies/${id}.mp4`));
    await render.still(job, media(`movies/${id}.mp4`), 320, 240, media(`thumbnail/${id}.jpg`));
    await render.still(job, inp.bg, 640, 480, media(`bg/${id}.jpg`));
    const withAlpha = spec.alphaStream === 'true';
    if (withAlpha) await render.alpha(job, inp, 640, 480, media(`alpha/${id}.mp4`));
    if (job.state === 'canceled') return;
    const locale = String((sess.user || {}).locale || 'en');
    db.videos[id] = {
      id, categoryId: null, categoryIds: [], user: null, uuid: (sess.user || {}).uuid || null,
      createdAt: stamp(new Date()), approvedAt: 0, publishedAt: 0, title: '', location: '',
      language: locale.split(/[_-]/)[0].toLowerCase(),
      urls: { file: `/media/movies/${id}.mp4`, web: share, bgImg: `/media/bg/${id}.jpg`,
        charImg: `/content/${story.characterImage}`, thumb: `/media/thumbnail/${id}.jpg` },
      tags: [], nbrOfLikes: 0, nbrOfViews: 0, nbrOfDownloads: 0, nbrOfShares: 0, nbrOfReports: 0, rank: 0,
      meta: { bundle: story.bundleId, bundleString: story.bundleIdString, story: story.storyId,
        storyString: story.storyIdString, stage: spec.stage === '-2' || !given(spec.stage) ? 0 : stage.stageId },
      islandId: '', advertisement: false, published: false,
    };
    save();
    const file = `${sess.base}/media/movies/${id}.mp4`;
    call(sess, 'onJobRendered', { jobId: id, videoFile: file, videoPage: share,
      videoInfo: { videoId: id, storyId: story.storyId, bundleId: story.bundleId } });
    job.state = 'done';
    link('FINAL', file, { alpha: withAlpha ? `${sess.base}/media/alpha/${id}.mp4` : 'null',
      thumb: `${sess.base}/media/thumbnail/${id}.jpg`, rest: `${sess.base}/app/videos` });
    call(sess, 'onJobFinished', { jobId: id });
  } catch (e) {
    console.error(`job ${id}: ${e.message}`);
    if (job.state !== 'canceled') {
      job.state = 'failed';
      fail(sess, 500, `Rendering failed: ${e.message}`);
    }
  }
}

// ---------------------------------------------------------------- upload

function multipart(buf, boundary) {
  const out = [], delim = Buffer.from(`--${boundary}`);
  for (let i = buf.indexOf(delim); i >= 0;) {
    const next = buf.indexOf(delim, i + delim.length);
    if (next < 0) break;
    const part = buf.subarray(i + delim.length + 2, next - 2), end = part.indexOf('\r\n\r\n');
    if (end >= 0) {
      const head = part.subarray(0, end).toString();
      out.push({ name: (/\bname="([^"]*)"/.exec(head) || [])[1], filename: (/filename="([^"]*)"/.exec(head) || [])[1],
        data: part.subarray(end + 4) });
    }
    i = next;
  }
  return out;
}

function upload(req, body, res) {
  const m = /boundary=(?:"([^"]+)"|([^;\s]+))/i.exec(req.headers['content-type'] || '');
  const part = m && multipart(body, m[1] || m[2]).find(x => x.name === 'fileUploaded');
  // The client names the file <jobId> + the last 4 characters of its path, so the dot may be missing.
  const f = part && /^([0-9a-f]{16})\.?([A-Za-z0-9]+)$/.exec(path.basename(part.filename || ''));
  if (!f) return send(res, 400, { error: 'expected a part fileUploaded named <jobId>.<ext>' });
  const job = jobs.get(f[1]);
  if (!job) return send(res, 404, { error: `unknown job ${f[1]}` });
  const ext = `.${f[2].toLowerCase()}`;
  const kind = ext === '.ogg' ? 'audio' : ['.mp4', '.3gp', '.mov'].includes(ext) ? 'video' : 'image';
  const file = path.join(DATA, 'jobs', job.id, kind + ext);
  fs.writeFileSync(file, part.data); // a retried upload just replaces the file
  job.files[kind] = file;
  res.writeHead(202, { 'Content-Length': 0 });
  return res.end();
}

// ---------------------------------------------------------------- REST API (/app)

function likesOf(id) {
  return db.likes[id] || (db.likes[id] = { likers: [], anonymous: 0, anonymousLikedAt: 0, lastAt: 0 });
}

function rest(req, p, q, json, res, base) {
  const seg = p.split('/').filter(Boolean).map(decodeURIComponent);
  const route = `${req.method} ${seg.join('/')}`;
  const video = db.videos[seg[1]];
  const changed = out => { save(); return send(res, 200, out); };

  if (route === 'GET videos/categories') {
    const cats = shop.CATEGORIES.map(c => categoryJson(c, base));
    return send(res, 200, page(cats, q.get('page'), q.get('size')));
  }
  if (route === 'GET videos') {
    const r = page(published(q.get('catId'), q.get('age')), q.get('page'), q.get('size'));
    return send(res, 200, { ...r, content: r.content.map(v => videoJson(v, base)) });
  }
  if (route === 'GET videos/tags') {
    const since = Number(q.get('since')) || 0;
    const inCat = new Set(published(q.get('catId')).flatMap(v => v.tags));
    const tags = Object.keys(db.tags).filter(t => inCat.has(t) && db.tags[t] > since);
    const out = { tags };
    if (since > 0) out.deleted = Object.keys(db.deletedTags).filter(t => db.deletedTags[t] > since);
    return send(res, 200, out);
  }
  if (route === 'GET videos/story/tags') {
    const count = {}, since = Number(q.get('since')) || 0;
    for (const v of published()) {
      if (String(v.meta.story) === q.get('storyId')) v.tags.forEach(t => { if (db.tags[t] > since) count[t] = (count[t] || 0) + 1; });
    }
    return send(res, 200, { tags: Object.keys(count).sort((a, b) => count[b] - count[a]) });
  }
  if (route === 'POST videos/search') {
    const wanted = list(q.get('tags')).map(t => tagOf(t).toLowerCase());
    const hits = published(q.get('catId'), q.get('age'))
      .map(v => [v, v.tags.filter(t => wanted.includes(t.toLowerCase())).length]).filter(([, n]) => n > 0);
    hits.sort((a, b) => b[1] - a[1]); // stable: most matching tags first, then newest
    return send(res, 200, { videoIds: hits.map(([v]) => v.id) });
  }
  if (route === 'POST videos/details') {
    const found = list(q.get('videoIds')).map(id => db.videos[id]).filter(v => v && v.published);
    const r = page(found, 0, Math.max(found.length, 1));
    return send(res, 200, { ...r, content: found.map(v => videoJson(v, base)) });
  }
  if (route === 'POST videos/likes') {
    const since = Number(q.get('since')) || 0;
    const likes = list(q.get('videoIds')).filter(id => db.videos[id]).map(id => {
      const l = likesOf(id);
      return { id, total: db.videos[id].nbrOfLikes, likers: l.likers.filter(x => Number(x.time) >= since),
        time: String(l.lastAt), anonymousLikedAt: String(l.anonymousLikedAt) };
    });
    return send(res, 200, { likes });
  }
  if (seg[0] === 'videos' && ['publish', 'unpublish', 'update'].includes(seg[1]) && req.method === 'POST') {
    const v = db.videos[q.get('videoId')];
    if (!v) return send(res, 404, { error: `unknown video ${q.get('videoId')}` });
    if (given(q.get('user'))) v.user = q.get('user');
    if (seg[1] === 'publish') {
      const cat = category(q.get('catId')) || shop.CATEGORIES.find(c => c.allowPublish);
      const now = Date.now();
      v.published = true;
      v.publishedAt = now;
      v.categoryId = cat.id;
      if (!v.categoryIds.some(c => c.categoryId === cat.id)) v.categoryIds.push({ categoryId: cat.id, publishedAt: now });
    } else if (seg[1] === 'unpublish') {
      v.categoryIds = given(q.get('catId')) ? v.categoryIds.filter(c => c.categoryId !== q.get('catId')) : [];
      v.published = v.categoryIds.length > 0;
      v.categoryId = v.published ? v.categoryIds[0].categoryId : null;
    } else {
      if (q.has('title')) v.title = q.get('title');
      if (q.has('tags')) v.tags = [...new Map(list(q.get('tags')).map(tagOf).filter(Boolean).map(t => [t.toLowerCase(), t])).values()];
      if (q.has('location')) v.location = q.get('location');
      if (given(q.get('language'))) v.language = q.get('language');
    }
    reindexTags();
    return changed(videoJson(v, base));
  }
  if (seg[0] === 'videos' && seg.length === 3 && req.method === 'POST') {
    if (!video) return send(res, 404, { error: `unknown video ${seg[1]}` });
    const l = likesOf(video.id), now = Date.now(), user = json && given(json.user) ? String(json.user) : null;
    const counter = { view: 'nbrOfViews', download: 'nbrOfDownloads', share: 'nbrOfShares', report: 'nbrOfReports' }[seg[2]];
    if (counter) video[counter] += 1;
    else if (seg[2] === 'like' && user) {
      if (!l.likers.some(x => x.user === user)) l.likers.push({ user, time: String(now) });
      l.lastAt = now;
    } else if (seg[2] === 'like') {
      l.anonymous += 1;
      l.anonymousLikedAt = l.lastAt = now;
    } else if (seg[2] === 'unlike' && user) l.likers = l.likers.filter(x => x.user !== user);
    else if (seg[2] === 'unlike') l.anonymous = Math.max(0, l.anonymous - 1);
    else return send(res, 404, { error: `unknown command ${seg[2]}` });
    video.nbrOfLikes = l.likers.length + l.anonymous;
    const { nbrOfLikes, nbrOfViews, nbrOfDownloads, nbrOfShares, nbrOfReports } = video;
    return changed({ id: video.id, nbrOfLikes, nbrOfViews, nbrOfDownloads, nbrOfShares, nbrOfReports });
  }
  if (route === 'GET poll') {
    const poll = shop.POLL;
    return send(res, 200, { ...poll, candidates: poll.candidates.map(c => ({ ...c, image: `${base}/content/${c.image}` })) });
  }
  if (route === 'POST poll/vote') {
    const pid = q.get('pid'), cid = q.get('cid');
    if (pid !== 'none' && pid !== shop.POLL.id) return send(res, 404, { error: `unknown poll ${pid}` });
    if (cid !== 'none' && !shop.POLL.candidates.some(c => c.id === cid && pid === shop.POLL.id)) {
      return send(res, 404, { error: `unknown candidate ${cid}` });
    }
    const votes = db.votes[pid] || (db.votes[pid] = {});
    if (cid !== 'none') votes[cid] = (votes[cid] || 0) + 1;
    const text = req.rawBody.toString('utf8');
    if (text || given(q.get('email'))) db.wishes.push({ pid, cid, text, email: q.get('email'), uuid: q.get('uuid'), time: Date.now() });
    return changed({ success: true, votes });
  }
  return send(res, 404, { error: `no route ${route}` });
}

// ---------------------------------------------------------------- stand-ins: push relay, MailChimp, vouchers

function pns(kind, json, res) {
  const to = { like: [json.creator], follow: [json.following], chat: json.recipients, open: [] }[kind];
  if (!to) return send(res, 404, { error: `unknown push ${kind}` });
  db.pushes = [...db.pushes, { kind, ...json, time: Date.now() }].slice(-500); // the relay's outbox
  save();
  return send(res, 200, { success: true, kind, recipients: (to || []).filter(Boolean) });
}

function mailchimp(json, res) {
  if (!json || !given(json.id) || !given(json.email) || !String(json.email).includes('@')) {
    return send(res, 500, { status: 'error', code: -100, name: 'ValidationError', error: 'An email address and a list id must be given' });
  }
  const members = db.subscribers[json.id] || (db.subscribers[json.id] = []);
  if (members.includes(json.email)) {
    return send(res, 500, { status: 'error', code: 214, name: 'List_AlreadySubscribed', error: `${json.email} is already subscribed` });
  }
  members.push(json.email);
  save();
  const euid = crypto.createHash('md5').update(String(json.email).toLowerCase()).digest('hex').slice(0, 10);
  return send(res, 200, { email: json.email, euid, leid: String(members.length) });
}

// seg: [code] or [code, 'activate']. No voucher is ever found or activated.
function voucher(req, seg, res) {
  if (req.method === 'GET' && seg.length === 1) return send(res, 200, { vouchers: [] });
  if (req.method === 'POST' && seg[1] === 'activate') return send(res, 200, { success: false, message: 'This voucher cannot be activated.' });
  return send(res, 404, { error: 'not found' });
}

// ---------------------------------------------------------------- static files (HEAD and Range)

const TYPES = { '.png': 'image/png', '.jpg': 'image/jpeg', '.mp4': 'video/mp4' };

function serveFile(req, res, root, rel) {
  const file = path.join(root, path.normalize(rel).replace(/^(\.\.[/\\])+/, ''));
  fs.stat(file, (err, st) => {
    if (err || !st.isFile() || !file.startsWith(root)) return send(res, 404, { error: 'not found' });
    const size = st.size, r = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
    let start = 0, end = size - 1;
    if (r && (r[1] || r[2])) {
      if (r[1]) { start = Number(r[1]); if (r[2]) end = Math.min(Number(r[2]), size - 1); } else start = Math.max(0, size - Number(r[2]));
      if (start > end) {
        res.writeHead(416, { 'Content-Range': `bytes */${size}` });
        return res.end();
      }
    }
    const head = { 'Content-Type': TYPES[path.extname(file)] || 'application/octet-stream', 'Content-Length': end - start + 1, 'Accept-Ranges': 'bytes' };
    if (r && (r[1] || r[2])) head['Content-Range'] = `bytes ${start}-${end}/${size}`;
    res.writeHead(head['Content-Range'] ? 206 : 200, head);
    if (req.method === 'HEAD') return res.end();
    return fs.createReadStream(file, { start, end }).pipe(res);
  });
}

function sharePage(id, res, base) {
  const v = db.videos[id];
  if (!v) return send(res, 404, 'No such video', 'text/plain');
  const esc = s => String(s).replace(/[&<>"]/g, c => `&#${c.charCodeAt(0)};`);
  const j = videoJson(v, base), title = esc(v.title || 'A video');
  return send(res, 200, `<!DOCTYPE html><html><head><title>${title}</title>
<meta property="og:video" content="${esc(j.urls.file)}" />
<meta property="og:image" content="${esc(j.urls.thumb)}" />
<meta property="og:title" content="${title}" />
</head><body><video src="${esc(j.urls.file)}" poster="${esc(j.urls.thumb)}" controls></video></body></html>`, 'text/html; charset=utf-8');
}

// ---------------------------------------------------------------- HTTP routing

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    const u = new URL(req.url, 'http://local'), p = u.pathname, base = baseOf(req);
    const body = req.rawBody = Buffer.concat(chunks);
    res.on('finish', () => console.log(`${req.method} ${req.url} ${res.statusCode}`));
    try {
      let json = null;
      if (/json/i.test(req.headers['content-type'] || '') && body.length) try { json = JSON.parse(body); } catch (e) { json = null; }
      const q = new URLSearchParams(u.search); // form fields join the query parameters
      if (/x-www-form-urlencoded/i.test(req.headers['content-type'] || '')) for (const [k, v] of new URLSearchParams(body.toString())) q.set(k, v);
      const seg = p.split('/').filter(Boolean);
      if (p === '/') return send(res, 200, 'App server stand-in\n', 'text/plain');
      if (p === '/upload' && req.method === 'POST') return upload(req, body, res);
      if (seg[0] === 'app') return rest(req, p.slice(4), q, json, res, base);
      if (seg[0] === 'pns' && req.method === 'POST') return pns(seg[1], json || {}, res);
      if (p === '/mailchimp/2.0/lists/subscribe' && req.method === 'POST') return mailchimp(json, res);
      if (seg[0] === 'voucher' && seg[1] === 'api' && seg[2] === 'vouchers') return voucher(req, seg.slice(3), res);
      if (p === '/media/propic') return send(res, 200, shop.avatar(u.searchParams.get('u')), 'image/png');
      if ((seg[0] === 'content' || seg[0] === 'media') && ['GET', 'HEAD'].includes(req.method)) {
        return serveFile(req, res, path.join(DATA, seg[0]), decodeURIComponent(p.slice(seg[0].length + 2)));
      }
      if (seg[0] === 'v' && seg.length === 2) return sharePage(seg[1], res, base);
      if (seg.length === 1 && (req.headers.host || '').split(':')[0].endsWith(`.${SHARE_DOMAIN}`)) return sharePage(seg[0], res, base);
      return send(res, 404, { error: `no route ${req.method} ${p}` });
    } catch (e) {
      console.error(e);
      return send(res, 500, { error: e.message });
    }
  });
});

const wss = new WebSocketServer({ noServer: true });
server.on('upgrade', (req, socket, head) => {
  if (new URL(req.url, 'http://local').pathname !== '/ws') return socket.destroy();
  return wss.handleUpgrade(req, socket, head, ws => {
    const sess = { ws, base: baseOf(req), token: null, sessid: (/SESSID=([^;]+)/.exec(req.headers.cookie || '') || [])[1] };
    console.log(`ws open SESSID=${sess.sessid}`);
    ws.on('message', (data, binary) => {
      if (binary) return;
      let msg;
      try { msg = JSON.parse(data.toString()); } catch (e) { return fail(sess, 400, 'Malformed JSON'); }
      return rpc(sess, msg);
    });
  });
});

server.listen(PORT, '127.0.0.1', () => console.log(`app server stand-in on ${PORT}, data in ${DATA}`));
