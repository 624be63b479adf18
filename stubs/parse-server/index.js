// The app's backend: parse-server on PostgreSQL at http://127.0.0.1:1337/parse, with files on
// disk under var/files, mails written to var/mail and pushes recorded in var/pushes.jsonl.
const path = require('path');
const fs = require('fs');

const varDir = path.join(__dirname, 'var');
fs.mkdirSync(varDir, { recursive: true });
// The files adapter stores under "files/" and the logger under "logs/", relative to the working
// directory, so both land in var/.
process.chdir(varDir);

const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const PostgresAdapter = require('./pg-adapter');

const serverURL = 'http://127.0.0.1:1337/parse';
const masterKey = process.env.MASTER_KEY || 'rpgcm-master-key';

const server = new ParseServer({
  appId: 'rpgcm',
  appName: 'rpgcm',
  clientKey: 'rpgcm-client-key',
  masterKey,
  serverURL,
  publicServerURL: serverURL,
  databaseAdapter: new PostgresAdapter({ uri: 'postgres://rpgcm:rpgcm@127.0.0.1:5432/rpgcm' }),
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: new FSFilesAdapter(),
  verifyUserEmails: true,
  preventLoginWithUnverifiedEmail: false,
  emailAdapter: require('./mail-adapter'),
  push: { adapter: require('./push-adapter') },
  allowClientClassCreation: true,
  // The app looks users up by email (invites) and reads other users' rows. parse-server always
  // adds email to '*'; an empty 'authenticated' list lifts it for logged-in users.
  protectedFields: { _User: { '*': [], authenticated: [] } },
  enforcePrivateUsers: false,
});

async function main() {
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  await new Promise(resolve => app.listen(1337, '127.0.0.1', resolve));
  console.log('parse-server listening on ' + serverURL);

  // The app's store screen reads the ParseConfig value tokenPrice; set it once if missing.
  const headers = { 'X-Parse-Application-Id': 'rpgcm', 'X-Parse-Master-Key': masterKey, 'Content-Type': 'application/json' };
  const config = await (await fetch(serverURL + '/config', { headers })).json();
  if (!config.params || config.params.tokenPrice === undefined) {
    await fetch(serverURL + '/config', { method: 'PUT', headers, body: JSON.stringify({ params: { tokenPrice: 0.15 } }) });
  }
}

main().catch(e => {
  console.error(e);
  process.exit(1);
});
