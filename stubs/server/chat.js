// socket.io namespace /nsp_pt6z (the app's chat connection, socket.io 2.x protocol).
// To add an event: add an entry to `events`: name -> (ctx, socket, payload, ack) => void.
// ctx = { db, log, nsp, presence }.
const events = {
  // 'get_thread_info': (ctx, socket, payload, ack) => { socket.emit('get_thread_info', [...]); },
  ...require('./messages').events,
};

function attach(nsp, ctx) {
  nsp.on('connection', (socket) => {
    const q = socket.handshake.query || {};
    ctx.log(`socket.io ${nsp.name} connect ${socket.id} query=${JSON.stringify(q)}`);
    for (const [name, handler] of Object.entries(events)) {
      socket.on(name, (payload, ack) => {
        try { handler(ctx, socket, payload, typeof ack === 'function' ? ack : () => {}); }
        catch (e) { ctx.log(`socket.io ${name} failed: ${e.stack}`); }
      });
    }
    socket.use((packet, next) => {
      if (!events[packet[0]]) ctx.log(`socket.io ${socket.id} unhandled event ${packet[0]}`);
      next();
    });
    socket.on('disconnect', (reason) => ctx.log(`socket.io ${nsp.name} disconnect ${socket.id} (${reason})`));
  });
}

module.exports = { attach, events };
