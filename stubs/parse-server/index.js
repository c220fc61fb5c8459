// Local Parse server for nchat: parse-server (npm) on PostgreSQL + PostGIS, mounted at /parse
// on 127.0.0.1:1337. Started by start.sh. Settings come from environment variables whose
// defaults match the app's settings (res/values). Loads the stand-in push and mail adapters
// and lets the app's client pushes through (see below).
const fs = require('fs');
const path = require('path');

// Runs in data/: parse-server's logs (./logs) and the files adapter's store (./files) land there.
const DATA_DIR = path.join(__dirname, 'data');
const PUSH_LOG = path.resolve(process.env.PUSH_LOG || path.join(DATA_DIR, 'pushes.jsonl'));
const MAIL_LOG = path.resolve(process.env.MAIL_LOG || path.join(DATA_DIR, 'mails.jsonl'));
fs.mkdirSync(DATA_DIR, { recursive: true });
process.chdir(DATA_DIR);

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const StandInPushAdapter = require('./push-adapter');
const StandInMailAdapter = require('./mail-adapter');

const APP_ID = process.env.APP_ID || 'nchat';
const CLIENT_KEY = process.env.CLIENT_KEY || 'nchat-client-key';
const MASTER_KEY = process.env.MASTER_KEY || 'nchat-master-key';
const DATABASE_URI = process.env.DATABASE_URI || 'postgres://nchat:nchat@127.0.0.1:5432/nchat';
const SERVER_URL = process.env.SERVER_URL || 'http://127.0.0.1:1337/parse';
const PUBLIC_SERVER_URL = process.env.PUBLIC_SERVER_URL || SERVER_URL;

// The app lists other users and looks users up by email (also before log-in), as its hosted
// Parse allowed. parse-server always merges its default {_User: {'*': ['email']}} into this
// option, so the list is emptied again once the server has taken its options (below).
const protectedFields = { _User: { '*': [] } };

async function main() {
  const server = new ParseServer({
    appId: APP_ID,
    clientKey: CLIENT_KEY,
    masterKey: MASTER_KEY,
    databaseURI: DATABASE_URI,
    serverURL: SERVER_URL,
    publicServerURL: PUBLIC_SERVER_URL,
    appName: 'nchat',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    filesAdapter: new FSFilesAdapter(),
    push: { adapter: new StandInPushAdapter(PUSH_LOG) },
    emailAdapter: new StandInMailAdapter(MAIL_LOG),
    verifyUserEmails: false,
    // A reset for an email that no account has is answered with an error, as the hosted Parse did.
    passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
    enforcePrivateUsers: false,
    protectedFields,
    allowClientClassCreation: true,
  });
  protectedFields._User['*'] = [];
  await server.start();

  const app = express();
  // The app sends pushes from the client; parse-server's /push takes only the master key.
  // A POST /parse/push carrying this app's id and client key is passed on with the master key.
  app.post('/parse/push', (req, res, next) => {
    if (req.get('X-Parse-Application-Id') === APP_ID && req.get('X-Parse-Client-Key') === CLIENT_KEY) {
      req.headers['x-parse-master-key'] = MASTER_KEY;
    }
    next();
  });
  app.use('/parse', server.app);
  app.listen(1337, '127.0.0.1', () => {
    console.log(`nchat parse-server listening on ${SERVER_URL}`);
  });
}

main().catch(err => {
  console.error(err);
  process.exit(1);
});
