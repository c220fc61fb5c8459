// Stand-in mail adapter for the local Parse server (no mail service here).
// Instead of sending, it appends each mail as one JSON line {"to","subject","text"}
// (the text holds the password-reset link) to the file MAIL_LOG
// (default stubs/parse-server/data/mails.jsonl).
const fs = require('fs');
const path = require('path');

class StandInMailAdapter {
  constructor(logFile) {
    this.logFile = logFile;
  }

  sendMail({ to, subject, text }) {
    fs.mkdirSync(path.dirname(this.logFile), { recursive: true });
    fs.appendFileSync(this.logFile, JSON.stringify({ to, subject, text }) + '\n');
    return Promise.resolve();
  }
}

module.exports = StandInMailAdapter;
