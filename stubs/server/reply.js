// The reply envelope every REST call answers with (always HTTP 200).
const ok = (data, message = '') => ({ status: 1, data, message });
const fail = (message) => ({ status: 0, data: null, message });
module.exports = { ok, fail };
