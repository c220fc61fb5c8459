// Stand-in push adapter for the local Parse server (FCM/GCM cannot be had here).
// Instead of sending, it appends each push as one JSON line
// {"installationIds":[...],"data":{...}} to the file PUSH_LOG
// (default stubs/parse-server/data/pushes.jsonl) and reports every installation as sent.
// A run or test plays the device's part by reading such a line.
const fs = require('fs');
const path = require('path');

class StandInPushAdapter {
  constructor(logFile) {
    this.logFile = logFile;
  }

  getValidPushTypes() {
    return ['android'];
  }

  send(body, installations) {
    const line = {
      installationIds: installations.map(installation => installation.installationId),
      data: body.data,
    };
    fs.mkdirSync(path.dirname(this.logFile), { recursive: true });
    fs.appendFileSync(this.logFile, JSON.stringify(line) + '\n');
    return Promise.resolve(
      installations.map(installation => ({
        transmitted: true,
        device: { deviceType: installation.deviceType, deviceToken: installation.deviceToken },
      }))
    );
  }
}

module.exports = StandInPushAdapter;
