// MQTT client of the stand-in server, talking to a real broker (mosquitto) at MQTT_URL.
// To handle another topic: add an entry to `topics`: topic -> (ctx, payloadObject, rawTopic) => void.
// ctx = { db, log, presence, publish }.
const mqtt = require('mqtt');
const { findByMd5 } = require('./store');
const notif = require('./notif');

const topics = {
  // Presence, as the app publishes it (also its retained last will, status 0).
  user_status(ctx, p) {
    if (!p || p.uid == null) return;
    const user = findByMd5(ctx.db, String(p.uid), p.auth && String(p.auth));
    const key = `${p.uid}-${p.auth || ''}`;
    ctx.presence[key] = {
      school_id: p.school_id, date: p.date, uid: p.uid, auth: p.auth, name: p.name,
      status: Number(p.status) === 1 ? 1 : 0,
      userUid: user ? user.uid : null, // resolved from the md5, null if no such user
      receivedAt: new Date().toISOString(),
    };
  },
  // Notifications (notif.js): a page or the count, seen in the tab, all read.
  'getnotifications_nsp_pt6z/': notif.getNotifications,
  'tab_seen_nsp_pt6z/': notif.tabSeen,
  'mark_all_read_nsp_pt6z/': notif.markAllRead,
};

function start(ctx, url) {
  const client = mqtt.connect(url, {
    clientId: `stub-server-${process.pid}`,
    reconnectPeriod: 5000,
    connectTimeout: 5000,
    protocolVersion: 4,
  });
  let down = false;
  client.on('connect', () => {
    down = false;
    ctx.log(`mqtt connected to ${url}`);
    client.subscribe(Object.keys(topics), { qos: 1 }, (err) => err && ctx.log(`mqtt subscribe failed: ${err.message}`));
  });
  client.on('error', (e) => { if (!down) ctx.log(`mqtt: ${e.message} (retrying every 5 s)`); down = true; });
  client.on('close', () => { if (!down) ctx.log('mqtt connection closed (retrying)'); down = true; });
  client.on('message', (topic, buf) => {
    const handler = topics[topic];
    if (!handler || buf.length === 0) return;
    let p;
    try { p = JSON.parse(buf.toString('utf8')); } catch { return ctx.log(`mqtt ${topic}: not JSON, ignored`); }
    try { handler(ctx, p, topic); } catch (e) { ctx.log(`mqtt ${topic} failed: ${e.stack}`); }
  });
  ctx.publish = (topic, obj, opts = {}) => {
    if (client.connected) client.publish(topic, JSON.stringify(obj), opts);
  };
  return client;
}

module.exports = { start, topics };
