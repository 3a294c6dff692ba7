// Stand-in for the app's backend server: the content ("shop") it holds, with the video categories
// and the poll, and the placeholder PNGs it serves for them (one solid shape each, made in code).
'use strict';
const zlib = require('zlib');

const VERSION = 5; // sent as setShopVersion; raise it whenever the content below changes
const images = new Map(); // relative path -> {w, h, shape, fg, bg, frames}

function img(path, w, h, shape, fg, bg = [0, 0, 0, 0], frames = 1) {
  images.set(path, { w, h, shape, fg, bg, frames });
  return path;
}

const WHITE = [255, 255, 255, 255];
const GREY = [150, 150, 150, 255];

function story(id, name, title, fg, bgc, extra = {}) {
  const s = `stories/${id}/`;
  return {
    storyId: id, storyIdString: name, tooltip: title,
    characterImage: img(`${s}${extra.plain ? '' : 'mouth_'}${name}.png`, 256, 256, 'circle', fg),
    storyImage: img(`${s}story.png`, 400, 300, 'fill', bgc),
    storyThumbnail: img(`${s}thumb.png`, 200, 200, 'circle', fg, bgc),
    relatedThumbnail: img(`${s}related.png`, 200, 200, 'square', fg, bgc),
    bgTransparent: false, hide: false, featured: !!extra.featured, nodeAnimation: false,
    groups: extra.groups || [1],
    stages: [1, 2].map(n => ({
      stageId: id * 10 + n,
      stageImage: img(`stages/${id * 10 + n}.png`, 640, 480, n === 1 ? 'fill' : 'square', n === 1 ? bgc : WHITE, bgc),
    })),
    ...(extra.animation ? { animation: {
      sprite: img(`anim/${id}/sprite.png`, 256, 256 * 8, 'circle', fg, [0, 0, 0, 0], 8),
      background: img(`anim/${id}/bg.png`, 640, 480, 'fill', bgc),
      firstFrame: img(`anim/${id}/f0.png`, 256, 256, 'circle', fg),
      nof: 8, fps: 12, aspectRatioWidth: 1, aspectRatioHeight: 1, script: '',
    } } : {}),
  };
}

function bundle(id, name, headline, subtitle, fg, bgc, fields, stories) {
  const b = `bundles/${id}/`;
  return {
    bundleId: id, bundleIdString: name, headline, subtitle,
    description: `${headline}: ${subtitle}.`, copyright: 'Placeholder art',
    cover: img(`${b}cover.png`, 600, 300, 'fill', bgc),
    thumbnail: img(`${b}thumbnail.png`, 200, 200, 'circle', fg, bgc),
    overview: img(`${b}overview.png`, 600, 400, 'square', fg, bgc),
    iconActive: img(`${b}icon_on.png`, 96, 96, 'circle', fg),
    iconInactive: img(`${b}icon_off.png`, 96, 96, 'circle', GREY),
    premium: false, isNew: false, age: 0, tabBundleV2: false,
    productId: `com.galsalio.zoobecam.bundle.${name}`,
    ...fields, stories,
  };
}

const SHOP = {
  schemaVersion: 1,
  nuevoContenido: 1,
  bundles: [
    bundle(1, 'starter', 'Starter Pack', 'Three friends to start with', [230, 120, 20, 255], [40, 90, 160, 255],
      { free: true, autoLoad: true }, [
        story(101, 'cat', 'Cat', [240, 160, 30, 255], [60, 120, 200, 255], { featured: true }),
        story(102, 'dog', 'Dog', [150, 90, 40, 255], [90, 170, 90, 255], { plain: true }),
        story(103, 'robot', 'Robot', [200, 200, 210, 255], [70, 70, 90, 255], { animation: true, groups: [2] }),
      ]),
    bundle(2, 'monsters', 'Monster Pack', 'Two friendly monsters', [120, 220, 60, 255], [90, 30, 110, 255],
      { free: true, autoLoad: false, isNew: true, tabBundleV2: true }, [
        story(201, 'dragon', 'Dragon', [200, 40, 40, 255], [250, 200, 80, 255], { groups: [2] }),
        story(202, 'ghost', 'Ghost', [245, 245, 245, 255], [30, 30, 60, 255], { groups: [2] }),
      ]),
    // On sale in the store (productId): its stories show locked until the bundle is bought.
    bundle(3, 'space', 'Space Pack', 'An alien for sale', [90, 230, 200, 255], [20, 20, 50, 255],
      { free: false, autoLoad: false }, [
        story(301, 'alien', 'Alien', [90, 230, 200, 255], [20, 20, 50, 255]),
      ]),
    // Free and premium: a promotion, got with "Get it free" on its page.
    bundle(4, 'ocean', 'Ocean Pack', 'A premium whale, free', [60, 140, 230, 255], [10, 60, 90, 255],
      { free: true, premium: true, autoLoad: false }, [
        story(401, 'whale', 'Whale', [60, 140, 230, 255], [10, 60, 90, 255]),
      ]),
  ],
  features: [{
    bundleId: 2, image: img('features/2.png', 600, 300, 'circle', [120, 220, 60, 255], [90, 30, 110, 255]),
    headline: 'New: Monster Pack', subtitle: 'Get it free', headlineColor: 'FFFFFF', subtitleColor: '#FFE080',
  }],
  categories: [
    { name: 'All', bundles: [1, 2, 3, 4], features: [2] },
    { name: 'Animals', bundles: [1], features: [] },
  ],
  storyIds: [{ storyId: 101, relatedStories: [102, 201] }, { storyId: 102, relatedStories: [101] },
    { storyId: 201, relatedStories: [202] }, { storyId: 202, relatedStories: [201] },
    { storyId: 301, relatedStories: [] }, { storyId: 401, relatedStories: [] }],
  groups: [
    { id: 1, idString: 'animals', weight: 1, name: 'Animals',
      iconActive: img('groups/1_on.png', 64, 64, 'circle', [240, 160, 30, 255]),
      iconInactive: img('groups/1_off.png', 64, 64, 'circle', GREY) },
    { id: 2, idString: 'fantasy', weight: 2, name: 'Fantasy',
      iconActive: img('groups/2_on.png', 64, 64, 'square', [200, 40, 40, 255]),
      iconInactive: img('groups/2_off.png', 64, 64, 'square', GREY) },
  ],
};

