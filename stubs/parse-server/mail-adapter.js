// Stand-in for an email service: writes each mail to a file.
// Every mail becomes one text file in MAIL_DIR (default var/mail), named <timestamp>-<to>.txt,
// holding the To, Subject and the text with its link.
const fs = require('fs');
const path = require('path');

const mailDir = process.env.MAIL_DIR || path.join(__dirname, 'var', 'mail');

function sendMail({ to, subject, text }) {
  fs.mkdirSync(mailDir, { recursive: true });
  const name = `${Date.now()}-${String(to).replace(/[^A-Za-z0-9@._-]/g, '_')}.txt`;
  fs.writeFileSync(path.join(mailDir, name), `To: ${to}\nSubject: ${subject}\n\n${text}\n`);
  return Promise.resolve();
}

function sendVerificationEmail({ link, appName, user }) {
  return sendMail({
    to: user.get('email'),
    subject: `Please verify your e-mail for ${appName}`,
    text: `Hi,\n\nYou are being asked to confirm the e-mail address ${user.get('email')} with ${appName}\n\nClick here to confirm it:\n${link}\n`,
  });
}

function sendPasswordResetEmail({ link, appName, user }) {
  return sendMail({
    to: user.get('email') || user.get('username'),
    subject: `Password Reset for ${appName}`,
    text: `Hi,\n\nYou requested to reset your password for ${appName}.\n\nClick here to reset it:\n${link}\n`,
  });
}

module.exports = { sendMail, sendVerificationEmail, sendPasswordResetEmail };
