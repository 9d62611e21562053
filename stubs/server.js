// Stand-in for the HFS app's servers (app-server.example and hfs-server.example), which can't be
// had here. It serves the JSON endpoints the app calls on port 4452 and the handbook and video
// pages on port 4451, over HTTPS with the test certificate beside it (cert.pem, key.pem), on the
// host names that stubs/hosts maps to this machine. Users, dose times,
// assessments, photos, dose statuses and chat messages live in the JSON file named at its start,
// read on each request and written back after each change: the staff's side (dose times,
// assessments, chat replies) is played by editing that file.
// usage: node stubs/server.js DATA.json
'use strict';
const https = require('https');
const fs = require('fs');
const crypto = require('crypto');

const tls = { key: fs.readFileSync(`${__dirname}/key.pem`), cert: fs.readFileSync(`${__dirname}/cert.pem`) };
const dataFile = process.argv[2];
if (!dataFile) {
  console.error('usage: node server.js DATA.json');
  process.exit(2);
}
const load = () => JSON.parse(fs.readFileSync(dataFile, 'utf8'));
// Written aside and renamed, so that no reader ever sees a half-written file
const save = (data) => {
  fs.writeFileSync(dataFile + '.tmp', JSON.stringify(data, null, 2) + '\n');
  fs.renameSync(dataFile + '.tmp', dataFile);
};

const pad = (n) => String(n).padStart(2, '0');
function stamp() {
  const d = new Date();
  return { date: `${pad(d.getDate())}/${pad(d.getMonth() + 1)}/${d.getFullYear()}`, time: `${pad(d.getHours())}:${pad(d.getMinutes())}` };
}
// "dd/MM/yyyy" and "HH:mm" as one sortable key
const sortKey = (a) => a.date.split('/').reverse().join('') + a.time;
const publicUser = ({ _id, name, morningTime, eveningTime }) => ({ _id, name, morningTime, eveningTime });

// Each handler takes the data and the request body, and answers [status, body]
const api = {
  'POST /user/login': (data, body) => {
    const user = data.users.find((u) => u.name === body.name && u.password === body.password);
    if (!user) return [401, { message: 'ชื่อหรือรหัสผ่านไม่ถูกต้อง' }];
    const isFirstLogin = !user.hasLoggedIn;
    if (isFirstLogin) {
      user.hasLoggedIn = true;
      save(data);
    }
    return [200, { isFirstLogin, user: publicUser(user) }];
  },
  'POST /user/register': (data, body) => {
    if (!body.name || !body.password) return [400, { message: 'กรุณากรอกข้อมูลให้ครบถ้วน' }];
    if (data.users.some((u) => u.name === body.name)) return [409, { message: 'ชื่อผู้ใช้นี้ถูกใช้แล้ว' }];
    const user = {
      _id: crypto.randomBytes(12).toString('hex'), name: body.name, password: body.password,
      morningTime: '08:00', eveningTime: '20:00', hasLoggedIn: false,
    };
    data.users.push(user);
    save(data);
    return [201, { user: publicUser(user) }];
  },
  'GET /getusers': (data) => [200, data.users.map(publicUser)],
  // The patient's assessments, newest first
  'POST /getHFSDetails': (data, body) =>
    [200, data.assessments.filter((a) => a.from === body.userId).sort((a, b) => sortKey(b).localeCompare(sortKey(a)))],
  'POST /updateStatus': (data, body) => {
    if (!body.userId || ![0, 2].includes(body.status)) return [400, { message: 'bad status' }];
    data.statuses.push({ userId: body.userId, medTime: body.medTime || null, status: body.status, ...stamp() });
    save(data);
    return [200, { ok: true }];
  },
  'POST /uploadPhotos': (data, body) => {
    if (!body.userId || !Array.isArray(body.photos) || body.photos.length === 0) return [400, { message: 'no photos' }];
    data.photos.push({ userId: body.userId, date: body.date, time: body.time, photos: body.photos });
    save(data);
    return [201, { saved: body.photos.length }];
  },
  'POST /getMessages': (data, body) => [200, data.messages.filter((m) => m.userId === body.userId)],
  'POST /sendMessage': (data, body) => {
    if (!body.userId || !(body.text || body.image)) return [400, { message: 'empty message' }];
    const message = { userId: body.userId, from: body.userId, ...stamp() };
    if (body.text) message.text = body.text;
    else message.image = body.image;
    data.messages.push(message);
    save(data);
    return [201, message];
  },
};

const pages = {
  '/handbook': '<h1>คู่มือการดูแลตนเองเมื่อเกิดอาการ HFS</h1><p>ทายูเรียครีมที่มือและเท้าวันละ 2 ครั้ง หลีกเลี่ยงน้ำร้อนและการเสียดสี</p>',
  '/videoplayer': '<h1>วิดีโอความรู้เรื่องยาและอาการ HFS</h1><video controls width="100%" src="hfs.mp4"></video>',
};

function reply(res, status, type, text) {
  res.writeHead(status, { 'Content-Type': `${type}; charset=utf-8` });
  res.end(text);
}

https.createServer(tls, (req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const handler = api[`${req.method} ${req.url.split('?')[0]}`];
    if (!handler) return reply(res, 404, 'application/json', JSON.stringify({ message: 'not found' }));
    try {
      const raw = Buffer.concat(chunks).toString('utf8');
      const [status, body] = handler(load(), raw ? JSON.parse(raw) : {});
      reply(res, status, 'application/json', JSON.stringify(body));
    } catch (e) {
      reply(res, 400, 'application/json', JSON.stringify({ message: e.message }));
    }
  });
}).listen(4452, '127.0.0.1');

https.createServer(tls, (req, res) => {
  const page = pages[req.url.split('?')[0]];
  if (!page) return reply(res, 404, 'text/html', '<h1>404</h1>');
  reply(res, 200, 'text/html', `<!DOCTYPE html><html lang="th"><head><meta charset="utf-8"><title>HFS</title></head><body>${page}</body></html>`);
}).listen(4451, '127.0.0.1');
