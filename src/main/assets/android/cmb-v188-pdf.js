// install(sessionId) gives the page one call that hands a base64 PDF to the native PDF bridge.
window.WhiteCorePDFBridgeV188 = {
  install: function (sessionId) {
    window.CMBOpenPdfBase64 = function (base64) {
      window.WhiteCorePDF.openPdfBase64(sessionId, String(base64 || ''));
    };
  }
};
