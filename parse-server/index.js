// Local Parse backend for the app: starts the real parse-server (npm) under express on 127.0.0.1,
// mounted at /parse, on PostgreSQL. The app's string resources parse_app_id, parse_client_key and
// parse_server_url point at it. Started by parse-server/start.sh, stopped by parse-server/stop.sh.
//
// Environment: PARSE_PORT (1337), PARSE_APP_ID, PARSE_CLIENT_KEY, PARSE_MASTER_KEY,
// PARSE_DATABASE_URI (postgres on 127.0.0.1:5433), PARSE_DATA_DIR (files and the push record;
// target/servers/parse).
const fs = require('fs');
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const env = process.env;
const port = parseInt(env.PARSE_PORT || '1337', 10);
const mount = '/parse';
const serverURL = `http://127.0.0.1:${port}${mount}`;
const dataDir = path.resolve(env.PARSE_DATA_DIR || path.join(__dirname, '..', 'target', 'servers', 'parse'));

fs.mkdirSync(dataDir, { recursive: true });
// The files adapter keeps uploads under ./files of the working folder.
process.chdir(dataDir);

// Stand-in for push delivery: the devices' push services (FCM/APNS) are outside this machine, so
// each push is accepted and recorded, one JSON line per push, in <PARSE_DATA_DIR>/pushes.jsonl.
const pushAdapter = {
  getValidPushTypes() {
    return ['android', 'ios'];
  },
  send(body, installations) {
    const record = {
      at: new Date().toISOString(),
      data: body.data,
      installations: installations.map(i => i.installationId),
    };
    fs.appendFileSync(path.join(dataDir, 'pushes.jsonl'), JSON.stringify(record) + '\n');
    return Promise.resolve(installations.map(i => ({
      transmitted: true,
      device: { deviceType: i.deviceType, deviceToken: i.deviceToken },
    })));
  },
};

// Stand-in for the mail service, which is outside this machine too: each mail (a password reset's
// link) is recorded, one JSON line per mail, in <PARSE_DATA_DIR>/mails.jsonl.
const emailAdapter = {
  sendMail({ to, subject, text }) {
    fs.appendFileSync(path.join(dataDir, 'mails.jsonl'),
      JSON.stringify({ at: new Date().toISOString(), to, subject, text }) + '\n');
    return Promise.resolve();
  },
};

const appId = env.PARSE_APP_ID || 'galsalio-local';
const masterKey = env.PARSE_MASTER_KEY || 'galsalio-local-master-key';
const server = new ParseServer({
  appId,
  clientKey: env.PARSE_CLIENT_KEY || 'galsalio-client-key',
  masterKey,
  databaseURI: env.PARSE_DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/parse',
  serverURL,
  filesAdapter: new FSFilesAdapter(),
  push: { adapter: pushAdapter },
  appName: 'Galsalio',
  publicServerURL: serverURL,
  emailAdapter,
  allowClientClassCreation: true,
  // Users stay publicly readable, as the app looks up other users by username and facebookId.
  enforcePrivateUsers: false,
  logsFolder: null,
});

// The unlock tasks the app syncs (TaskDBUtils): on a new database, one TasksVersion row (the shop
// tile stays at its default place) and one Task, so the Ghost story (202) of the free Monster Pack
// is unlocked by watching an ad.
async function seed() {
  const headers = {
    'X-Parse-Application-Id': appId,
    'X-Parse-Master-Key': masterKey,
    'Content-Type': 'application/json',
  };
  const rows = await (await fetch(`${serverURL}/classes/TasksVersion?limit=1`, { headers })).json();
  if (rows.results && rows.results.length) return;
  for (const [cls, row] of [['Task', { storyId: '202', taskToUnlock: 'watchAd' }],
    ['TasksVersion', { version: '1', shopTilePosition: 3 }]]) {
    const res = await fetch(`${serverURL}/classes/${cls}`, { method: 'POST', headers, body: JSON.stringify(row) });
    if (!res.ok) throw new Error(`seeding ${cls}: ${await res.text()}`);
  }
}

(async () => {
  await server.start();
  const app = express();
  app.use(mount, server.app);
  await new Promise(resolve => app.listen(port, '127.0.0.1', resolve));
  await seed();
  console.log(`parse-server listening on ${serverURL}`);
})().catch(err => {
  console.error(err);
  process.exit(1);
});
