package com.elnomex.pos.bridge

/**
 * JavaScript injected into the WebView.
 *
 * [BOOTSTRAP] wraps the native `elnomexNative` interface as `window.elnomex`:
 *   getVersion()  → { version:'1.0.2' }   synchronous
 *   getDeviceId() → device id string       synchronous
 * plus promise-based printer methods resolved through `window.elnomex._resolve`.
 */
object BridgeScript {
    /**
     * The early return on window.elnomex makes repeated injection harmless and keeps pending
     * callbacks in cb from being replaced.
     */
    const val BOOTSTRAP: String = """
(function(){
    if (window.elnomex) return;   // 已注入（避免重复）
    var seq = 0;
    var cb = {};
    window.elnomex = {
        // ── 同步方法 ──
        getVersion: function() {
            return JSON.parse(window.elnomexNative.getVersion());
        },
        // 机器级设备身份（Device Identity Contract v1）：返回设备 UUID 字符串
        getDeviceId: function() {
            return window.elnomexNative.getDeviceId();
        },
        // ── 异步方法基础设施 ──
        _cb: cb,
        _call: function(method) {
            var args = Array.prototype.slice.call(arguments, 1);
            return new Promise(function(resolve, reject){
                var id = 'cb' + (++seq);
                cb[id] = { resolve: resolve, reject: reject };
                args.unshift(id);
                try {
                    window.elnomexNative[method].apply(window.elnomexNative, args);
                } catch (e) {
                    delete cb[id];
                    reject(e);
                }
            });
        },
        _resolve: function(id, ok, result, error) {
            var c = cb[id];
            if (!c) return;
            delete cb[id];
            ok ? c.resolve(result) : c.reject(new Error(error || 'bridge error'));
        },
        // ── 诊断：屏幕 / CSS 像素 / 触控指标（排查 Android POS 缩放问题）──
        getDiag: function() {
            var vv = window.visualViewport || {};
            var meta = document.querySelector('meta[name=viewport]');
            return {
                screenWidth: screen.width,
                screenHeight: screen.height,
                innerWidth: window.innerWidth,          // 网页排版的逻辑像素宽度（关键）
                innerHeight: window.innerHeight,
                devicePixelRatio: window.devicePixelRatio,
                visualViewportWidth: vv.width || null,
                visualViewportHeight: vv.height || null,
                isTouch: ('ontouchstart' in window) || navigator.maxTouchPoints > 0,
                maxTouchPoints: navigator.maxTouchPoints,
                viewportMeta: meta ? meta.content : '(none)',
                userAgent: navigator.userAgent
            };
        },
        // ── LAN 打印机测试打印 ──
        // 返回 Promise<{ok:boolean, message:string}>，由原生 testLanPrinter 回调
        testLanPrinter: function(ip, port) {
            return window.elnomex._call('testLanPrinter', String(ip), Number(port) || 9100);
        },
        // ── LAN 收据打印 ──
        // bytesBase64：由 lan-print.js 的 encodeEscPos 编码字节 + bytesToBase64 生成
        // 返回 Promise，由原生 printReceipt 回调
        printReceipt: function(ip, port, bytesBase64) {
            return window.elnomex._call('printReceipt', String(ip), Number(port) || 9100, String(bytesBase64));
        },
        // ── Sunmi V2 Pro built-in printer ──
        // Receives ESC/POS bytes produced by the shared web receipt builder.
        testSunmiPrinter: function() {
            return window.elnomex._call('testSunmiPrinter');
        },
        printSunmiReceipt: function(bytesBase64) {
            return window.elnomex._call('printSunmiReceipt', String(bytesBase64));
        }
    };
})();
    """

    /**
     * Optional diagnostic overlay showing screen / viewport / touch metrics
     * from `window.elnomex.getDiag()`; double-click closes it.
     */
    const val DIAG_OVERLAY: String = """
(function(){
    if (!window.elnomex || !window.elnomex.getDiag) return;
    if (document.getElementById('elnomex-diag-overlay')) return;
    var box = document.createElement('div');
    box.id = 'elnomex-diag-overlay';
    box.style.cssText = 'position:fixed;top:8px;right:8px;z-index:2147483647;'
        + 'background:rgba(0,0,0,0.78);color:#4ade80;font:11px/1.55 monospace;'
        + 'padding:8px 10px;border-radius:8px;max-width:92vw;white-space:pre;'
        + 'overflow:hidden;box-shadow:0 2px 10px rgba(0,0,0,0.45);'
        + 'user-select:none;-webkit-user-select:none;cursor:pointer';
    function fmt(){
        try {
            var d = window.elnomex.getDiag();
            var ua = d.userAgent || '';
            if (ua.length > 56) ua = ua.slice(0,56) + '…';
            return [
                'inner    ' + d.innerWidth + ' x ' + d.innerHeight,
                'screen   ' + d.screenWidth + ' x ' + d.screenHeight,
                'DPR      ' + d.devicePixelRatio,
                'VV       ' + (d.visualViewportWidth!=null ? d.visualViewportWidth : '-') + ' x ' + (d.visualViewportHeight!=null ? d.visualViewportHeight : '-'),
                'touch    ' + (d.isTouch ? 'YES' : 'NO') + ' (' + d.maxTouchPoints + ')',
                'viewport ' + d.viewportMeta,
                'UA ' + ua
            ].join('\n');
        } catch(e){ return 'diag error: ' + e; }
    }
    function refresh(){ box.textContent = fmt(); }
    refresh();
    (document.body || document.documentElement).appendChild(box);
    var timer = setInterval(refresh, 800);
    window.addEventListener('resize', refresh);
    window.addEventListener('orientationchange', function(){ setTimeout(refresh, 300); });
    if (window.visualViewport) {
        window.visualViewport.addEventListener('resize', refresh);
        window.visualViewport.addEventListener('scroll', refresh);
    }
    // 双击关闭
    var lastClick = 0;
    box.addEventListener('click', function(){
        var now = Date.now();
        if (now - lastClick < 350) { clearInterval(timer); box.remove(); }
        else { refresh(); lastClick = now; }
    });
})();
    """
}
