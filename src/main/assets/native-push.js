// Injected by PushBinding every 5 s on trusted /app/ pages, with the placeholder below replaced by
// {token, installation, package}. Hands them to the page once per token and signed-in user.
(() => {
  const payload = __APP2_PUSH_PAYLOAD__;
  const push = window.SupportPush;
  if (typeof push?.bind !== 'function') return;
  const user = window.SupportAccount?.user;
  if (!user) {
    window.__app2PushBinding = {status: '等待客服账号登录后绑定'};
    return;
  }
  const key = payload.token + '|' + JSON.stringify(user);
  if (window.__app2PushBinding?.key === key) return;
  const set = status => {
    if (window.__app2PushBinding?.key === key) window.__app2PushBinding = {status, key};
  };
  window.__app2PushBinding = {status: '正在绑定…', key};
  Promise.resolve().then(() => push.bind(payload)).then(
    () => set('已绑定'),
    error => set('绑定失败：' + (error?.message || error)));
})();
