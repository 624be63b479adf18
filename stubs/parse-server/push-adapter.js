// Stand-in for a push service (FCM/APNs): records each push instead of delivering it.
// send() appends one JSON line per push to PUSH_DIR/pushes.jsonl (default var/pushes.jsonl)
// and reports every installation as transmitted, so parse-server marks the push sent.
// parse-server only calls send() for installations that have a deviceToken.
const fs = require('fs');
const path = require('path');

const pushDir = process.env.PUSH_DIR || path.join(__dirname, 'var');

module.exports = {
  getValidPushTypes() {
    return ['android', 'ios'];
  },
  send(body, installations) {
    fs.mkdirSync(pushDir, { recursive: true });
    const line = {
      channels: body.channels,
      where: body.where,
      data: body.data,
      installations: installations.length,
      time: new Date().toISOString(),
    };
    fs.appendFileSync(path.join(pushDir, 'pushes.jsonl'), JSON.stringify(line) + '\n');
    return Promise.resolve(installations.map(i => ({
      device: { deviceToken: i.deviceToken, deviceType: i.deviceType },
      transmitted: true,
    })));
  },
};