// Video categories of the REST API. Server-only keys: `all` (every published video belongs to it)
// and `sort` (date | likes); the client ignores them.
const CATEGORIES = [
  { id: 'new', title: 'New', catIdString: 'new', rank: 1, allowPublish: true, all: true, sort: 'date' },
  { id: 'top', title: 'Top', catIdString: 'top', rank: 2, allowPublish: false, all: true, sort: 'likes' },
  { id: 'funny', title: 'Funny', catIdString: 'funny', rank: 3, allowPublish: true, all: false, sort: 'date' },
].map((c, i) => ({ ...c, language: 'en',
  image: img(`categories/${c.id}.png`, 200, 100, 'square', [[230, 120, 20, 255], [200, 40, 40, 255], [120, 220, 60, 255]][i], WHITE) }));

const POLL = {
  id: 'poll1', meta: { layout: 'grid', type: 'character' },
  candidates: [['c1', 'Penguin', [20, 20, 20, 255]], ['c2', 'Unicorn', [240, 120, 220, 255]], ['c3', 'Shark', [60, 110, 160, 255]]]
    .map(([id, title, fg]) => ({ id, title, image: img(`poll/${id}.png`, 200, 200, 'circle', fg, WHITE) })),
};

const stories = new Map();
for (const b of SHOP.bundles) for (const s of b.stories) stories.set(s.storyId, { ...s, bundleId: b.bundleId, bundleIdString: b.bundleIdString, age: b.age });

// The shop JSON as setShop sends it; image paths are relative to baseUrl.
function model(base) {
  return { baseUrl: `${base}/content/`, ...SHOP };
}

// ---- PNG writer (RGBA, one shape on a plain background; sprite sheets stack `frames` frames) ----

const CRC = Array.from({ length: 256 }, (_, n) => {
  for (let k = 0; k < 8; k++) n = n & 1 ? 0xedb88320 ^ (n >>> 1) : n >>> 1;
  return n >>> 0;
});
function crc32(buf) {
  let c = 0xffffffff;
  for (const b of buf) c = CRC[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
}
function chunk(type, data) {
  const len = Buffer.alloc(4), crc = Buffer.alloc(4), td = Buffer.concat([Buffer.from(type), data]);
  len.writeUInt32BE(data.length);
  crc.writeUInt32BE(crc32(td));
  return Buffer.concat([len, td, crc]);
}

function inside(shape, x, y, w, h, frame) {
  if (shape === 'fill') return true;
  const m = Math.min(w, h);
  if (shape === 'square') return Math.abs(x - w / 2) < m * 0.3 && Math.abs(y - h / 2) < m * 0.3;
  const r = m * (frame % 2 ? 0.3 : 0.4); // sprite frames alternate the size, like a talking mouth
  return (x - w / 2) ** 2 + (y - h / 2) ** 2 < r * r;
}

function png({ w, h, shape, fg, bg, frames = 1 }) {
  const fh = Math.floor(h / frames), row = w * 4 + 1, raw = Buffer.alloc(row * h);
  for (let y = 0; y < h; y++) {
    for (let x = 0; x < w; x++) raw.set(inside(shape, x, y % fh, w, fh, Math.floor(y / fh)) ? fg : bg, y * row + 1 + x * 4);
  }
  const hdr = Buffer.alloc(13);
  hdr.writeUInt32BE(w, 0);
  hdr.writeUInt32BE(h, 4);
  hdr.set([8, 6, 0, 0, 0], 8); // 8-bit RGBA
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', hdr),
    chunk('IDAT', zlib.deflateSync(raw)), chunk('IEND', Buffer.alloc(0))]);
}

// A user's picture for profilePicBaseURL: a circle in a colour taken from the name.
function avatar(name) {
  const h = crc32(Buffer.from(name || '?'));
  return png({ w: 128, h: 128, shape: 'circle', fg: [h & 255, (h >> 8) & 255, (h >> 16) & 255, 255], bg: WHITE });
}

module.exports = { VERSION, model, images, png, avatar, stories, CATEGORIES, POLL };
